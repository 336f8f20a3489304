/*
 * Runs the programs that drive a remote browser hub and its file storage. It checks the page
 * titles they print and that their pre-run programs ran. It also checks that uploaded files match
 * the local bytes and that upload, pre-run and session appear in that order in the log. The upload
 * test seeds its own run folder and runs the program twice to check that the status log grows.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Sauce Labs programs through stubs/run and the Sauce Labs stand-in. */
class SauceProgramsTest
{
   /**
    * Hex MD5 of a file's bytes, matched against the digest the storage logs for each stored file.
    */
   static String md5( File file ) throws Exception
   {
      return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( Files.readAllBytes( file.toPath() ) ) );
   }

   @Test
   void sampleSauceTestPrintsTheGuineaPigTitle() throws Exception
   {
      StubsRun run = StubsRun.run( "SampleSauceTest", Map.of() );
      assertEquals( 0, run.status );
      assertTrue( run.output.contains( "title of page is: I am a page title - Sauce Labs" ), run.output );
   }

   @Test
   void sampleSauceTest2RunsItsPrerunFromItsUrl() throws Exception
   {
      StubsRun run = StubsRun.run( "SampleSauceTest2", Map.of() );
      assertEquals( 0, run.status );
      assertTrue( run.output.contains( "title of page is: File Upload - Guinea Pig" ), run.output );
      assertTrue( run.log().contains( "sauce hub: prerun addExtension.exe ran (exit 0): addExtension.exe stand-in ran" ) );
   }

   @Test
   void enableChromeExtensionUploadsAndRunsItsPrerunBeforeTheBrowser() throws Exception
   {
      StubsRun run = StubsRun.run( "EnableChomeExtension", Map.of() );
      assertEquals( 0, run.status );
      // On a non-Windows file system the backslashes and colon are ordinary characters, so this is
      // one file name, used both under run.dir and under the user's storage folder.
      String name = "C:\\PricingApp-Automation\\autoITScripts\\EnableExtensionSuperCopy.exe";
      File stored = new File( run.dir, "sauce-storage/demo-user/" + name );
      assertArrayEquals( Files.readAllBytes( new File( run.dir, name ).toPath() ), Files.readAllBytes( stored.toPath() ) );
      String log = run.log();
      // indexOf gives -1 for a missing line; the pre-run must come after the storage line and
      // before the session, so the file is stored, then run, and only then does the browser start.
      int prerun = log.indexOf( "sauce hub: prerun " + name + " ran (exit 0)" );
      assertTrue( prerun > log.indexOf( "sauce storage: demo-user stored " + name ), log );
      assertTrue( prerun < log.indexOf( "session created" ) );
      assertTrue( run.output.contains( "title of page is: Vendor - Home" ) );
   }

   @Test
   void uploadFileUsingRestUploadsEveryFileAndAppendsToTheStatusLog() throws Exception
   {
      File dir = new File( "target/stub-runs/UploadFileUsingRest" ).getAbsoluteFile();
      // Deletes the old run folder deepest path first, since a folder must be empty to delete, so
      // status.log starts empty and the counts cover only this test's runs.
      if ( dir.exists() ) Files.walk( dir.toPath() ).sorted( java.util.Comparator.reverseOrder() ).map( java.nio.file.Path::toFile ).forEach( File::delete );
      File scripts = new File( dir, "src/AutoITScripts" );
      scripts.mkdirs();
      Files.writeString( new File( scripts, "enable.au3" ).toPath(), "Send(\"{ENTER}\")\n" );
      // A small binary file, so the byte comparison covers more than text.
      Files.write( new File( scripts, "helper.exe" ).toPath(), new byte[] { 'M', 'Z', 1, 2, 3 } );

      StubsRun run = StubsRun.run( "UploadFileUsingRest", Map.of() );
      assertEquals( 0, run.status );
      for ( String name : new String[] { "enable.au3", "helper.exe" } )
      {
         File stored = new File( dir, "sauce-storage/sso-demo-uploader/" + name );
         assertArrayEquals( Files.readAllBytes( new File( scripts, name ).toPath() ), Files.readAllBytes( stored.toPath() ) );
         assertTrue( run.log().contains( "stored " + name + " (" + stored.length() + " bytes, md5 " + md5( stored ) + ")" ), run.log() );
      }
      File status = new File( dir, "src/logs/status.log" );
      // Splitting on a phrase and subtracting one counts its occurrences: one run leaves one
      // completed line and two started lines.
      assertEquals( 1, Files.readString( status.toPath() ).split( "Uploading Completed at" ).length - 1 );
      assertEquals( 2, Files.readString( status.toPath() ).split( "Uploading started at" ).length - 1 );

      // A second run appends to status.log rather than replacing it, so the completed count rises
      // to 2.
      assertEquals( 0, StubsRun.run( "UploadFileUsingRest", Map.of() ).status );
      assertEquals( 2, Files.readString( status.toPath() ).split( "Uploading Completed at" ).length - 1, "a second block" );
   }
}
