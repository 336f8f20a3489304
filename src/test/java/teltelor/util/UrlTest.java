package teltelor.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** URL normalising, validation, authority/path and the access method. */
class UrlTest
{
   @Test
   void parsesAndValidates()
   {
      Url url = new Url( "www.example.com/shop/item" );
      assertEquals( "http://www.example.com/shop/item", url.getUri() );
      assertTrue( url.getIsValid() );
      assertEquals( "www.example.com", url.getAuthority() );
      assertEquals( "/shop/item", url.getPath() );
      assertEquals( Url.METHOD_GET, url.getMethod() );

      assertTrue( new Url( "https://example.com" ).getIsValid() );
      assertTrue( new Url( "http://example.com/a/b/" ).getIsValid() );
      // A space in the host or a non-ASCII character in the path makes the URL invalid.
      assertFalse( new Url( "http://exa mple.com" ).getIsValid() );
      assertFalse( new Url( "http://example.com/caf\u00e9" ).getIsValid() );
      // An unsupported scheme gives an invalid URL with a null method.
      Url bad = new Url( "gopher://example.com/x" );
      assertFalse( bad.getIsValid() );
      assertNull( bad.getMethod() );
      assertNull( new Url( null ).getUri() );
      // getFixedUrl leaves a URL that already carries another scheme unchanged.
      assertEquals( "ftp://x", Url.getFixedUrl( "ftp://x" ) );
      Url carrying = new Url( "example.com/go?to=http://other.org/" );
      assertEquals( "http://example.com/go?to=http://other.org/", carrying.getUri() );
      assertTrue( carrying.getIsValid() );
   }

   @Test
   void accessMethod()
   {
      assertEquals( Url.METHOD_GET, new Url( "http://example.com/search/shoes" ).getMethod() );
      assertEquals( Url.METHOD_POST, new Url( "http://example.com/search?q=shoes" ).getMethod() );
      assertEquals( Url.METHOD_POST, new Url( "http://example.com/search/blah,101,today" ).getMethod() );
      assertEquals( Url.METHOD_POST, new Url( "http://example.com/search/101" ).getMethod() );
      // The all-digit segments 2 and 2009 give POST here, while brand-71-nike and 2009-news below
      // mix letters in and stay GET.
      assertEquals( Url.METHOD_POST, new Url( "http://example.com/brand-offers/2/2009/list" ).getMethod() );
      assertEquals( Url.METHOD_GET, new Url( "http://example.com/brand-71-nike/list" ).getMethod() );
      assertEquals( Url.METHOD_GET, new Url( "http://example.com/2009-news/list" ).getMethod() );
   }
}
