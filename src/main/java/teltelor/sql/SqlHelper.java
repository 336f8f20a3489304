/*
 * Static helpers for JDBC work: typed column readers that wrap SQLException in
 * ResultSetParsingException, closers for ResultSets and Statements that log failures instead of
 * throwing, and builders that append "column = value" pieces to a caller's StringBuffer for UPDATE
 * SET lists, SELECT WHERE clauses and INSERT value lists. The builders share one contract: the
 * caller passes a flag saying whether a separator is needed, then feeds the returned boolean back
 * in as that flag on the next call, so separators appear only between pieces actually written.
 * String values pass through escapeQuotes and are single-quoted, numeric and boolean values go in
 * bare. The rest is a table-backed sequence counter, date formatting and checking on shared
 * formatters guarded by synchronized blocks, and reading and setting MySQL session variables
 * through CachedStatement templates run by SqlStatement on a DBPool.
 */
package teltelor.sql;

import teltelor.logging.Logger;
import teltelor.util.StringHelper;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * <code>SqlHelper</code> provides helper methods to deal with SQL ResultSets,
 * Statements and Logging of SQLExceptions. 
 */
public class SqlHelper {
    /** used for logging messages */
	private static final String ERR_CLOSE = "trying to release resources";
	
    /**
     * Bare SQL keyword written, unquoted, in place of a null value by the update and insert
     * builders.
     */
    private static final String NULL = "NULL";
    private static final String DEFAULT = "DEFAULT";
    
    /**
     * Pattern of the shared formatter behind GetSystemDate().
     */
    public static final String DFLT_FORMAT_DATE= "yyyy-MM-dd HH:mm:ss";
    public static final String EMPTY_STRING= "";
    /**
     * Shared by every caller of GetSystemDate(), which locks on it and resets its time zone before
     * each use.
     */
    private static final SimpleDateFormat __sdf = new SimpleDateFormat(DFLT_FORMAT_DATE);
	
	/**
	 * The string returned by add is the key later handed to new CachedStatement; assign fills the
	 * ${var_name}$ and ${var_value}$ markers before the text is run.
	 */
	private static final String SET_GROUP_CONCAT_MAX_LEN = CachedStatement.add("SET_GROUP_CONCAT_MAX_LEN", new StringBuilder("SET SESSION ${var_name}$ = ${var_value}$"));
	
    /**
     * Only computed lengths above this threshold lead set_group_concat_max_len_ForIds to issue a
     * SET.
     */
    public static final int DEFAULT_GROUP_CONCAT_MAX_LEN = 1024;
	/**
	 * Characters budgeted per id: 100 ids give 100 * 11 = 1100, which is above 1024.
	 */
	public static final int MAX_CHAR_LEN_FOR_ID = 11;
	
	public static final String DB_DATE_FORMAT =  "yyyy-MM-dd";
	
	/**
	 * Shared by getDateAsString, getCurrentDate and verifyDate; each locks on it before use.
	 */
	private static final DateFormat FORMAT_DATE = new SimpleDateFormat(DB_DATE_FORMAT);
	
	// A month or day out of range is refused instead of rolled over.
	static { FORMAT_DATE.setLenient(false); }
	
	/**
	 * The variable name is placed between single quotes, so this template reads one variable by
	 * exact name.
	 */
	private static final String SELECT_SQL_VAR = CachedStatement.add("SELECT_SQL_VAR", new StringBuilder("SHOW VARIABLES WHERE Variable_name='${var_name}$'"));
	
    /**
     * Protected, so only this package and subclasses can create instances.
     */
    protected SqlHelper() {}

    // Safely get a ResultSet column's value as a String:
    public static String getString(ResultSet rs, String col)
        throws ResultSetParsingException
    {
        String value = null;
        try {
            // Per JDBC, an SQL NULL comes back as a Java null here.
            value = rs.getString(col);
        }
        catch (SQLException e) {
            throw new ResultSetParsingException(e, "string", col);
        }
        return value;
    }
    
    public static Boolean getBoolean(ResultSet rs, String col)
        throws ResultSetParsingException
    {
        // The false start value is never returned: the read either replaces it or throws.
        Boolean value = false;
        try {
        	value = rs.getBoolean(col);
        	// JDBC getBoolean yields false for SQL NULL; wasNull, checked right after the read,
        	// lets NULL come back as null instead.
        	if (rs.wasNull()) {
        		value = null;
        	}
        } catch (SQLException e) {
            throw new ResultSetParsingException(e, "string", col);
        }
        return value;
    }
    
