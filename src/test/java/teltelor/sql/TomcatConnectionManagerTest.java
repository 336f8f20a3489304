/*
 * Checks that when the properties file cannot be found, ConnectionFactory falls back to
 * TomcatConnectionManager, which takes its data sources from JNDI by pool name. The test builds a
 * Tomcat naming context by hand and binds a single data source for the shopping pool.
 */
package teltelor.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/** Without a properties file the pools come from Tomcat's JNDI (own JVM: surefire forks per class). */
class TomcatConnectionManagerTest
{
   @Test
   void missingPropertiesFileTakesDataSourcesFromJndi() throws Exception
   {
      // These two properties make InitialContext use Tomcat's naming classes outside a container.
      System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory" );
      System.setProperty( Context.URL_PKG_PREFIXES, "org.apache.naming" );
      InitialContext ctx = new InitialContext();
      // Each level of the name must exist before anything can be bound under it, so the
      // subcontexts are created parent first.
      for ( String name : new String[] { "java:", "java:comp", "java:comp/env", "java:comp/env/jdbc", "java:comp/env/jdbc/mysql" } )
      {
         ctx.createSubcontext( name );
      }
      // Only shopping is bound, which is why the travel pool fails with ConnectionException at the
      // end.
      ctx.bind( "java:comp/env/jdbc/mysql/shopping", new MariaDbDataSource( "jdbc:mariadb://localhost:3306/test?user=root" ) );

      ConnectionFactory.initialize( "missing.properties" );
      assertInstanceOf( TomcatConnectionManager.class, DBConnectionManager.getInstance() );
      List values = ( List ) new SqlStatement( DBPool.shopping ).executeRead( "SELECT DATABASE()", new ColumnResultSetParser( 1 ) );
      assertEquals( List.of( "test" ), values );
      ConnectionFactory.free();
      // After free, no connection taken through the JNDI data source may remain open.
      assertEquals( 0, ConnectionFactory.openConnections() );
      assertThrows( ConnectionException.class, () -> new SqlStatement( DBPool.travel ).executeRead( "SELECT 1", new ColumnResultSetParser( 1 ) ) );
   }
}
