/*
 * Starts an HttpServer on a free local port whose paths each play one case: a plain page, a 302, a
 * meta refresh, a JavaScript redirect, an echo, a header, a self-refreshing page and a failing
 * POST. The tests drive HttpConnector against it and check bodies, status codes and the current
 * URL. The server is shared by all tests and stopped after them. As the expected strings show,
 * bodies come back with a trailing newline the server never sent.
 */
package teltelor.http;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Requests against a local server, redirects of every kind, pacing and the URL helpers. */
class HttpConnectorTest
{
   /**
    * base is set once the port is known; the /moved handler reads it to build an absolute
    * Location.
    */
   static HttpServer server;
   static String base;
   /**
    * Counts POSTs to /fail over the whole class, so the single-POST check relies on no other test
    * posting there.
    */
   static final java.util.concurrent.atomic.AtomicInteger posts = new java.util.concurrent.atomic.AtomicInteger();

   static void reply( HttpExchange ex, int status, String body ) throws java.io.IOException
   {
      byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
      // For HEAD a length of -1 tells the server no body follows, and none is written.
      ex.sendResponseHeaders( status, ex.getRequestMethod().equals( "HEAD" ) ? -1 : bytes.length );
      if ( !ex.getRequestMethod().equals( "HEAD" ) ) ex.getResponseBody().write( bytes );
      ex.close();
   }

