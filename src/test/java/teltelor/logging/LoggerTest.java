/*
 * Captures System.out while calling every Logger level under two switch settings. Debug and
 * method-start lines follow setDebug and info lines follow setInfoFlag, while errors and warnings
 * print either way. The switches are global, so the test ends by setting them back to debug off
 * and info on.
 */
package teltelor.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Debug and info lines follow their switches; errors and warnings always print. */
class LoggerTest
{
   static String capture( Runnable run )
   {
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut( new PrintStream( buf, true ) );
      // System.out is restored in finally, so a throwing call cannot leave later output captured.
      try { run.run(); } finally { System.setOut( out ); }
      return buf.toString();
   }

   static void all()
   {
      Logger.logDebug( "d1" );
      Logger.logMethodStart( "m" );
      Logger.logInfo( "i1" );
      Logger.logError( "e1" );
      Logger.logWarning( "w1" );
   }

   @Test
   void switchesDecideWhatPrints()
   {
      Logger.setDebug( false );
      Logger.setInfoFlag( true );
      String text = capture( LoggerTest::all );
      // logMethodStart writes the name plus ":Start" as a debug line, so it disappears together
      // with d1.
      assertFalse( text.contains( "d1" ) || text.contains( "m:Start" ) );
      assertTrue( text.contains( " INFO:i1" ) && text.contains( " ERROR:e1" ) && text.contains( " WARNING:w1" ), text );

      Logger.setDebug( true );
      Logger.setInfoFlag( false );
      text = capture( LoggerTest::all );
      assertTrue( text.contains( " DEBUG:d1" ) && text.contains( " DEBUG:m:Start" ), text );
      assertFalse( text.contains( "i1" ) );
      assertTrue( text.contains( " ERROR:e1" ) && text.contains( " WARNING:w1" ) );
      Logger.setDebug( false );
      Logger.setInfoFlag( true );
   }
}
