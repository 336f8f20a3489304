/*
 * STAND-IN, not part of the product: Sauce Labs (saucelabs.com, ondemand.saucelabs.com), which
 * runs browsers on other machines, is not rebuilt; this plain stand-in lets the four Sauce
 * programs run here.
 * - Storage: POST /rest/v1/storage/{user}/{name}?overwrite=... keeps the bytes under the run
 *   folder (sauce-storage/{user}/{name}, the name as sent, backslashes and all) and answers JSON
 *   with the name, size and md5.
 * - Hub: /wd/hub/session... starts a chromedriver per session and forwards to it, with the
 *   capability rule of the driver stand-in (Sauce's own keys are dropped). A prerun
 *   (sauce-storage:NAME from storage, or a URL fetched over HTTP) is run before the browser
 *   starts, and waited for unless background is true; one that cannot be found fails the session.
 *   Any user and key are accepted.
 */
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SauceStandIn
{
   final File storage;
   final Map<String, DriverStandIn.Chromedriver> sessions = new ConcurrentHashMap<>();

   SauceStandIn( File storage )
   {
      this.storage = storage;
   }

   StandInServer.Response handle( StandInServer.Request request ) throws Exception
   {
      String path = request.path();
      if ( path.startsWith( "/rest/v1/storage/" ) && request.method.equals( "POST" ) )
      {
         return store( path.substring( "/rest/v1/storage/".length() ), request.body );
      }
      if ( !path.startsWith( "/wd/hub/" ) )
      {
         return StandInServer.site( request );
      }
      String user = user( request );
      if ( user == null )
      {
         StandInServer.Response challenge = StandInServer.Response.text( 401, "user and access key needed" );
         challenge.headers.put( "WWW-Authenticate", "Basic realm=\"Sauce Labs stand-in\"" );
         return challenge;
      }
      String route = request.target.substring( "/wd/hub".length() );
      if ( route.equals( "/session" ) && request.method.equals( "POST" ) )
      {
         return newSession( user, request.text() );
      }
      String[] parts = route.split( "[/?]" );
      DriverStandIn.Chromedriver chromedriver = parts.length > 2 ? sessions.get( parts[2] ) : null;
      if ( chromedriver == null )
      {
         return error( 404, "invalid session id", "no session at " + route );
      }
      StandInServer.Response response = chromedriver.forward( request.method, route, request.body );
      if ( request.method.equals( "DELETE" ) && parts.length == 3 )
      {
         sessions.remove( parts[2] ).stop();
         StandInServer.log( "sauce hub: session " + parts[2] + " ended" );
      }
      return response;
   }

   StandInServer.Response store( String userAndName, byte[] bytes ) throws Exception
   {
      String[] parts = userAndName.split( "/", 2 );
      String user = decode( parts[0] );
      String name = decode( parts[1] );
      File file = new File( new File( storage, user ), name );
      file.getParentFile().mkdirs();
      Files.write( file.toPath(), bytes );
      String md5 = HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( bytes ) );
      StandInServer.log( "sauce storage: " + user + " stored " + name + " (" + bytes.length + " bytes, md5 " + md5 + ")" );
      return StandInServer.Response.json( 200, new JSONObject().put( "username", user ).put( "filename", name )
            .put( "size", bytes.length ).put( "md5", md5 ).put( "etag", md5 ) );
   }

   StandInServer.Response newSession( String user, String body ) throws Exception
   {
      JSONObject caps = new JSONObject( body ).optJSONObject( "desiredCapabilities", new JSONObject() );
      Object prerun = caps.opt( "prerun" );
      if ( prerun != null )
      {
         JSONObject settings = prerun instanceof JSONObject ? ( JSONObject ) prerun : new JSONObject().put( "executable", prerun );
         String executable = settings.getString( "executable" );
         File file = executable.startsWith( "sauce-storage:" )
               ? new File( new File( storage, user ), executable.substring( "sauce-storage:".length() ) ) : download( executable );
         if ( file == null || !file.isFile() )
         {
            StandInServer.log( "sauce hub: prerun " + executable + " not found: session not created" );
            return error( 500, "session not created", "prerun executable not found: " + executable );
         }
         file.setExecutable( true );
         Process process = new ProcessBuilder( file.getAbsolutePath() ).directory( file.getParentFile() ).redirectErrorStream( true ).start();
         if ( settings.optBoolean( "background", false ) )
         {
            StandInServer.log( "sauce hub: prerun " + file.getName() + " started in the background" );
         }
         else
         {
            String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).trim();
            process.waitFor( 5, TimeUnit.MINUTES );
            StandInServer.log( "sauce hub: prerun " + file.getName() + " ran (exit " + process.exitValue() + "): " + output );
         }
      }
      DriverStandIn.Chromedriver chromedriver = DriverStandIn.Chromedriver.start();
      StandInServer.Response response = chromedriver.newSession( body );
      if ( response.status == 200 )
      {
         sessions.put( DriverStandIn.Chromedriver.sessionId( response ), chromedriver );
      }
      else
      {
         chromedriver.stop();
      }
      return response;
   }

   /** A prerun given by URL, fetched into the run folder; null when it cannot be had. */
   File download( String url ) throws Exception
   {
      HttpResponse<byte[]> response = DriverStandIn.Chromedriver.HTTP.send( HttpRequest.newBuilder( URI.create( url ) ).build(),
            HttpResponse.BodyHandlers.ofByteArray() );
      if ( response.statusCode() != 200 )
      {
         return null;
      }
      String path = URI.create( url ).getPath();
      File file = new File( new File( storage.getParentFile(), "prerun" ), path.substring( path.lastIndexOf( '/' ) + 1 ) );
      file.getParentFile().mkdirs();
      Files.write( file.toPath(), response.body() );
      return file;
   }

   static String user( StandInServer.Request request )
   {
      String auth = request.headers.get( "authorization" );
      if ( auth == null || !auth.startsWith( "Basic " ) ) return null;
      return new String( Base64.getDecoder().decode( auth.substring( 6 ) ), StandardCharsets.UTF_8 ).split( ":" )[0];
   }

   static String decode( String text )
   {
      return URLDecoder.decode( text.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
   }

   static StandInServer.Response error( int status, String error, String message )
   {
      return StandInServer.Response.json( status, new JSONObject().put( "value",
            new JSONObject().put( "error", error ).put( "message", message ).put( "stacktrace", "" ) ) );
   }
}
