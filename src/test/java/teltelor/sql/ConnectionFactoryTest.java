/*
 * Tests connection handling over the database in db.properties. A thread's statements share one
 * connection until free, and sessions route requests to pools. ConnectionManager stays within
 * maxconn even under concurrent requests, and a client over its limit waits, then is refused or
 * served. initialize runs once before all tests and free after each, so every test starts with
 * none of its thread's connections open.
 */
package teltelor.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pools from db.properties, per-thread connections, sessions, per-client limits. */
class ConnectionFactoryTest
{
   @BeforeAll
   static void init() throws Exception
   {
      ConnectionFactory.initialize( "db.properties" );
   }

   @AfterEach
   void free() throws Exception
   {
      ConnectionFactory.free();
   }

   /**
    * CONNECTION_ID() names the server-side connection, so equal results mean two statements used
    * the same connection.
    */
   static Object connectionId( DBPool pool ) throws Exception
   {
      return ( ( List ) new SqlStatement( pool ).executeRead( "SELECT CONNECTION_ID()", new ColumnResultSetParser( 1 ) ) ).get( 0 );
   }

   @Test
   void statementsOfOneThreadShareOneConnectionUntilFree() throws Exception
   {
      assertEquals( connectionId( DBPool.teltelor ), connectionId( DBPool.teltelor ) );
      assertEquals( 1, ConnectionFactory.openConnections() );
      ConnectionFactory.free();
      assertEquals( 0, ConnectionFactory.openConnections() );
      // The peak keeps its maximum after free brings the open count back to zero.
      assertTrue( ConnectionFactory.peakUsage() >= 1 );
      ConnectionFactory.printFactoryState();
      assertNotNull( ConnectionFactory.printStats() );
   }

   @Test
   void masterSlaveSessionReadsAndWrites() throws Exception
   {
      ConnectionFactory.Configuration config = new ConnectionFactory.Configuration( ConnectionFactory.ConnectionMode.MASTER_SLAVE );
      ConnectionFactory.startSession( config );
      // Between startSession and endSession in MASTER_SLAVE mode, both a read and a write on the
      // app pool succeed.
      assertEquals( "[1]", new SqlStatement( DBPool.app ).executeRead( "SELECT 1", new ColumnResultSetParser( 1 ) ).toString() );
      new SqlStatement( DBPool.app ).executeWrite( "SET @teltelor_probe = 1" );
      ConnectionFactory.endSession( config );
   }

   @Test
   void sessionPoolIsUsedForEveryPoolAndForRemove() throws Exception
   {
      ConnectionFactory.Configuration config = new ConnectionFactory.Configuration( DBPool.travel );
      ConnectionFactory.startSession( config );
      // In a session on the travel pool, a statement on shopping gets the same connection id, so
      // the session's pool serves every pool; removing shopping closes that one connection.
      assertEquals( connectionId( DBPool.travel ), connectionId( DBPool.shopping ) );
      assertEquals( 1, ConnectionFactory.openConnections() );
      ConnectionFactory.remove( DBPool.shopping );
      assertEquals( 0, ConnectionFactory.openConnections(), "the session pool's connection is removed" );
      ConnectionFactory.endSession( config );
   }

