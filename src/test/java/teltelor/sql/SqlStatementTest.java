/*
 * Runs SqlStatement and DBQuery against a teltelor_items table that is dropped and recreated once
 * before all tests, so rows build up across the tests in one run. The tests cover what writes
 * return, reads through ColumnResultSetParser and a DBQuery subclass, and failures such as a
 * duplicate key surfacing as UniqueConstraintException. They also cover the query time-out and
 * reconnecting after the server kills the thread's connection.
 */
package teltelor.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Writes, reads through parsers and DBQuery, duplicates, bad SQL and the time-out. */
class SqlStatementTest
{
   /**
    * Minimal DBQuery whose parse reads the id column as an int; get and getList use it to turn
    * rows into Integers.
    */
   static class IdQuery extends DBQuery<Integer>
   {
      IdQuery() { super( DBPool.teltelor ); }

      protected Integer parse() throws SQLException { return getInt( "id" ); }
   }

   @BeforeAll
   static void init() throws Exception
   {
      ConnectionFactory.initialize( "db.properties" );
      SqlStatement st = new SqlStatement( DBPool.teltelor );
      st.executeWrite( "DROP TABLE IF EXISTS teltelor_items" );
      // The UNIQUE constraint on name is what makes the duplicate insert in failures fail.
      st.executeWrite( "CREATE TABLE teltelor_items (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40) UNIQUE)" );
   }

   @AfterEach
   void free() throws Exception
   {
      // Resetting the time-out here keeps the one-second limit from failures away from later
      // tests, even when an assertion fails.
      ConnectionFactory.setQueryTimeOut( 0 );
      ConnectionFactory.free();
   }

   @Test
   void writeReadAndQuery() throws Exception
   {
      SqlStatement st = new SqlStatement( DBPool.teltelor );
      // For an INSERT, executeWrite returns the generated key, so consecutive AUTO_INCREMENT
      // inserts give second = first + 1.
      int first = st.executeWrite( "INSERT INTO teltelor_items (name) VALUES ('a')" );
      int second = st.executeWrite( "INSERT INTO teltelor_items (name) VALUES ('b')" );
      assertEquals( first + 1, second, "an INSERT gives the generated key" );
      assertEquals( 2, st.executeWrite( "UPDATE teltelor_items SET name = CONCAT(name, 'x')" ), "an UPDATE gives the row count" );
      assertEquals( List.of( "ax", "bx" ), st.executeRead( "SELECT name FROM teltelor_items ORDER BY id", new ColumnResultSetParser( 1 ) ) );

      IdQuery query = new IdQuery();
      // get returns the parse of the first row, or null when there are no rows; getList likewise
      // returns null, not an empty list.
      assertEquals( first, query.get( "SELECT id FROM teltelor_items ORDER BY id" ) );
      assertNull( query.get( "SELECT id FROM teltelor_items WHERE id < 0" ) );
      assertEquals( List.of( first, second ), query.getList( "SELECT id FROM teltelor_items ORDER BY id" ) );
      assertNull( query.getList( "SELECT id FROM teltelor_items WHERE id < 0" ) );

      // Selecting only name makes getInt("id") fail, and the failure is wrapped in an exception
      // that names the column.
      ResultSetParsingException e = assertThrows( ResultSetParsingException.class,
            () -> query.get( "SELECT name FROM teltelor_items" ) );
      assertTrue( e.getMessage().contains( "retrieving int from column [id]" ), e.getMessage() );
   }

   @Test
   void failures() throws Exception
   {
      SqlStatement st = new SqlStatement( DBPool.teltelor );
      st.executeWrite( "INSERT INTO teltelor_items (name) VALUES ('dup')" );
      assertThrows( UniqueConstraintException.class, () -> st.executeWrite( "INSERT INTO teltelor_items (name) VALUES ('dup')" ) );
      assertThrows( SQLException.class, () -> st.executeRead( "SELEC nothing", new ColumnResultSetParser( 1 ) ) );
      assertThrows( SQLException.class, () -> st.executeWrite( "UPDATE no_such_table SET x = 1" ) );
      // A null pool is refused when the statement is constructed.
      assertThrows( SQLException.class, () -> new SqlStatement( null ) );

      // A limit of 1 is set against SLEEP(3), so the query must end with "Query timed out".
      ConnectionFactory.setQueryTimeOut( 1 );
      SQLException timedOut = assertThrows( SQLException.class,
            () -> new SqlStatement( DBPool.teltelor, "SELECT SLEEP(3)" ).executeRead( new ColumnResultSetParser( 1 ) ) );
      assertEquals( "Query timed out", timedOut.getMessage() );
      ConnectionFactory.setQueryTimeOut( 0 );
      // Timing the next read shows the cancelled SLEEP is not replayed on the connection, since a
      // replay would take about three seconds and break the 1000 ms bound.
      long start = System.currentTimeMillis();
      assertEquals( "[1]", new SqlStatement( DBPool.teltelor ).executeRead( "SELECT 1", new ColumnResultSetParser( 1 ) ).toString(),
            "the cancelled statement is not run again on the connection" );
      assertTrue( System.currentTimeMillis() - start < 1000 );
   }

   @Test
   void readAfterItsConnectionWasKilledGetsANewOne() throws Exception
   {
      SqlStatement st = new SqlStatement( DBPool.teltelor, "SELECT CONNECTION_ID()" );
      // ColumnResultSetParser(1) returns a list of column 1 values, so killed holds the connection
      // id in a one-element list.
      Object killed = st.executeRead( new ColumnResultSetParser( 1 ) );
      // A separate plain JDBC connection kills the thread's pooled connection from outside.
      try ( Connection other = DriverManager.getConnection( "jdbc:mariadb://localhost:3306/test", "root", "" ) )
      { other.createStatement().execute( "KILL " + ( ( List ) killed ).get( 0 ) ); }
      Object id = st.executeRead( new ColumnResultSetParser( 1 ) );
      // The next read on the same statement must succeed on a fresh connection, so it returns a
      // different id.
      assertNotEquals( killed, id );
      assertEquals( id, st.executeRead( new ColumnResultSetParser( 1 ) ), "the new connection stays the thread's" );
   }

   @Test
   void parsingExceptionNamesTheColumn()
   {
      // With a third argument, the message is that text followed by " -- " and the standard
      // wording.
      assertEquals( "retrieving int from column [ID] in result set", new ResultSetParsingException( "int", "ID" ).getMessage() );
      assertEquals( "Bad -- retrieving int from column [ID] in result set", new ResultSetParsingException( "int", "ID", "Bad" ).getMessage() );
   }
}
