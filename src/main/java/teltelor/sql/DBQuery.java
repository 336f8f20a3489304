/*
 * Base class for typed queries. A subclass implements parse() to turn the current row into an E,
 * reading columns through the protected getters. Those getters read whichever result set was last
 * stored by get(ResultSet) or getList(ResultSet). The public get and getList set the SQL on a
 * statement bound to the pool given at construction, then pass this query to it to read one object
 * or a list. Static helpers join numbers into comma-separated text.
 */
package teltelor.sql;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public abstract class DBQuery< E >
{
    private final SqlStatement _stmt;
    private ResultSet _rs;

    /**
     * If opening the statement throws a SQLException, it is swallowed and _stmt stays null.
     */
    public DBQuery( DBPool pool )
    {
    	SqlStatement stmt = null;
    	try
    	{ stmt = new SqlStatement( pool ); }
    	catch ( SQLException ex )
    	{
    		// ignore the bad connection
    	} // END TRY-CATCH...
    	
        _stmt = stmt;
    }    

    public final E get( String query )
    throws SQLException
    {
    	_stmt.setSQL( query );
    	return _stmt.readObject( this, 0 );
    }

    public final List< E > getList( String query )
    throws SQLException
    {
        _stmt.setSQL( query );
        return _stmt.readList( this, 0 );
    }
    
	/**
	 * Returns null, not an empty string, for a null or empty list, so deleteCharAt never runs on
	 * an empty builder. Otherwise each value is followed by a comma and the last comma is dropped:
	 * [1, 2, 3] builds "1,2,3," and returns "1,2,3". A null element is written as "null".
	 */
	public static String getCommaSeparatedValues( List< ? extends Number > values )
	{
		if ( values == null || values.isEmpty() )
		{ return null; } // END IF...

		StringBuilder value = new StringBuilder();
		for ( Number num : values )
		{
			value.append( String.valueOf( num ) );
			value.append( ',' );
		} // END FOR...
		value.deleteCharAt( value.length() - 1 );
		return value.toString();
	}

	/**
	 * Same joining and null rule as the list form, applied to an array.
	 */
	public static String getCommaSeparatedValues( Number[] values )
	{
		if ( values == null || values.length == 0 )
		{ return null; } // END IF...

		StringBuilder value = new StringBuilder();
		for ( Number num : values )
		{
			value.append( String.valueOf( num ) );
			value.append( ',' );
		} // END FOR...
		value.deleteCharAt( value.length() - 1 );
		return value.toString();
	}

	/**
	 * Called with the cursor on a row: get(ResultSet) moves to the first row, and getList
	 * advances the cursor before each call.
	 */
	protected abstract E parse() throws SQLException;

	protected final long getLong( String columnName )
	throws ResultSetParsingException
	{ return SqlHelper.getLong( _rs, columnName ); }

	protected final int getInt( String columnName )
	throws ResultSetParsingException
	{ return SqlHelper.getInt( _rs, columnName ); }

	protected final char getChar( String columnName )
	throws ResultSetParsingException
	{ return SqlHelper.getChar( _rs, columnName ); }

	protected final Blob getBlob( String columnName )
	throws ResultSetParsingException
	{ return SqlHelper.getBlob( _rs, columnName ); }

	protected final Date getDate( String columnName )
	throws ResultSetParsingException
	{ return SqlHelper.getDate( _rs, columnName ); }

	protected final String getString( String columnName )
	throws ResultSetParsingException
	{ return SqlHelper.getString( _rs, columnName ); }

	protected final double getDouble( String columnName )
	throws ResultSetParsingException
	{ return SqlHelper.getDouble( _rs, columnName ); }
    
    final E get( ResultSet rs)
    throws SQLException
    {
    	// Stored so that the protected getters called from parse() read this result set's current
    	// row.
    	_rs = rs;
    	// Parses the first row; a result set with no rows gives null.
    	if ( _rs.next() )
    	{ return parse(); }
    	
    	return null;
    }
    
    final List< E > getList( ResultSet rs )
    throws SQLException
    {
        _rs = rs;
    	// isBeforeFirst is false both for a result set with no rows and for one whose cursor has
    	// already moved, so either case returns null rather than an empty list.
    	if ( rs.isBeforeFirst() )
    	{            
    		List< E > list = new LinkedList< E >();
            while ( rs.next() )
            { list.add( parse() ); }            
            return list;
        } // END IF...

        return null;        
    }

}