   @Test
   void nullFromAPoolAtItsCapIsNotCounted() throws Exception
   {
      Properties props = new Properties();
      props.setProperty( "drivers", "org.mariadb.jdbc.Driver" );
      props.setProperty( "teltelor.url", "jdbc:mariadb://localhost:3306/test" );
      props.setProperty( "teltelor.user", "root" );
      props.setProperty( "teltelor.password", "" );
      props.setProperty( "teltelor.maxconn", "2" );
      // Built straight from properties with maxconn 2 for the teltelor pool, so a third request
      // returns null instead of a connection.
      ConnectionManager mgr = new ConnectionManager( props );
      Connection first = mgr.getConnection( DBPool.teltelor );
      Connection second = mgr.getConnection( DBPool.teltelor );
      assertNull( mgr.getConnection( DBPool.teltelor ) );
      mgr.freeConnection( DBPool.teltelor, first );
      mgr.freeConnection( DBPool.teltelor, second );
      // The refused request was never counted, so freeing the two granted ones brings the count to
      // zero.
      assertEquals( 0, mgr.openConnections() );
      mgr.shutdown();

      ConnectionManager fresh = new ConnectionManager( props );
      ExecutorService threads = Executors.newFixedThreadPool( 8 );
      // The latch releases all eight tasks at once so their requests race; exactly two may be
      // granted.
      CountDownLatch start = new CountDownLatch( 1 );
      List<Future<Connection>> asked = new java.util.ArrayList<>();
      for ( int i = 0; i < 8; i++ )
      {
         asked.add( threads.submit( () -> { start.await(); return fresh.getConnection( DBPool.teltelor ); } ) );
      }
      start.countDown();
      List<Connection> granted = new java.util.ArrayList<>();
      for ( Future<Connection> connection : asked )
      { if ( connection.get() != null ) granted.add( connection.get() ); }
      assertEquals( 2, granted.size(), "threads asking at once stay within maxconn" );
      for ( Connection connection : granted )
      { fresh.freeConnection( DBPool.teltelor, connection ); }
      threads.shutdown();
      fresh.shutdown();
   }

   @Test
   void clientLimitIsRefusedAtOrBelowTheHardLimit()
   {
      // A limit of 5 is refused with ConnectionException, while the next test sets 6 without
      // error.
      assertThrows( ConnectionException.class, () -> ConnectionFactory.setMaxConnUsageLimit( 5 ) );
   }

   @Test
   void clientOverItsLimitWaitsThenIsRefusedOrServed() throws Exception
   {
      ConnectionFactory.setMaxConnUsageLimit( 6 );
      ConnectionFactory.setMaxWaitTime( 700 );
      int limit = ConnectionFactory.getMaxConnUsageLimit();
      ExecutorService pool = Executors.newCachedThreadPool();
      // held counts each holder once it has its connection; release keeps all of them holding
      // until the test lets go.
      CountDownLatch held = new CountDownLatch( limit );
      CountDownLatch release = new CountDownLatch( 1 );
      for ( int i = 0; i < limit; i++ )
      {
         pool.submit( () -> {
            // Every holder registers the same client address, so together they fill that client's
            // whole limit.
            ConnectionFactory.registerIP( "10.0.0.9" );
            connectionId( DBPool.teltelor );
            held.countDown();
            release.await();
            // free hands the connection back, which is what lets the waiting request be served.
            ConnectionFactory.free();
            return null;
         } );
      }
      assertTrue( held.await( 10, TimeUnit.SECONDS ) );
      Future<Object> refused = pool.submit( () -> {
         ConnectionFactory.registerIP( "10.0.0.9" );
         try { return connectionId( DBPool.teltelor ); } finally { ConnectionFactory.free(); }
      } );
      // The extra request waits up to the 700 ms wait time and then fails; get wraps the
      // ConnectionException as the cause.
      Exception e = assertThrows( Exception.class, () -> refused.get( 10, TimeUnit.SECONDS ) );
      assertInstanceOf( ConnectionException.class, e.getCause() );
      // The refusal leaves the client address in the stats.
      assertTrue( ConnectionFactory.printStats().contains( "10.0.0.9" ) );

      Future<Object> served = pool.submit( () -> {
         ConnectionFactory.registerIP( "10.0.0.9" );
         try { return connectionId( DBPool.teltelor ); } finally { ConnectionFactory.free(); }
      } );
      // The served request is already waiting when the holders are released 200 ms later, within
      // its 700 ms wait, so it gets a connection.
      Thread.sleep( 200 );
      release.countDown();
      assertNotNull( served.get( 10, TimeUnit.SECONDS ) );
      pool.shutdown();
   }
}
