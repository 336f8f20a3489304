/*
 * SQLException whose message can also name the column and data type being read when extraction
 * from a result set failed. Constructors set the optional type and column name alongside the usual
 * message, SQL state and error code, and getMessage assembles them on each call.
 */
package teltelor.sql;

import java.sql.SQLException;

/**
 * Provides detail messages to exceptions
 * raised while attempting to extract data from
 * a ResultSet. Message are in the following
 * format:
 * 
 * <Original message> -- retrieving TYPE 
 * from column [DB_COLUMN_LABEL] in result set
 * 
 *
 */
public class ResultSetParsingException
extends SQLException
{

    protected static final String SPACER = " -- ";
    
    protected String _name = null;
    protected String _type = null;
    
    public ResultSetParsingException() { super(); }
    public ResultSetParsingException( SQLException e )
    { super( e.getMessage(), e.getSQLState(), e.getErrorCode() ); }

    public ResultSetParsingException( String s )
    {super( s );}

    public ResultSetParsingException( String type, String name )
    {
        _name = name;
        _type = type;
    }

    public ResultSetParsingException( String type, String name, String s )
    {
        super( s );
        _name = name;
        _type = type;
    }

    public ResultSetParsingException( SQLException e, String type, String name )
    {
        super( e.getMessage(), e.getSQLState(), e.getErrorCode() );
        _name = name;
        _type = type;
    }
    
    
    public String getFieldName() { return _name; }
    
    public String getDataType() { return _type; }
    
    /**
     * The column part is added only when _name is set. For example, message "bad value", type
     * "int" and name "age" give "bad value -- retrieving int from column [age] in result set".
     * With no base message the spacer is left out, and with neither part the result is an empty
     * string.
     */
    @Override
    public String getMessage()
    {
        StringBuffer msg = new StringBuffer();
        if( super.getMessage() != null )
        { msg.append( super.getMessage() ); }
        if( _name != null )
        {
            if( msg.length() > 0 )
            { msg.append( SPACER ); }
            msg.append( "retrieving " +_type +" from column ["+_name+"] in result set" );
        } // END IF...
         
        return msg.toString();
    }
    
}
