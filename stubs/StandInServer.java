/*
 * STAND-IN, not part of the product. The web sites, the pricing portal and Sauce Labs that the
 * browser programs reach cannot be had on this machine; this one server on 127.0.0.1 port 80
 * (http) and 443 (https, the run's self-signed certificate) takes their place. stubs/run starts it.
 *
 * - pages from the sites folder (stubs/sites/<host>/...), chosen by the Host header;
 * - GET /__log?msg=... on any host: the page writes one line to the server log;
 * - portal.pricing.example: the pricing portal stand-in (PortalStandIn.java);
 * - saucelabs.com, ondemand.saucelabs.com: the Sauce Labs stand-in (SauceStandIn.java).
 *
 * Settings (system properties): standin.run (run folder: log, storage), standin.sites (sites
 * folder), standin.portal (portal data file), standin.keystore (PKCS12, password "standin").
 * The request line is read raw, so names with backslashes reach the handlers as sent.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer
{
   static File runDir;
   static File sitesDir;
   static PortalStandIn portal;
   static SauceStandIn sauce;

   public static void main( String[] args ) throws Exception
   {
      runDir = new File( System.getProperty( "standin.run" ) );
      sitesDir = new File( System.getProperty( "standin.sites" ) );
      portal = new PortalStandIn( new File( System.getProperty( "standin.portal" ) ) );
      sauce = new SauceStandIn( new File( runDir, "sauce-storage" ) );

      InetAddress loopback = InetAddress.getByName( "127.0.0.1" );
      listen( new ServerSocket( 80, 50, loopback ), false );
      char[] password = "standin".toCharArray();
      KeyStore keys = KeyStore.getInstance( "PKCS12" );
      try ( InputStream in = new FileInputStream( System.getProperty( "standin.keystore" ) ) )
      {
         keys.load( in, password );
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      kmf.init( keys, password );
      SSLContext tls = SSLContext.getInstance( "TLS" );
      tls.init( kmf.getKeyManagers(), null, null );
      listen( tls.getServerSocketFactory().createServerSocket( 443, 50, loopback ), true );
      log( "stand-in server listening on 127.0.0.1:80 and :443" );
   }

   static void listen( ServerSocket server, boolean secure )
   {
      new Thread( () -> {
         while ( true )
         {
            try
            {
               Socket socket = server.accept();
               new Thread( () -> serve( socket, secure ) ).start();
            }
            catch ( IOException e )
            {
               log( "accept failed: " + e );
            }
         }
      } ).start();
   }

   static void serve( Socket socket, boolean secure )
   {
      try ( socket )
      {
         Request request = Request.read( socket.getInputStream() );
         if ( request == null )
         {
            return;
         }
         Response response;
         try
         {
            response = route( request );
         }
         catch ( Exception e )
         {
            log( "error on " + request.method + " " + request.host() + request.target + ": " + e );
            response = Response.text( 500, "stand-in error: " + e );
         }
         response.write( socket.getOutputStream() );
      }
      catch ( IOException e )
      {
         // the client went away
      }
   }

   static Response route( Request request ) throws Exception
   {
      String host = request.host();
      if ( request.path().equals( "/__log" ) )
      {
         log( host + ": " + request.query( "msg" ) );
         return Response.text( 200, "logged" );
      }
      if ( host.equals( "portal.pricing.example" ) )
      {
         return portal.handle( request );
      }
      if ( host.equals( "saucelabs.com" ) || host.equals( "ondemand.saucelabs.com" ) )
      {
         return sauce.handle( request );
      }
      return site( request );
   }

   /** A file of the sites folder; a folder gives its index.html. */
   static Response site( Request request ) throws IOException
   {
      File root = new File( sitesDir, request.host() ).getCanonicalFile();
      File file = new File( root, request.path() ).getCanonicalFile();
      if ( file.isDirectory() )
      {
         file = new File( file, "index.html" );
      }
      if ( !file.getPath().startsWith( root.getPath() ) || !file.isFile() )
      {
         if ( root.isDirectory() ) log( request.method + " " + request.host() + request.path() + " 404" );
         return Response.text( 404, "not found" );
      }
      log( request.method + " " + request.host() + request.path() + " 200" );
      return new Response( 200, contentType( file.getName() ), Files.readAllBytes( file.toPath() ) );
   }

   static String contentType( String name )
   {
      if ( name.endsWith( ".html" ) ) return "text/html; charset=utf-8";
      if ( name.endsWith( ".js" ) ) return "text/javascript; charset=utf-8";
      if ( name.endsWith( ".css" ) ) return "text/css; charset=utf-8";
      if ( name.endsWith( ".json" ) ) return "application/json; charset=utf-8";
      return "application/octet-stream";
   }

   static synchronized void log( String line )
   {
      File logFile = new File( System.getProperty( "standin.run" ), "server.log" );
      try ( FileWriter out = new FileWriter( logFile, true ) )
      {
         out.write( LocalTime.now().format( DateTimeFormatter.ofPattern( "HH:mm:ss" ) ) + " " + line + "\n" );
      }
      catch ( IOException e )
      {
         System.err.println( line );
      }
   }

   /** One HTTP/1.1 request, read from the socket as sent. */
   static class Request
   {
      String method;
      String target;
      final Map<String, String> headers = new LinkedHashMap<>();
      byte[] body = new byte[0];

      static Request read( InputStream in ) throws IOException
      {
         String line = readLine( in );
         if ( line == null || line.isEmpty() )
         {
            return null;
         }
         Request request = new Request();
         String[] parts = line.split( " " );
         request.method = parts[0];
         request.target = parts[1];
         while ( !( line = readLine( in ) ).isEmpty() )
         {
            int colon = line.indexOf( ':' );
            request.headers.put( line.substring( 0, colon ).trim().toLowerCase(), line.substring( colon + 1 ).trim() );
         }
         if ( "chunked".equalsIgnoreCase( request.headers.get( "transfer-encoding" ) ) )
         {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            while ( ( size = Integer.parseInt( readLine( in ).split( ";" )[0].trim(), 16 ) ) > 0 )
            {
               body.write( in.readNBytes( size ) );
               readLine( in );
            }
            readLine( in );
            request.body = body.toByteArray();
         }
         else if ( request.headers.containsKey( "content-length" ) )
         {
            request.body = in.readNBytes( Integer.parseInt( request.headers.get( "content-length" ) ) );
         }
         return request;
      }

      static String readLine( InputStream in ) throws IOException
      {
         StringBuilder line = new StringBuilder();
         int c;
         while ( ( c = in.read() ) != -1 && c != '\n' )
         {
            if ( c != '\r' ) line.append( ( char ) c );
         }
         return c == -1 && line.length() == 0 ? null : line.toString();
      }

      String host()
      {
         String host = headers.getOrDefault( "host", "" );
         return host.replaceFirst( ":\\d+$", "" ).toLowerCase();
      }

      String path()
      {
         int q = target.indexOf( '?' );
         return q < 0 ? target : target.substring( 0, q );
      }

      String query( String name )
      {
         int q = target.indexOf( '?' );
         return q < 0 ? null : form( target.substring( q + 1 ) ).get( name );
      }

      String text()
      {
         return new String( body, StandardCharsets.UTF_8 );
      }

      String cookie( String name )
      {
         for ( String pair : headers.getOrDefault( "cookie", "" ).split( ";" ) )
         {
            String[] kv = pair.trim().split( "=", 2 );
            if ( kv.length == 2 && kv[0].equals( name ) ) return kv[1];
         }
         return null;
      }

      static Map<String, String> form( String encoded )
      {
         Map<String, String> values = new LinkedHashMap<>();
         for ( String pair : encoded.split( "&" ) )
         {
            String[] kv = pair.split( "=", 2 );
            if ( !kv[0].isEmpty() )
            {
               values.put( URLDecoder.decode( kv[0], StandardCharsets.UTF_8 ),
                     kv.length > 1 ? URLDecoder.decode( kv[1], StandardCharsets.UTF_8 ) : "" );
            }
         }
         return values;
      }
   }

   /** The answer; every connection is closed after it. */
   static class Response
   {
      final int status;
      final Map<String, String> headers = new LinkedHashMap<>();
      final byte[] body;

      Response( int status, String contentType, byte[] body )
      {
         this.status = status;
         this.body = body;
         headers.put( "Content-Type", contentType );
      }

      static Response text( int status, String text )
      {
         return new Response( status, "text/plain; charset=utf-8", text.getBytes( StandardCharsets.UTF_8 ) );
      }

      static Response json( int status, Object json )
      {
         return new Response( status, "application/json; charset=utf-8", json.toString().getBytes( StandardCharsets.UTF_8 ) );
      }

      static Response redirect( String location )
      {
         Response response = text( 302, "" );
         response.headers.put( "Location", location );
         return response;
      }

      void write( OutputStream out ) throws IOException
      {
         // The reason phrase is only "OK" below 400 and "Error" from 400 up, so a 302 or 404
         // carries a phrase unlike the standard "Found" or "Not Found"; clients that read the
         // status number are unaffected.
         StringBuilder head = new StringBuilder( "HTTP/1.1 " + status + " " + ( status < 400 ? "OK" : "Error" ) + "\r\n" );
         headers.forEach( ( k, v ) -> head.append( k ).append( ": " ).append( v ).append( "\r\n" ) );
         // Every answer closes the connection after one request, unlike the HTTP/1.1 default of
         // keeping it open for further requests, so each page resource costs a new connection (and
         // a new TLS handshake on 443).
         head.append( "Content-Length: " ).append( body.length ).append( "\r\nConnection: close\r\n\r\n" );
         out.write( head.toString().getBytes( StandardCharsets.ISO_8859_1 ) );
         out.write( body );
         out.flush();
      }
   }
}