   @BeforeAll
   static void start() throws Exception
   {
      // Port 0 lets the system pick a free port, read back when base is built.
      server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
      server.createContext( "/", ex -> {
         String path = ex.getRequestURI().getPath();
         // The request body is read for every path so /echo can return it.
         String body = new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
         switch ( path )
         {
            case "/page": reply( ex, 200, "<html>landed " + ex.getRequestMethod() + "</html>" ); break;
            case "/moved": ex.getResponseHeaders().add( "Location", base + "/page" ); reply( ex, 302, "" ); break;
            // A zero-delay refresh to a relative URL, which the connector resolves against the
            // current page.
            case "/meta": reply( ex, 200, "<html><meta http-equiv=\"refresh\" content=\"0; url=/page\"></html>" ); break;
            case "/js": reply( ex, 200, "<script>window.location.replace('/page')</script>" ); break;
            case "/echo": reply( ex, 200, ex.getRequestMethod() + ":" + body ); break;
            case "/head": ex.getResponseHeaders().add( "X-Test", "yes" ); reply( ex, 200, "" ); break;
            // Refreshes to itself, so following every refresh would never end.
            case "/loop": reply( ex, 200, "<html><meta http-equiv=\"refresh\" content=\"5; url=/loop\">again</html>" ); break;
            case "/fail": if ( ex.getRequestMethod().equals( "POST" ) ) posts.incrementAndGet(); reply( ex, 500, "error" ); break;
            default: reply( ex, 404, "missing" );
         }
      } );
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @AfterAll
   static void stop()
   {
      server.stop( 0 );
   }

   static HttpConnector connector()
   {
      HttpConnector http = new HttpConnector();
      // A hit rate of 0 keeps requests from being delayed; requestsArePaced shows that a positive
      // rate makes them wait.
      http.setHitRate( 0 );
      return http;
   }

   @Test
   void getFollowsEveryRedirect()
   {
      HttpConnector http = connector();
      assertEquals( "<html>landed GET</html>\n", http.sendGetRequest( base + "/page" ) );
      assertEquals( 200, http.getStatusCode() );
      assertEquals( "<html>landed GET</html>\n", http.sendGetRequest( base + "/moved" ) );
      assertEquals( "<html>landed GET</html>\n", http.sendGetRequest( base + "/meta" ) );
      // After a meta refresh the current URL is the page landed on, not the one asked for.
      assertEquals( base + "/page", http.getCurrentUrl() );
      assertTrue( http.sendGetRequest( base + "/js" ).contains( "window.location.replace" ), "JS redirects are off by default" );
      http.followJSLocationRedirects( true );
      assertEquals( "<html>landed GET</html>\n", http.sendGetRequest( base + "/js" ) );
      // A 404 still returns its body, with the code in getStatusCode.
      assertEquals( "missing\n", http.sendGetRequest( base + "/nothing" ) );
      assertEquals( 404, http.getStatusCode() );
   }

   @Test
   void postMultipartAndHead() throws Exception
   {
      HttpConnector http = connector();
      NameValuePair[] pairs = { new NameValuePair( "a", "1" ), new NameValuePair( "b", "x y" ) };
      // Form encoding turns the space into +.
      assertEquals( "POST:a=1&b=x+y\n", http.sendPostRequest( base + "/echo", pairs ) );
      // After a 302 the connector fetches the target with GET, as the landed page shows.
      assertEquals( "<html>landed GET</html>\n", http.sendPostRequest( base + "/moved", pairs ), "a redirect is followed with GET" );
      String multipart = http.sendMultipartPostRequest( base + "/echo", pairs );
      assertTrue( multipart.contains( "name=\"a\"" ) && multipart.contains( "x y" ), multipart );
      String head = http.sendHeadRequest( base + "/head" );
      // Header names may come back in either case; the HEAD result holds name=value lines.
      assertTrue( head.contains( "X-test=yes\n" ) || head.contains( "X-Test=yes\n" ), head );

      ModifiedPostMethod post = new ModifiedPostMethod( base + "/moved" );
      post.setFollowRedirects( false );
      // Even with following switched off, the asserts expect this method to end on /page as a POST
      // with 200, so ModifiedPostMethod resends the POST to the Location itself.
      assertEquals( 200, new HttpClient().executeMethod( post ) );
      assertEquals( "<html>landed POST</html>", post.getResponseBodyAsString() );
   }

   @Test
   void cyclesErrorsAndFailedRequestsEnd()
   {
      HttpConnector http = connector();
      // /loop is followed only a bounded number of times, and the last page is returned.
      assertTrue( http.sendGetRequest( base + "/loop" ).contains( "again" ), "a page that refreshes itself is not followed forever" );
      http.sendPostRequest( base + "/fail", new NameValuePair[] { new NameValuePair( "a", "1" ) } );
      assertEquals( 500, http.getStatusCode() );
      assertEquals( 1, posts.get(), "a POST answered with an error is not sent again" );
      // Nothing is expected to listen on port 1 of the loopback, so the request fails and returns
      // null.
      assertNull( http.sendGetRequest( "http://127.0.0.1:1/page" ) );
      // The status becomes -1 on failure rather than keeping the earlier 500.
      assertEquals( -1, http.getStatusCode(), "a failed request reports no earlier status" );
      http.sendHeadRequest( base + "/head" );
      assertNull( http.sendHeadRequest( "http://127.0.0.1:1/head" ), "a failed HEAD gives no earlier headers" );
   }

   @Test
   void requestsArePaced()
   {
      HttpConnector http = new HttpConnector();
      http.setHitRate( 400 );
      long start = System.currentTimeMillis();
      http.sendGetRequest( base + "/page" );
      http.sendGetRequest( base + "/page" );
      // With a rate of 400 the second request waits, so the two together take at least 400 ms.
      assertTrue( System.currentTimeMillis() - start >= 400 );
   }

   @Test
   void urlHelpers()
   {
      // getAbsoluteUrl cases in turn: relative against the base's folder, leading slash against
      // the host, .. up one folder, absolute kept, empty gives the base, and a host with no path
      // takes the root.
      assertEquals( "http://h.com/a/c.html", HttpConnector.getAbsoluteUrl( "http://h.com/a/b.html", "c.html" ) );
      assertEquals( "http://h.com/c.html", HttpConnector.getAbsoluteUrl( "http://h.com/a/b.html", "/c.html" ) );
      assertEquals( "http://h.com/a/d.html", HttpConnector.getAbsoluteUrl( "http://h.com/a/b/c.html", "../d.html" ) );
      assertEquals( "https://x.org/", HttpConnector.getAbsoluteUrl( "http://h.com/a", "https://x.org/" ) );
      assertEquals( "http://h.com/a", HttpConnector.getAbsoluteUrl( "http://h.com/a", "" ) );
      assertEquals( "http://h.com/c.html", HttpConnector.getAbsoluteUrl( "http://h.com", "c.html" ) );

      HttpConnector http = connector();
      // Attribute names match case-insensitively, single quotes and unquoted values ending at a
      // space are read, and an empty or missing value gives null.
      assertEquals( "5; url=a.html", http.parseAttribute( "meta CONTENT='5; url=a.html'", "content" ) );
      assertEquals( "x.html", http.parseAttribute( "a href=x.html title", "href" ) );
      assertNull( http.parseAttribute( "a href=''", "href" ) );
      assertNull( http.parseAttribute( "a title=x", "href" ) );
      // Named &amp; and &lt; and decimal &#65; are decoded to &, < and A, while the unknown &foo;
      // and a lone & are kept.
      assertEquals( "a&b<A&foo; & c", http.unescape( "a&amp;b&lt;&#65;&foo; & c" ) );
      assertEquals( "&#x41;&#b;&;", http.unescape( "&#x41;&#b;&;" ), "entities that are not decimal are kept" );
      // Space, | and brackets are percent-encoded, and &amp; turns back into a plain &.
      assertEquals( "http://h/a%20b%7C%5Bc%5D?x=1&y=2", http.refineUrl( "http://h/a b|[c]?x=1&amp;y=2" ) );
   }
}
