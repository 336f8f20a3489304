package teltelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The text utilities, one group per kind of job. */
class StringHelperTest
{
   @Test
   void htmlStripping()
   {
      assertEquals( "Hi there   <i>you</i>",
            StringHelper.stripHtmlTags( "<p>Hi <b>there</b><!-- c --><script>x</script> &amp; <i>you</i></p>" ) );
      assertEquals( "Hi <b>there</b> you", StringHelper.stripHtmlTags( "<p>Hi <b>there</b> <i>you</i></p>", new String[] { "b" } ) );
      assertEquals( "Hi <b>there</b> <i>you</i>", StringHelper.stripHtmlTags( "<p>Hi <b>there</b> <i>you</i></p>", new String[] { "b", "i" } ) );
      assertEquals( " a b ", StringHelper.removeHtmlTags( "<p>a&nbsp;b</p>" ) );
      assertEquals( "xz", StringHelper.removeHtmlElement( "b", "x<b>y</b>z<B>w</B>" ) );
      assertEquals( "ace", StringHelper.removeScriptlets( "a<script type='x'>b</script>c<style media='s'>d</style>e" ) );
      assertEquals( "ac", StringHelper.removeScriptlets( "a<script type='x'>\nvar b;\n</script>c" ) );
      assertTrue( StringHelper.isFormFieldEmpty( "&nbsp;<p></p><br>\n" ) );
      assertFalse( StringHelper.isFormFieldEmpty( "<p>x</p>" ) );
      assertTrue( StringHelper.isInHtmlTag( "key", "<a title='key'>key</a>", 10 ) );
      assertFalse( StringHelper.isInHtmlTag( "key", "<a title='key'>key</a>", 15 ) );
      assertEquals( 15, StringHelper.indexOf( "<a title='key'>key</a>", "key", 0 ) );
      assertEquals( -1, StringHelper.indexOf( "<a title='key'>x</a>", "zzz", 0 ) );
      assertThrows( IllegalArgumentException.class, () -> StringHelper.isInHtmlTag( "key", "a key", 0 ) );
      assertThrows( NullPointerException.class, () -> StringHelper.indexOf( "", "key", 0 ) );
   }

   @Test
   void encodingAndDecoding()
   {
      assertEquals( "a&lt;b &amp; &quot;c&quot; &#39;d&#39;&gt;", StringHelper.encodeSgml( "a<b & \"c\" 'd'>" ) );
      assertEquals( "a<b & \"c\"", StringHelper.decodeSgml( "a&lt;b &amp; &quot;c&quot;" ) );
      assertEquals( "x < y", StringHelper.decodeSgml( StringHelper.encodeSgml( "x < y" ) ) );
      assertEquals( "a&lt;b", StringHelper.decodeSgml( "a&amp;lt;b" ) );
      assertEquals( "x &lt; y & z", StringHelper.decodeSgml( StringHelper.encodeSgml( "x &lt; y & z" ) ) );
      assertEquals( "", StringHelper.encodeSgml( null ) );
      assertEquals( "it\\'s", StringHelper.encodeSql( "it's" ) );
      assertEquals( "it's", StringHelper.decodeSql( "it's" ) );
   }

   @Test
   void trimmingAndFiltering()
   {
      assertEquals( "abc", StringHelper.trimRight( "abc!!!" ) );
      assertEquals( "", StringHelper.trimRight( "!!!" ) );
      assertEquals( "abc", StringHelper.trimRight( "abc--", "-" ) );
      assertEquals( "hello big", StringHelper.trimToSize( "hello big world", 10 ) );
      assertEquals( "ab", StringHelper.trimToSize( " a\nb\r ", 10 ) );
      assertEquals( "", StringHelper.trimToSize( null, 10 ) );
      assertEquals( "aaabbb", StringHelper.removeRepeatingCharacters( "aaaaabbb" ) );
      assertEquals( "a, b, c", StringHelper.filterSpaceAfterComma( "a,   b,c,  " ) );
      assertEquals( "ab", StringHelper.removeSpaces( " a b " ) );
      assertEquals( "ab_c", StringHelper.removeNonNamableChars( "a-b_c!" ) );
      assertEquals( "hllo wrld!", StringHelper.filterText( "h\u00e9llo\u0001 w\u00f6rld!" ) );
      assertEquals( "hello-world", StringHelper.filterText( "  Hello, World! ", StringHelper.SPECIAL_CHAR_SET, true, true ) );
      assertEquals( "", StringHelper.filterText( " ", "x", true, true ) );
      assertEquals( "abc", StringHelper.filterString( "a-b-c", new char[] { '-' } ) );
      assertEquals( "test", StringHelper.removeDomainFromEmail( "test@example.com" ) );
      assertEquals( "bonono", StringHelper.replaceAll( "A", "banana", "o" ) );
      assertEquals( "bonana", StringHelper.replaceFirst( "A", "banana", "o" ) );
   }