    public static Date getDate(ResultSet rs, String col)
    	throws ResultSetParsingException
	{
	    Date value = null;
		try {
			// Returns java.sql.Date, null for an SQL NULL column.
			value = rs.getDate(col);
        }
        catch (SQLException e) {
            throw new ResultSetParsingException(e, "string", col);
        }
        return value;
    }

   // Safely get a ResultSet column's value as an int:
    public static int getInt(ResultSet rs, String col)
        throws ResultSetParsingException
    {
        int value = 0;
        try {
            // Per JDBC an SQL NULL reads as 0 here, and no wasNull check follows, so NULL and a
            // stored zero look alike to the caller.
            value = rs.getInt(col);
        }
        catch (SQLException e) {
            throw new ResultSetParsingException(e, "int", col);
        }
        return value;
    }

    // Safely get a ResultSet column's value as a long:
    public static long getLong(ResultSet rs, String col)
        throws ResultSetParsingException
    {
        long value = 0L;
        try {
            value = rs.getLong(col);
        }
        catch (SQLException e) {
            throw new ResultSetParsingException(e, "long", col);
        }
        return value;
    }

    public static double getDouble(ResultSet rs, String col)
        throws ResultSetParsingException
    {
        double value = 0.0;
        try {
            value = rs.getDouble(col);
        }
        catch (SQLException e) {
            throw new ResultSetParsingException(e, "double", col);
        }
        return value;
    }

    public static Blob getBlob(ResultSet rs, String col)
        throws ResultSetParsingException
    {
        Blob value = null;
        try {
            value = rs.getBlob(col);
        }
        catch (SQLException e) {
            throw new ResultSetParsingException(e, "Blob", col);
        }
        return value;
    }

    public static char getChar(ResultSet rs, String col)
        throws ResultSetParsingException
    {
        String value = null;
        try {
            value = rs.getString(col);
            // Null and empty text both map to a single space; otherwise the first character is
            // returned, e.g. "abc" gives 'a'.
            if (value == null || value.equals("")) {
                return ' ';
            }
            else {
                return value.charAt(0);
            }
        }
        catch (SQLException e) {
                throw new ResultSetParsingException(e, "char", col);
        }
    }
    
