import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Runs `stubs/run <ClassName>` as a user does, in a run folder of the test's own. */
class StubsRun
{
   final int status;
   final String output;
   final File dir;

   StubsRun( int status, String output, File dir )
   {
      this.status = status;
      this.output = output;
      this.dir = dir;
   }

   static StubsRun run( String program, Map<String, String> settings ) throws Exception
   {
      File dir = new File( "target/stub-runs/" + program ).getAbsoluteFile();
      ProcessBuilder builder = new ProcessBuilder( "stubs/run", program ).redirectErrorStream( true );
      builder.environment().put( "RUN_DIR", dir.getPath() );
      builder.environment().putAll( settings );
      Process process = builder.start();
      String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
      StubsRun run = new StubsRun( process.waitFor(), output, dir );
      System.out.println( output );
      return run;
   }

   /** The part of the output that stubs/run prints from the stand-in server's log. */
   String log()
   {
      return output.substring( output.indexOf( "---- stand-in server log" ) );
   }
}
