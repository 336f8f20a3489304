package teltelor.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This interface defines the behavior the user classes should implement
 * to parse the result from the database.
 * <p>
 * parseResultSet should loop through the result set and add selected items
 * to the result object. It should assume that the result set has already been
 * positioned at the "next" item so a call to ResultSet.next should NOT be
 * made.
 */
public interface ResultSetParser
{
	/**
	 * Throws SQLException
	 * 
	 * @param rs
	 * @exception SQLException
	 */
	public abstract Object parseResultSet( ResultSet rs ) throws SQLException;

	/**
	 * Returns the number of rows parsed.
	 * 
	 * @return
	 */
	public abstract int getRowCount( );
}