    /**
     * Never throws: a close failure is logged with ERR_CLOSE and no SQL text, and close is called
     * once more in the finally block with any error there ignored.
     */
    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (SQLException e) {
            	logException(e, null, ERR_CLOSE);
            }
            finally {
                try {
                    rs.close();
                }
                catch (SQLException i) {
                }
                rs = null;
            }
        }
    }

    /**
     * Same pattern as closeResultSet: a failed close is logged, then a second close is tried and
     * its error dropped.
     */
    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (SQLException e) {
            	logException(e, null, ERR_CLOSE);
            }
            finally {
                try {
                    stmt.close();
                }
                catch (SQLException e) {
                	// ignore
                }
                stmt = null;
            }
        }
    }


    /**
     * adds a (new-line+column=value) to an "update" statement;
     * a null value sets the column to NULL
     */
    public static boolean addUpdateFieldNullOk(
        		StringBuffer sql, String column, String value, boolean needAComma
		)
    {
        // Quoted and escaped value; a null value writes the bare NULL keyword, and the field
        // always counts as written.
        return _addUpdateField(sql, column, value, true, true, needAComma);
    }

    /**
     * adds a (new-line+column=value) to an "update" statement;
     * if a column shall be 'reset' to a db default, 
     * a null-value shall be provided 
     */
    public static boolean addUpdateFieldDefaultOk(
        		StringBuffer sql, String column, String value, boolean needAComma
		)
    {
        // A null value writes "column = DEFAULT(column)", e.g. "price = DEFAULT(price)", with ", "
        // as separator when needed; unlike _addUpdateField no two-space lead is written when no
        // comma is needed.
        if ( value == null ) {
        	if (needAComma) {
        		sql.append(", ");
        	}
            value = "DEFAULT(" + column + ")";
            sql.append(column + " = " + value + "\n");
            // needAComma; not needed anymore, we've added a comma here
            return true;
        }
        return _addUpdateField(sql, column, value, true, true, needAComma);
    }

    /**
     * adds a (new-line+column=value) to an "update" statement;
     * the column will *not* be updated when one supplies a null value
     */
    public static boolean addUpdateField(
        		StringBuffer sql, String column, String value, boolean needAComma
		)
    {
        // A null value appends nothing and the flag comes back unchanged, so the column stays out
        // of the SET list.
        return _addUpdateField(sql, column, value, false, true, needAComma);
    }
    
    public static boolean addBooleanUpdateField(
        		StringBuffer sql, String column, Boolean value, boolean needAComma
		)
    {
        // String.valueOf turns a null Boolean into the text "null", so the value is never skipped:
        // the column is written as "col = null", otherwise as true or false, unquoted.
        return _addUpdateField(sql, column, String.valueOf(value), false, false, needAComma);
    }

    /**
     * Shared core of the update builders: nullOk decides whether a null value is written as NULL
     * or skipped, and quotes decides whether a non-null value is escaped and single-quoted.
     */
    private static boolean _addUpdateField(
       		StringBuffer sql, String column, String value, boolean nullOk, boolean quotes,
       		boolean needAComma)
    {
        boolean iDidIt = false;
        boolean nullValue = false;
        
        if ( value == null ) {
            value = NULL;
            nullValue = true;
        }

        if ( (sql != null) && (column != null) && (nullOk || !nullValue) ) {
        	// " ," goes before every field after the first, two spaces before the first one.
        	sql.append(needAComma ? " ," : "  " );
            if (quotes && !nullValue) {
            	sql.append(column + " = '" + escapeQuotes(value) + "'\n");
            }
            else {
            	sql.append(column + " = " + value + "\n");
            }
            iDidIt = true;
        }

        // Once a field has been written the result stays true, so the next call adds the comma; a
        // skipped field leaves the flag as passed in. For example, addUpdateField(sql, "a", null,
        // false) appends nothing and returns false, so the next field starts without a comma.
        return (iDidIt || needAComma);
    }

    /**
     * adds a (new-line+column=value) to an "update" statement;
     * a null value sets the column to NULL
     */
    public static boolean addNumericUpdateFieldNullOk(
       		StringBuffer sql, String column, String value, boolean needAComma
   		)
    {
        // Like addUpdateFieldNullOk, but the value goes in unquoted and unescaped.
        return _addUpdateField(sql, column, value, true, false, needAComma);
    }
    
    public static boolean addNumericUpdateField(
       		StringBuffer sql, String column, String value, boolean needAComma
   		)
    {
        return _addUpdateField(sql, column, value, false, false, needAComma);
    }

    public static boolean addNumericUpdateField(
       		StringBuffer sql, String column, int value, boolean needAComma
   		)
    {
        // The text from String.valueOf is never null, so this overload always writes the column,
        // zero included.
        return _addUpdateField(sql, column, String.valueOf(value), true, false, needAComma);
    }

    public static boolean addNumericUpdateField(
      		StringBuffer sql, String column, long value, boolean needAComma
  		)
    {
        return _addUpdateField(sql, column, String.valueOf(value), true, false, needAComma);
    }
    
    public static boolean addNumericUpdateField(
     		StringBuffer sql, String column, double value, boolean needAComma
 		)
    {
        return _addUpdateField(sql, column, String.valueOf(value), true, false, needAComma);
    }

    public static boolean addNumericUpdateField(
       		StringBuffer sql, String column, int value, boolean needAComma, boolean updateWithZero
   		)
    {
    	// Zero is dropped unless updateWithZero is set: 0 with updateWithZero false gives v =
    	// null, which _addUpdateField skips since nullOk is false, while 5 gives "col = 5".
    	String v = (value != 0) ? String.valueOf(value) : (updateWithZero ? String.valueOf(value) : null); 
        return _addUpdateField(sql, column, v, false, false, needAComma);
    }
    
    public static boolean addNumericUpdateField(
     		StringBuffer sql, String column, long value, boolean needAComma, boolean updateWithZero
 		)
    {
    	String v = (value != 0) ? String.valueOf(value) : (updateWithZero ? String.valueOf(value) : null); 
        return _addUpdateField(sql, column, v, false, false, needAComma);
    }

    public static boolean addNumericUpdateField(
    		StringBuffer sql, String column, double value, boolean needAComma, boolean updateWithZero
		)
    {
    	// -0.0 != 0 is false, so negative zero is treated like zero.
    	String v = (value != 0) ? String.valueOf(value) : (updateWithZero ? String.valueOf(value) : null); 
        return _addUpdateField(sql, column, v, false, false, needAComma);
    }


    /**
     * Shared core of the WHERE builders: a null value is always skipped, and whitespace-only text
     * counts as empty and is written only when emptyOk is set.
     */
    private static boolean _addSelectField( 
        StringBuffer sql, String column, String value, 
        boolean quotes, boolean emptyOk, boolean needAND 
    )
    {
        boolean iDidIt = false;
        boolean nullValue = false;
        boolean empty = false;
        
        if ( value == null ) {
            value = NULL;
            nullValue = true;
        }
        else if (value.trim().equals(EMPTY_STRING)) {
        	// Whitespace-only text is turned into "", so with emptyOk a value of "  " becomes col
        	// = ''.
        	value = EMPTY_STRING;
        	empty = true;
        }
        if ( (sql != null) && (column != null)
              && !nullValue && (!empty || emptyOk) ) {
        	// Joins conditions with AND; the first one gets two spaces instead.
        	sql.append(  needAND ? " AND " : "  ");
            if (quotes && !nullValue) {
            	sql.append(column + " = '" + escapeQuotes(value) + "'\n");
            }
            else {
            	sql.append(column + " = " + value + "\n");
            }
            iDidIt = true;
        }
        // Same flag contract as _addUpdateField, but the flag means "an AND is needed before the
        // next condition".
        return iDidIt || needAND;
    }

    public static boolean addSelectField(
            StringBuffer sql, String column, String value, boolean needAND
    )
    {
        return _addSelectField(sql, column, value, true, false, needAND);
    }

    /**
     * adds a value to a select statement; 
     * empty strings (not null) will optionally be taken into the 'where'-Clause
     * empty does not mean null!
     */

    public static boolean addSelectFieldEmptyOK(
            StringBuffer sql, String column, String value, boolean needAComma
    )
    {
        // The flag, though named needAComma, selects the AND separator just like needAND.
        return _addSelectField(sql, column, value, true, true, needAComma);
    }

    public static boolean addNumericSelectField(
            StringBuffer sql, String column, String value, boolean needAND
    )
    {
        // Unquoted and unescaped; null and blank text are skipped.
        return _addSelectField(sql, column, value, false, false, needAND);
    }

    public static boolean addNumericSelectField( 
           StringBuffer sql, String column, int value, boolean needAND
    )
    {
        // Always written, since the text is never null or blank: a value of 0 gives "col = 0".
        return _addSelectField(sql, column, String.valueOf(value), false, false, needAND);
    }
	   
    public static boolean addNumericSelectField( 
           StringBuffer sql, String column, long value, boolean needAND
    )
    {
        return _addSelectField(sql, column, String.valueOf(value), false, false, needAND);
    }

    public static boolean addNumericSelectField( 
           StringBuffer sql, String column, double value, boolean needAND
    )
    {
        return _addSelectField(sql, column, String.valueOf(value), false, false, needAND);
    }
    
    /**
     * Unlike the update and select builders, a null value still writes NULL, so each call with a
     * non-null buffer adds exactly one entry to the VALUES list.
     */
    public static boolean addInsertField(
        StringBuffer sql, String value, boolean needAComma)
    {
        boolean iDidIt = false;
        if ( sql != null ) {
        	sql.append(needAComma ? " ," : "  " );
            sql.append( value == null ? NULL + "\n" 
                                    : "'" + escapeQuotes(value) + "'\n" );
            iDidIt = true;
        }
        return iDidIt || needAComma;
    }

    public static boolean addNumericInsertField(
        StringBuffer sql, String value, boolean needAComma)
    {
        boolean iDidIt = false;
        if ( sql != null ) {
        	sql.append(needAComma ? " ," : "  " );
            // Numeric text goes in as given, with no quotes or escaping.
            sql.append( value == null ? NULL + "\n" : value + "\n" );
            iDidIt = true;
        }
        return iDidIt || needAComma;
    }
    
    public static boolean addBooleanInsertField(
            StringBuffer sql, Boolean value, boolean needAComma)
        {
            boolean iDidIt = false;
            if ( sql != null ) {
            	sql.append(needAComma ? " ," : "  " );
                // String concatenation writes a Boolean as true or false and a null one as NULL.
                sql.append( value == null ? NULL + "\n" : value + "\n" );
                iDidIt = true;
            }
            return iDidIt || needAComma;
        }

    public static boolean addNumericInsertField(
       StringBuffer sql, int value, boolean needAComma)
    {
        // Delegates with the decimal text of the number, so these overloads never write NULL.
        return addNumericInsertField(sql, String.valueOf(value), needAComma);
    }

    public static boolean addNumericInsertField(
       StringBuffer sql, long value, boolean needAComma)
    {
        return addNumericInsertField(sql, String.valueOf(value), needAComma);
    }
    
    public static boolean addNumericInsertField(
       StringBuffer sql, double value, boolean needAComma)
    {
        return addNumericInsertField(sql, String.valueOf(value), needAComma);
    }

    /**
     * A backslash is put before each single quote, double quote and backslash, e.g. it's becomes
     * it\'s and a\b becomes a\\b; null comes back as null.
     */
    protected static String escapeQuotes(String s) {
    	if (s == null) return s;
    	
        StringBuilder fixed = new StringBuilder();
        if (s != null) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
            	if (chars[i] == '\'' || chars[i] == '"' || chars[i] == '\\') 
                {
                	fixed.append('\\');
                }
                fixed.append(chars[i]);
            }
        }
        return fixed.toString();
    }
    
    /**
     * prints the specified exception's message (and that of the next exception, if any),
     * prints the SQL, if it is not null
     * 
     * @param e the SQLException or the SQLException related
     * @param sql the SQL-String that has caused the exception or null
     * @param s additional information that shall be printed in the error message
     */
    public static void logException(SQLException e, String sql, String s) {
    	// Builds "database error (s): " followed by the exception text, then the SQL when given.
    	StringBuilder msg = new StringBuilder();
    	msg.append("database error");
    	if (s != null)
    		msg.append(" (" + s + ")");
    	msg.append(": ");
        if (e != null) {
        	msg.append("\nexception= " + e.getMessage());
        	// Only the first chained exception is added; any later ones in the chain are not
        	// printed.
        	e = e.getNextException();
        	if (e != null) {
        		msg.append("\ncaused by: " + e.getMessage());
        	}
        }
        if (sql != null) {
        	msg.append(", SQL=\n" + sql + "\n");
        }
        // Goes to standard output with an ERROR prefix, not through Logger.
        System.out.println("ERROR: " + msg); 
    }

    // Synchronized, so two callers in this JVM never read the same last value.
    public static synchronized long getNextSequenceValue(DBPool pool, String seq) throws SQLException {
	    // LastValue is read cast to a signed integer, one is added and the new value is written
	    // back and returned, e.g. a stored 41 becomes 42; the read and the update run as two
	    // separate statements.
	    String sql = "SELECT cast(LastValue as signed) FROM AvkSequenceMaster WHERE SeqName = '" + escapeQuotes(seq) + "'";
	    
	    SqlStatement stmt = new SqlStatement(pool, sql);
	    
        // The parser result is used as a list of numbers whose first entry holds the current
        // value.
        ResultSetParser prs = new ColumnResultSetParser(1);
        @SuppressWarnings("unchecked")
		List<Number> result = (List<Number>) stmt.executeRead(prs);
	    
	    if (result != null && !result.isEmpty()) {
	    	Number n = result.get(0);
	    	long value = n.longValue() + 1;
	    	
		    sql = "UPDATE AvkSequenceMaster SET LastValue = " + value + " WHERE SeqName = '" + escapeQuotes(seq) + "'"; 
		    // The same SqlStatement is reused for the write with new SQL text.
		    stmt.setSQL(sql);
		    stmt.executeWrite();
		    
		    return value;
	    }
	    else {
	    	// A null or empty result, meaning no row for this name, is reported as an
	    	// SQLException.
	    	SQLException e = new SQLException("Sequence '" + seq + "' could not be found");
	    	throw e;
	    }
	}

    public static String GetSystemDate() {
	    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	    // The shared format is not thread-safe.
	    synchronized (__sdf) {
	    	// Re-applied on each call, so a default zone changed after class loading is still
	    	// used.
	    	__sdf.setTimeZone(TimeZone.getDefault());

	    	return __sdf.format(cal.getTime());
	    }
    }
    
    public static String GetSystemDate(String pattern) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // A new formatter per call needs no lock; SimpleDateFormat throws IllegalArgumentException
        // for an invalid pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        
        return sdf.format(cal.getTime());
    }
    
    /**
     * returns a Date in format yyyy-MM-dd
     */
    public static String getDateAsString(java.util.Date date) {
    	
    	if (date == null) {
    		// Fails fast with a message rather than a bare NullPointerException from
    		// date.getTime().
    		throw new NullPointerException("Argument can not be NULL");
    	}
    	
    	synchronized (FORMAT_DATE) {
    		// getTime() gives epoch milliseconds, which DateFormat.format(Object) accepts as a
    		// Number.
    		return FORMAT_DATE.format(date.getTime());
    	}
    }
    
    public static String getCurrentDate() {
    	
    	// Current time, formatted with FORMAT_DATE as yyyy-MM-dd.
    	Calendar date = Calendar.getInstance();
    	
    	synchronized (FORMAT_DATE) {
    		return FORMAT_DATE.format(date.getTime());
    	}
    }
    
    /**
     * verifies whether a date is in the correct format and can be parsed
     */
    public static boolean verifyDate(String date) {
    	
    	// Input that StringHelper.isEmpty reports as empty is refused without logging.
    	if (StringHelper.isEmpty(date)) {
    		
    		return false;
    	}
    	try {
    		// The whole text must be the date: trailing characters are refused too.
    		ParsePosition position = new ParsePosition(0);
    		synchronized (FORMAT_DATE) {
    			// This parse form throws nothing; on failure it leaves the index at 0, so the
    			// length check below also catches text that does not parse at all.
    			FORMAT_DATE.parse(date, position);
    		}
    		if (position.getIndex() != date.length()) {
    			throw new ParseException("Unparseable date: \"" + date + "\"", position.getIndex());
    		}
    		return true;
    	}
    	catch (ParseException ex) {
    		// Logs the reason and reports false rather than passing the exception on.
    		Logger.logError("date not in yyyy-MM-dd format: " + ex.getMessage());
    		return false;
    	}
    }
    
    /**
     * sets group_concat_max_len to a value if count * 11 > 1024
     */
    public static void set_group_concat_max_len_ForIds(DBPool pool, int count) throws SQLException {
		// For example, 93 ids give 1023 and leave the setting alone, while 94 give 1034 and
		// trigger a SET.
		int maxLen = count * MAX_CHAR_LEN_FOR_ID;
		
		if (maxLen > DEFAULT_GROUP_CONCAT_MAX_LEN) {	
			SqlHelper.setMySqlVariable(pool, "group_concat_max_len", maxLen);
		}
    }
    
    public static void setMySqlVariable(DBPool pool, String varName, int value) throws SQLException {
		
		// The number is passed on as its decimal text.
		setMySqlVariable(pool, varName, String.valueOf(value));
	}
    
    public static void setMySqlVariable(DBPool pool, String varName, String value) throws SQLException {
    	
    	try {
    		// The template is filled with whatever variable name is given, so it can set any
    		// session variable, not only group_concat_max_len.
    		CachedStatement cst = new CachedStatement(SET_GROUP_CONCAT_MAX_LEN);
    		cst.assign("var_name", varName);
    		cst.assign("var_value", value);
    		SqlStatement stmt = new SqlStatement(pool, cst.toSqlString());
    		stmt.executeWrite();
    		// Logged only after executeWrite returns without an exception.
    		Logger.logInfo("MySql var '" + varName + "' set to: " + value); 
    	}
    	catch (SQLException ex) {
    		// Only the message of the original exception is kept, appended directly after the
    		// final period.
    		throw new SQLException("Could not set '" + varName + "' to value '" + value + "'." + ex.getMessage());
    	}
	}
    
    public static String getMySqlVariableValue(DBPool pool, String varName) throws SQLException {
    	
    	// Reads the named variable through SHOW VARIABLES.
    	CachedStatement cst = new CachedStatement(SELECT_SQL_VAR);
    	cst.assign("var_name", varName);
    	SqlStatement st = new SqlStatement(pool, cst.toSqlString());
    	ResultSetParser parser = new SqlVariableParser();
    	
    	// The parser yields a String, or null when no variable matches the name.
    	return (String) st.executeRead(parser);
    }
    
    /**
     * Reads the Value column of every row and keeps the last one; with no rows the result is null.
     */
    private static class SqlVariableParser implements ResultSetParser {

		@Override
		public Object parseResultSet(ResultSet rs) throws SQLException {

			String value = null;
			
			while (rs.next()) {
				value = getString(rs, "Value");
			}
			
			return value;
		}

		@Override
		public int getRowCount() {
			
			return 0;
		}
    }   
    
    
}
