/*
 * Registers SQL templates with CachedStatement.add, which returns the key used to build
 * statements. Slots written ${name}$ are filled with assign and the result is compared through
 * toSqlString. An @{part, ...}@ section appears only when a value is assigned as part.name or the
 * part is included. Strings are quoted with inner quotes doubled, and arrays and lists become
 * comma-separated lists. One test runs filled SQL on the database from db.properties.
 */
package teltelor.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** SQL templates with mandatory, optional and static parts. */
class CachedStatementTest
{
   /**
    * KEY holds the string add returns, not the name passed in, since the same name can yield
    * different keys.
    */
   static final String KEY = CachedStatement.add( "CachedStatementTest",
         "SELECT id FROM t WHERE id = ${id}$ AND n IN (${names}$) AND v IN (${vals}$)@{opt, AND name = '${name}$'}@@{lim, LIMIT 1}@" );

   @Test
   void templatesFillMandatoryOptionalAndStaticParts() throws Exception
   {
      CachedStatement st = new CachedStatement( KEY );
      st.assign( "id", 5 );
      st.assign( "names", new String[] { "a", "b'c" } );
      st.assign( "vals", List.of( 1, 2 ) );
      // b'c becomes 'b''c', numbers go unquoted, and the unassigned opt and lim parts are dropped
      // along with their text.
      assertEquals( "SELECT id FROM t WHERE id = 5 AND n IN ('a','b''c') AND v IN (1,2)", st.toSqlString() );

      st = new CachedStatement( KEY );
      st.assign( "id", 7L );
      st.assign( "names", List.of( "x" ) );
      st.assign( "vals", 2.5 );
      // Assigning opt.name fills the slot inside part opt and turns that part on; include turns on
      // lim, which has no slots.
      st.assign( "opt.name", "bob" );
      st.include( "lim" );
      assertEquals( "SELECT id FROM t WHERE id = 7 AND n IN ('x') AND v IN (2.5) AND name = 'bob' LIMIT 1", st.toSqlString() );

      assertEquals( "SELECT 2 FROM DUAL", new CachedStatement( CachedStatement.add( "plain", "SELECT 2 FROM DUAL" ) ).toSqlString() );
      assertThrows( RuntimeException.class, () -> new CachedStatement( "no such key" ) );

      st = new CachedStatement( KEY );
      st.assign( "names", new String[ 0 ] );
      // An empty array leaves the slot and its markers in the text unchanged.
      assertTrue( st.toSqlString().contains( "IN (${names}$)" ), "an empty array assigns nothing" );
   }

   @Test
   void sameKeyAddedThreeTimesKeepsEveryStatement()
   {
      for ( int round = 0; round < 3; round++ ) // later rounds add within one millisecond
      {
         String first = CachedStatement.add( "thrice" + round, "SELECT 1" );
         String second = CachedStatement.add( "thrice" + round, "SELECT 2" );
         String third = CachedStatement.add( "thrice" + round, "SELECT 3" );
         // Each add returns its own key, and the middle key still gives SELECT 2, so a later add
         // replaces no earlier statement.
         assertEquals( 3, new java.util.HashSet<>( List.of( first, second, third ) ).size() );
         assertEquals( "SELECT 2", new CachedStatement( second ).toSqlString() );
      }
   }

   @Test
   void keyUsedTwiceInsideOneOptionalPart()
   {
      String key = CachedStatement.add( "twice",
            "SELECT id FROM t WHERE price > ${min}$@{either, AND (cat = ${v}$ OR name = ${v}$)}@ ORDER BY id" );
      CachedStatement st = new CachedStatement( key );
      st.assign( "min", 0 );
      // One assignment fills both uses of v in the part.
      st.assign( "either.v", new String[] { "a" } );
      assertEquals( "SELECT id FROM t WHERE price > 0 AND (cat = 'a' OR name = 'a') ORDER BY id", st.toSqlString() );
      st = new CachedStatement( key );
      st.assign( "min", 0 );
      // With nothing assigned the whole part, leading space included, drops out, and ORDER BY
      // follows the mandatory text directly.
      assertEquals( "SELECT id FROM t WHERE price > 0 ORDER BY id", st.toSqlString() );
   }

   @Test
   void filledTemplateRunsOnMariaDb() throws Exception
   {
      ConnectionFactory.initialize( "db.properties" );
      String key = CachedStatement.add( "run", "SELECT ${a}$ + ${b}$ FROM DUAL@{where, WHERE ${c}$ > 0}@" );
      CachedStatement st = new CachedStatement( key );
      st.assign( "a", 40 );
      st.assign( "b", 2 );
      // c = -1 makes WHERE -1 > 0 false, so no row comes back ("[]"); without the part the query
      // returns 40 + 2 = 42.
      st.assign( "where.c", -1 );
      assertEquals( "[]", new SqlStatement( DBPool.teltelor ).executeRead( st.toSqlString(), new ColumnResultSetParser( 1 ) ).toString() );
      st = new CachedStatement( key );
      st.assign( "a", 40 );
      st.assign( "b", 2 );
      assertEquals( "[42]", new SqlStatement( DBPool.teltelor ).executeRead( st.toSqlString(), new ColumnResultSetParser( 1 ) ).toString() );
      ConnectionFactory.free();
   }
}
