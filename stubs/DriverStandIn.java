/*
 * STAND-IN, not part of the product: the browser driver files that the programs name
 * (chromedriver.exe, geckodriver.exe at their Windows paths) are this program on this machine.
 * Selenium starts it as "<file> --port=N [...]"; it starts Debian's real chromedriver on another
 * port and forwards every WebDriver request to it. A new-session request becomes Chrome
 * capabilities (Chromedriver.newSession): the script's chromeOptions plus what this machine needs.
 * Firefox sessions are thus rendered by Chromium. Settings: standin.run (run folder, its
 * server.log), standin.chromedriver (default /usr/bin/chromedriver).
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverStandIn
{
   public static void main( String[] args ) throws Exception
   {
      int port = 0;
      for ( String arg : args )
      {
         if ( arg.startsWith( "--port=" ) ) port = Integer.parseInt( arg.substring( "--port=".length() ) );
      }
      Chromedriver chromedriver = Chromedriver.start();
      Runtime.getRuntime().addShutdownHook( new Thread( chromedriver::stop ) );
      StandInServer.log( "driver stand-in on port " + port + " (" + String.join( " ", args ) + ")" );
      try ( ServerSocket server = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) ) )
      {
         while ( true )
         {
            Socket socket = server.accept();
            new Thread( () -> {
               try ( socket )
               {
                  StandInServer.Request request = StandInServer.Request.read( socket.getInputStream() );
                  if ( request == null ) return;
                  if ( request.method.equals( "POST" ) && request.path().equals( "/session" ) )
                  {
                     chromedriver.newSession( request.text() ).write( socket.getOutputStream() );
                  }
                  else
                  {
                     chromedriver.forward( request.method, request.target, request.body ).write( socket.getOutputStream() );
                     // a driver asked to shut down ends its process, as the real one does
                     if ( request.path().equals( "/shutdown" ) ) System.exit( 0 );
                  }
               }
               catch ( Exception e )
               {
                  StandInServer.log( "driver stand-in: " + e );
               }
            } ).start();
         }
      }
   }

   /** Debian's chromedriver on a port of its own, and the capability rule for its sessions. */
   static class Chromedriver
   {
      static final HttpClient HTTP = HttpClient.newBuilder().version( HttpClient.Version.HTTP_1_1 ).build();

      final Process process;
      final int port;

      Chromedriver( Process process, int port )
      {
         this.process = process;
         this.port = port;
      }

      static Chromedriver start() throws Exception
      {
         int port;
         try ( ServerSocket free = new ServerSocket( 0 ) )
         {
            port = free.getLocalPort();
         }
         File out = new File( System.getProperty( "standin.run" ), "chromedriver.out" );
         Process process = new ProcessBuilder( System.getProperty( "standin.chromedriver", "/usr/bin/chromedriver" ), "--port=" + port )
               .redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.appendTo( out ) ).start();
         Chromedriver chromedriver = new Chromedriver( process, port );
         for ( int i = 0; i < 100; i++ )
         {
            try
            {
               if ( chromedriver.forward( "GET", "/status", new byte[0] ).status == 200 ) return chromedriver;
            }
            catch ( IOException e )
            {
               Thread.sleep( 200 );
            }
         }
         throw new IOException( "chromedriver did not start" );
      }

      void stop()
      {
         process.descendants().forEach( ProcessHandle::destroy );
         process.destroy();
      }

      StandInServer.Response forward( String method, String target, byte[] body ) throws IOException, InterruptedException
      {
         HttpRequest request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + target ) )
               .timeout( Duration.ofMinutes( 5 ) ).header( "Content-Type", "application/json; charset=utf-8" )
               .method( method, body.length == 0 && !method.equals( "POST" ) ? HttpRequest.BodyPublishers.noBody()
                     : HttpRequest.BodyPublishers.ofByteArray( body ) ).build();
         HttpResponse<byte[]> response = HTTP.send( request, HttpResponse.BodyHandlers.ofByteArray() );
         return new StandInServer.Response( response.statusCode(),
               response.headers().firstValue( "Content-Type" ).orElse( "application/json; charset=utf-8" ), response.body() );
      }

      /** Starts a session with the Chrome capabilities made from the request; logs what it sent. */
      StandInServer.Response newSession( String requestBody ) throws IOException, InterruptedException
      {
         JSONObject options = chromeOptions( new JSONObject( requestBody ) );
         JSONArray args = options.optJSONArray( "args" );
         StandInServer.log( "new session requested: args " + ( args == null ? "[]" : args ) + ", extensions "
               + options.optJSONArray( "extensions", new JSONArray() ).length() );
         if ( args == null ) options.put( "args", args = new JSONArray() );
         args.put( "--no-sandbox" ).put( "--host-resolver-rules=MAP * 127.0.0.1, EXCLUDE localhost" )
               .put( "--ignore-certificate-errors" ).put( "--disable-background-networking" );
         if ( System.getenv( "DISPLAY" ) == null ) args.put( "--headless=new" );
         JSONObject capabilities = new JSONObject().put( "browserName", "chrome" ).put( "goog:chromeOptions", options );
         String body = new JSONObject().put( "capabilities", new JSONObject().put( "alwaysMatch", capabilities ) ).toString();
         StandInServer.Response response = forward( "POST", "/session", body.getBytes( "UTF-8" ) );
         StandInServer.log( response.status == 200 ? "session created: " + sessionId( response )
               : "session not created: " + new String( response.body, "UTF-8" ) );
         return response;
      }

      static String sessionId( StandInServer.Response response ) throws IOException
      {
         return new JSONObject( new String( response.body, "UTF-8" ) ).getJSONObject( "value" ).getString( "sessionId" );
      }

      /**
       * The script's Chrome options, from the W3C or the legacy (Selenium 3 desiredCapabilities)
       * form, under goog:chromeOptions or chromeOptions; a ChromeOptions object given as a
       * capability value carries them one level deeper.
       */
      static JSONObject chromeOptions( JSONObject request )
      {
         JSONArray sets = new JSONArray().put( request.optJSONObject( "desiredCapabilities", new JSONObject() ) );
         JSONObject w3c = request.optJSONObject( "capabilities", new JSONObject() );
         sets.put( w3c.optJSONObject( "alwaysMatch", new JSONObject() ) );
         w3c.optJSONArray( "firstMatch", new JSONArray() ).forEach( sets::put );
         for ( Object set : sets )
         {
            for ( String key : new String[] { "goog:chromeOptions", "chromeOptions" } )
            {
               JSONObject options = ( ( JSONObject ) set ).optJSONObject( key );
               if ( options != null && options.has( "goog:chromeOptions" ) ) options = options.getJSONObject( "goog:chromeOptions" );
               if ( options != null && !options.isEmpty() ) return options;
            }
         }
         return new JSONObject();
      }
   }
}
