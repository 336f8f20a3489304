/*
 * Checks SqlHelper's text builders for UPDATE, WHERE and INSERT fragments, its date check and date
 * formatting, its sequence counter and its MySQL session variables. The builders are plain string
 * work, while the other tests use the database pools that are set up once from db.properties
 * before all tests. After each test, ConnectionFactory.free releases the connections that test
 * took. The date and sequence tests also call from several threads at once and expect every result
 * to be correct and distinct.
 */
package teltelor.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQL builders, sequences and MySQL session variables. */
class SqlHelperTest
{
   @BeforeAll
   static void init() throws Exception
   {
      // Runs once for the whole class, and every database test below depends on the pools it sets
      // up.
      ConnectionFactory.initialize( "db.properties" );
   }

   @AfterEach
   void free() throws Exception
   {
      // Releases the connections this test's thread took, so no test leaves connections held for
      // the next one.
      ConnectionFactory.free();
   }

   @Test
   void fieldBuildersQuoteEscapeAndSkipNulls()
   {
      StringBuffer sql = new StringBuffer( "UPDATE t SET" );
      // Each builder takes the flag returned by the previous call and returns whether a separator
      // is needed before the next field. The expected text shows four cases: the quote in it's is
      // escaped as \', a null value is dropped by addUpdateField, NullOk writes NULL, and
      // DefaultOk writes DEFAULT(c).
      boolean comma = SqlHelper.addUpdateField( sql, "a", "it's", false );
      comma = SqlHelper.addUpdateField( sql, "skipped", null, comma );
      comma = SqlHelper.addUpdateFieldNullOk( sql, "b", null, comma );
      comma = SqlHelper.addUpdateFieldDefaultOk( sql, "c", null, comma );
      // With false as the last argument the zero value is left out, which is why d does not appear
      // in the expected text.
      comma = SqlHelper.addNumericUpdateField( sql, "d", 0, comma, false );
      SqlHelper.addNumericUpdateField( sql, "e", 3, comma );
      assertEquals( "UPDATE t SET  a = 'it\\'s'\n ,b = NULL\n, c = DEFAULT(c)\n ,e = 3\n", sql.toString() );

      sql = new StringBuffer( "WHERE" );
      // The double quote gets a backslash, the blank " " value is skipped, and EmptyOK keeps the
      // empty string as ''.
      boolean and = SqlHelper.addSelectField( sql, "a", "x\"y", false );
      and = SqlHelper.addSelectField( sql, "empty", " ", and );
      and = SqlHelper.addSelectFieldEmptyOK( sql, "f", "", and );
      SqlHelper.addNumericSelectField( sql, "n", 4L, and );
      assertEquals( "WHERE  a = 'x\\\"y'\n AND f = ''\n AND n = 4\n", sql.toString() );

      sql = new StringBuffer( "VALUES (" );
      // INSERT values follow the same flag pattern, and a null value becomes NULL instead of being
      // skipped.
      boolean next = SqlHelper.addInsertField( sql, "o'k", false );
      next = SqlHelper.addInsertField( sql, null, next );
      next = SqlHelper.addNumericInsertField( sql, 2.5, next );
      SqlHelper.addBooleanInsertField( sql, true, next );
      assertEquals( "VALUES (  'o\\'k'\n ,NULL\n ,2.5\n ,true\n", sql.toString() );
   }

   @Test
   void verifyDateRefusesDaysAndMonthsOutOfRange()
   {
      // 2024 is a leap year and 2023 is not, and any characters after the date make it invalid.
      assertTrue( SqlHelper.verifyDate( "2024-02-29" ) );
      assertFalse( SqlHelper.verifyDate( "2024-13-45" ) );
      assertFalse( SqlHelper.verifyDate( "2023-02-29" ) );
      assertFalse( SqlHelper.verifyDate( "2024-01-05x" ) );
   }