   @Test
   void splittingAndJoining()
   {
      assertArrayEquals( new String[] { "one", "two", "three" }, StringHelper.split( "one  two three" ) );
      assertArrayEquals( new String[] { "a", "b,c", "d" }, StringHelper.split( "a,,b\\,c,d", ',', '\\' ) );
      assertArrayEquals( new String[] { "a", "b" }, StringHelper.split( "a;b;", ';' ) );
      assertNull( StringHelper.split( ",,,", ',' ) );
      assertArrayEquals( new String[] { "a", "b=c" }, StringHelper.splitInTwo( "a=b=c", '=' ) );
      assertArrayEquals( new String[] { "a=b", "c" }, StringHelper.splitInTwoFromLast( "a=b=c", '=' ) );
      assertArrayEquals( new String[] { "", "abc" }, StringHelper.splitInTwoFromLast( "abc", '=' ) );
      assertArrayEquals( new String[] { "Hello world", " next part" }, StringHelper.split( "Hello world. next part", 14 ) );
      assertArrayEquals( new String[] { "abcdefghij", "klmnop" }, StringHelper.split( "abcdefghijklmnop", 10 ) );
      assertEquals( "a, b, c", StringHelper.join( List.of( "a", "b", "c" ), ", " ) );
      assertNull( StringHelper.join( List.of(), "," ) );
      assertEquals( "'a','b'", StringHelper.getQuoteFormatedString( "a,b" ) );
      assertEquals( "world big hello", StringHelper.getReverseWordString( "hello big world" ) );
      assertEquals( "c b a", StringHelper.getReverseWordString( "a, b,c" ) );
      assertEquals( "a|[a]|bq", StringHelper.parseString( "x [a] y [b] z", "[", "]", false ) + "|"
            + StringHelper.parseString( "x [a] y [b] z", "[", "]", true ) + "|"
            + StringHelper.parseString( "x [a] y [bq] z", "[", "]", false, "q", false ) );
   }

   @Test
   void titleCase()
   {
      assertEquals( "The Quick Brown Fox 4x4", StringHelper.getTitleCaseString( "the QUICK brown fox 4x4" ) );
      assertEquals( "the Quick Brown of Fox",
            StringHelper.getTitleCaseString( "the quick brown of fox", new Vector<>( List.of( "of", "the" ) ) ) );
      assertEquals( "12 Main Street Suite IV", StringHelper.getFormatedAddress( "12 main STREET suite IV", null ) );
      assertEquals( "Hello", StringHelper.capitalize( "hELLO" ) );
      assertTrue( StringHelper.isCapital( "ABC" ) );
      assertFalse( StringHelper.isCapital( "AbC" ) );
   }

   @Test
   void numbersAndRounding()
   {
      assertTrue( StringHelper.isNumeric( "-12.5" ) );
      assertFalse( StringHelper.isNumeric( "1.2.3" ) );
      assertFalse( StringHelper.isNumeric( "12a" ) );
      assertTrue( StringHelper.isNumber( "12" ) );
      assertFalse( StringHelper.isNumber( "1.2" ) );
      assertTrue( StringHelper.isIntegral( "123" ) );
      assertFalse( StringHelper.isIntegral( "-1" ) );
      assertTrue( StringHelper.containsNumbers( "ab1" ) );
      assertFalse( StringHelper.containsNumbers( "ab" ) );
      assertEquals( "15000000000", StringHelper.doubleToString( 1.5E10 ) );
      assertEquals( "12345678", StringHelper.doubleToString( 1.2345678E7 ) );
      assertEquals( "12.5", StringHelper.doubleToString( 12.5 ) );
      assertEquals( "0.00001", StringHelper.doubleToString( 1.0E-5 ) );
      assertEquals( "-0.00025", StringHelper.doubleToString( -2.5E-4 ) );
      assertEquals( 2.35, StringHelper.round( 2.345 ) );
      assertEquals( 1.235, StringHelper.round( 1.23456, 3 ) );
   }

