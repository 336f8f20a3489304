/*
 * Runs each browser program through StubsRun and checks its exit status, the lines it prints
 * itself, and what log() holds from the server that stubs/run starts. The log shows the session
 * the program opened, the pages it fetched, the slider positions and the helper programs that ran.
 * Each check passes the run's output as the failure message, so a failure shows the whole run.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The browser programs through stubs/run: the driver, Windows desktop, site and helper stand-ins. */
class BrowserProgramsTest
{
   @Test
   void browserClassOpensABrowserSession() throws Exception
   {
      StubsRun run = StubsRun.run( "BrowserClass", Map.of() );
      assertEquals( 0, run.status );
      assertTrue( run.output.contains( "launching firefox browser" ) );
      assertTrue( run.log().contains( "session created: " ), run.output );
   }

   @Test
   void sliderCheckDragsTheSliderInTheFrame() throws Exception
   {
      StubsRun run = StubsRun.run( "slidercheck", Map.of() );
      assertEquals( 0, run.status );
      assertTrue( run.output.contains( "switched" ) );
      assertTrue( run.log().contains( "jqueryui.com: slider held at 0" ), run.output );
      // 40 px of a 400 px slider is one tenth of its width, which the log records as 10.
      assertTrue( run.log().contains( "jqueryui.com: slider moved to 10" ), "40 px of a 400 px slider" );
   }

   @Test
   void zoominAutomationOpensItsPageInInternetExplorer() throws Exception
   {
      StubsRun run = StubsRun.run( "zoominAutomation", Map.of() );
      assertEquals( 0, run.status );
      assertTrue( run.output.contains( "launching IE browser" ) );
      assertTrue( run.log().contains( "session created: " ), run.output );
      assertTrue( run.log().contains( "GET portal.example/ 200" ) );
   }

   @Test
   void seleniumWithExtensionOpensGoogleWithItsExtensionAndFlags() throws Exception
   {
      StubsRun run = StubsRun.run( "SeleniumwithExtension", Map.of() );
      assertEquals( 0, run.status );
      String log = run.log();
      // The whole request line is compared, so the flags must arrive in this order with exactly
      // one extension.
      assertTrue( log.contains( "new session requested: args [\"--disable-infobars\",\"--disable-confirmation\",\"--enable--\"], extensions 1" ), log );
      assertTrue( log.contains( "session created: " ) );
      assertTrue( log.contains( "the AutoIt enabler EnableExtension.exe stand-in ran" ) );
      assertTrue( log.contains( "GET www.google.com/ 200" ) );
   }
}