   @Test
   void datesFromManyThreadsAtOnce() throws Exception
   {
      ExecutorService threads = Executors.newFixedThreadPool( 8 );
      List<Future<Boolean>> checks = new ArrayList<>();
      for ( int i = 0; i < 4000; i++ )
      {
         // i runs from 0 to 3999, so years fall in 2000 to 2099, months in 1 to 12 and days in 1
         // to 28, which makes every date exist; for example, i = 13 gives 2013-02-14.
         String expected = String.format( "20%02d-%02d-%02d", i % 100, i % 12 + 1, i % 28 + 1 );
         // A new SimpleDateFormat is made for each iteration on the test thread, because one
         // instance is not safe to share between threads; only SqlHelper is called from the eight
         // pool threads.
         java.util.Date date = new SimpleDateFormat( "yyyy-MM-dd" ).parse( expected );
         checks.add( threads.submit( () -> SqlHelper.getDateAsString( date ).equals( expected ) && SqlHelper.verifyDate( expected ) ) );
      }
      for ( Future<Boolean> check : checks )
      { assertTrue( check.get() ); }
      threads.shutdown();
   }

   @Test
   void nextSequenceValue() throws Exception
   {
      SqlStatement st = new SqlStatement( DBPool.teltelor );
      // Deleting the row first resets it to 41 whatever an earlier run left behind, so the test
      // can be repeated.
      st.executeWrite( "DELETE FROM AvkSequenceMaster WHERE SeqName = 'test_seq'" );
      st.executeWrite( "INSERT INTO AvkSequenceMaster (SeqName, LastValue) VALUES ('test_seq', 41)" );
      // Each call returns the stored LastValue plus one, so 41 gives 42 and then 43.
      assertEquals( 42, SqlHelper.getNextSequenceValue( DBPool.teltelor, "test_seq" ) );
      assertEquals( 43, SqlHelper.getNextSequenceValue( DBPool.teltelor, "test_seq" ) );
      // An unknown sequence name throws an exception with this exact message instead of returning
      // a value.
      SQLException e = assertThrows( SQLException.class, () -> SqlHelper.getNextSequenceValue( DBPool.teltelor, "no_seq" ) );
      assertEquals( "Sequence 'no_seq' could not be found", e.getMessage() );

      ExecutorService threads = Executors.newFixedThreadPool( 4 );
      List<Future<Long>> values = new ArrayList<>();
      for ( int i = 0; i < 40; i++ )
      {
         values.add( threads.submit( () -> {
            // Pool threads outlive their tasks, so each task frees its own thread's connections in
            // finally.
            try { return SqlHelper.getNextSequenceValue( DBPool.teltelor, "test_seq" ); } finally { ConnectionFactory.free(); }
         } ) );
      }
      Set<Long> distinct = new HashSet<>();
      for ( Future<Long> value : values )
      { distinct.add( value.get() ); }
      // Forty concurrent calls must give forty different values; if two callers read the same
      // LastValue, the set would hold fewer.
      assertEquals( 40, distinct.size(), "no two callers get the same value" );
      threads.shutdown();
   }

   @Test
   void sessionVariables() throws Exception
   {
      SqlHelper.setMySqlVariable( DBPool.travel, "group_concat_max_len", 4096 );
      assertEquals( "4096", SqlHelper.getMySqlVariableValue( DBPool.travel, "group_concat_max_len" ) );
      // The assertion messages show the length is derived from the id count: 50 ids give 550 and
      // 200 ids give 2200, that is 11 per id, and a result under 1024 leaves the variable
      // unchanged.
      SqlHelper.set_group_concat_max_len_ForIds( DBPool.travel, 50 );
      assertEquals( "4096", SqlHelper.getMySqlVariableValue( DBPool.travel, "group_concat_max_len" ), "550 is below 1024: unchanged" );
      SqlHelper.set_group_concat_max_len_ForIds( DBPool.travel, 200 );
      assertEquals( "2200", SqlHelper.getMySqlVariableValue( DBPool.travel, "group_concat_max_len" ) );
      // An unknown variable name is refused with an SQLException.
      assertThrows( SQLException.class, () -> SqlHelper.setMySqlVariable( DBPool.travel, "no_such_variable", 1 ) );
   }
}