   @Test
   void addressAndNameChecks() throws Exception
   {
      assertTrue( StringHelper.isValidEmailAddress( "john.doe@example.com" ) );
      assertFalse( StringHelper.isValidEmailAddress( "bad@" ) );
      assertTrue( StringHelper.isValidPhoneFax( "1-123123123" ) );
      assertTrue( StringHelper.isValidPhoneFax( "1-34-12312312" ) );
      assertFalse( StringHelper.isValidPhoneFax( "12-ab" ) );
      assertTrue( StringHelper.isValidPhone( "802-123-1231" ) );
      assertFalse( StringHelper.isValidPhone( "80a" ) );
      assertTrue( StringHelper.isValidUrl( " http://www.example.com/a " ) );
      assertTrue( StringHelper.isValidUrl( "www.example.com" ) );
      assertFalse( StringHelper.isValidUrl( "not a url" ) );
      assertFalse( StringHelper.isValidUrl( null ) );
      assertEquals( "http://www.example.com", StringHelper.fixUrl( "www.example.com" ) );
      assertThrows( Exception.class, () -> StringHelper.fixUrl( "not a url" ) );
      assertTrue( StringHelper.isValidUserName( "bob" ) );
      assertFalse( StringHelper.isValidUserName( "bo'b" ) );
      assertFalse( StringHelper.isValidUserName( " " ) );
      assertEquals( "http://google.com", StringHelper.getFullHost( "http://google.com/a1234" ) );
      assertEquals( "www.google.com", StringHelper.getHostSiteFromUrl( "www.google.com" ) );
      assertNull( StringHelper.getHostSiteFromUrl( "not a url" ) );
      assertEquals( "see <a href='http://a.com/x' target='blank'>http://a.com/x</a> and "
            + "<a href='http://www.b.org' target='blank'>http://www.b.org</a> now",
            StringHelper.replaceURLs( "see http://a.com/x and www.b.org now" ) );
      assertTrue( StringHelper.isAsciiString( "abc" ) );
      assertFalse( StringHelper.isAsciiString( "\u00e4bc" ) );
   }

   @Test
   void listsAndArrays()
   {
      assertArrayEquals( new String[] { "a", "b" }, StringHelper.removeNull( new String[] { "a", null, " ", "b" } ) );
      assertArrayEquals( new Integer[] { 1, 2 }, StringHelper.removeNull( new Integer[] { 1, null, 2 } ) );
      assertArrayEquals( new Object[] { "a", 1 }, StringHelper.removeNull( new Object[] { "a", null, 1 } ) );
      assertNull( StringHelper.removeNull( ( String[] ) null ) );
      List<Integer> one = new ArrayList<>( List.of( 1, 2, 3 ) );
      List<Integer> two = new ArrayList<>( List.of( 3, 4, 1 ) );
      assertEquals( 2, StringHelper.removeMatching( one, two, Comparator.naturalOrder() ).size() );
      assertEquals( List.of( 2 ), one );
      assertEquals( List.of( 4 ), two );
      assertNull( StringHelper.removeMatching( one, new ArrayList<Integer>(), Comparator.naturalOrder() ) );
      assertTrue( StringHelper.equals( List.of( 1, 2 ), List.of( 1, 2 ) ) );
      assertFalse( StringHelper.equals( List.of( 1 ), List.of( 2 ) ) );
      assertTrue( StringHelper.isEmpty( " " ) );
      assertFalse( StringHelper.isEmpty( " ", false ) );
   }
}
