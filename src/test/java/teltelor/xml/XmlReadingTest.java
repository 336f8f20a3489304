/*
 * Each test writes its input into a JUnit temporary folder and checks the behaviour through
 * assertions. The SAX test runs one handler class through a file path, a file URL and a byte
 * stream, and expects the same ordered items each time. The failure test redirects System.out into
 * a buffer, so it can check that bad input produces printed warnings or errors instead of
 * exceptions. The DOM helpers read a document that RssFeedParser loads, and RssWriter's escaping
 * and element builders are compared with literal strings.
 */
package teltelor.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/** RSS writing details, SAX reading into a handler, DOM node helpers. */
class XmlReadingTest
{
   @TempDir
   Path dir;

   /**
    * Builds one "id:text" string per name element; text is non-null only between a name start tag
    * and its end tag, so character data outside those elements is dropped.
    */
   static class NameHandler extends SaxContentHandler<String>
   {
      final List<String> names = new ArrayList<>();
      StringBuilder text;

      public List<String> getItems() { return names; }

      public void startElement( String uri, String localName, String qName, Attributes attributes )
      {
         // For <name id="1">Ann</name> the builder starts as "1:" and characters then appends
         // "Ann", giving "1:Ann".
         if ( qName.equals( "name" ) ) text = new StringBuilder( attributes.getValue( "id" ) + ":" );
      }

      public void characters( char[] ch, int start, int length )
      {
         if ( text != null ) text.append( ch, start, length );
      }

      public void endElement( String uri, String localName, String qName )
      {
         // Clearing text after each element stops later character data from running into the
         // previous entry.
         if ( qName.equals( "name" ) ) { names.add( text.toString() ); text = null; }
      }
   }

   static final String DOC = "<list><name id=\"1\">Ann</name><name id=\"2\">Bob</name></list>";

   @Test
   void saxReadsFileUrlStreamAndMap() throws Exception
   {
      File file = dir.resolve( "names.xml" ).toFile();
      Files.writeString( file.toPath(), DOC );

      NameHandler handler = new NameHandler();
      SaxXmlReader.readFile( handler, file.getPath() );
      // Items come back in document order, one for each name element.
      assertEquals( List.of( "1:Ann", "2:Bob" ), handler.getItems() );

      handler = new NameHandler();
      SaxXmlReader.read( handler, file.toURI().toString() );
      assertEquals( List.of( "1:Ann", "2:Bob" ), handler.getItems() );

      handler = new NameHandler();
      SaxXmlReader.read( handler, new ByteArrayInputStream( DOC.getBytes( StandardCharsets.UTF_8 ) ) );
      assertEquals( 2, handler.getItems().size() );

      // map is handed a fresh handler, and its result equals the items that handler collected.
      assertEquals( List.of( "1:Ann", "2:Bob" ), SaxXmlReader.map( new NameHandler(), file.toURI().toString() ) );
   }

   @Test
   void saxFailuresAreLoggedNotThrown() throws Exception
   {
      File bad = dir.resolve( "bad.xml" ).toFile();
      // The document breaks off inside a second name element, so parsing fails only after the
      // first complete one.
      Files.writeString( bad.toPath(), "<list><name id=\"1\">Ann</name><name>" );
      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // Autoflush makes every printed line reach the buffer before the log is read below.
      System.setOut( new PrintStream( log, true ) );
      try
      {
         NameHandler handler = new NameHandler();
         SaxXmlReader.readFile( handler, bad.getPath() );
         assertEquals( List.of( "1:Ann" ), handler.getItems(), "what came before the fault is kept" );
         // A missing file and a string that is not a URL must each return normally; the log text
         // is the only sign that they failed.
         SaxXmlReader.readFile( handler, dir.resolve( "none.xml" ).toString() );
         SaxXmlReader.read( handler, "no url" );
      }
      finally
      {
         // Restoring in finally keeps later tests printing to the real console, even if a call or
         // an assertion throws.
         System.setOut( out );
      }
      String text = log.toString();
      assertTrue( text.contains( "WARNING:SaxXmlReader.read(Stream) SAXException" ), text );
      assertTrue( text.contains( "ERROR:SaxXmlReader.readFile(file) FileNotFoundException" ), text );
      assertTrue( text.contains( "ERROR:SaxXmlReader.read(url) MalformedURLException" ), text );
   }

   @Test
   void domNodeHelpers() throws Exception
   {
      File file = dir.resolve( "pairs.xml" ).toFile();
      // Root's children are a, b, c, a, with no whitespace text between them, so item(2) is c and
      // the first child is the first a.
      Files.writeString( file.toPath(), "<root kind=\"k\"><a> one </a><b><![CDATA[two]]></b><c><d>x</d><e/></c><a>three</a></root>" );
      RssFeedParser parser = new RssFeedParser();
      parser.setFilename( file.getPath() );
      parser.parse();
      Node root = parser.getDocument().getDocumentElement();

      // Each text-only child becomes a name-value pair. The second a replaces "one", CDATA counts
      // as text, and c is left out because it holds elements.
      Hashtable<String, String> pairs = XmlParserUtil.parseNameValues( root );
      assertEquals( "three", pairs.get( "a" ), "a later value overwrites" );
      assertEquals( "two", pairs.get( "b" ) );
      assertFalse( pairs.containsKey( "c" ) );
      // The first child of the first a is its text node " one ", which has no children, so the
      // result is null.
      assertNull( XmlParserUtil.parseNameValues( root.getFirstChild().getFirstChild() ) );

      assertEquals( "k", parser.getAttribute( root, "kind" ).getNodeValue() );
      assertNull( parser.getAttribute( root, "other" ) );
      // The surrounding spaces of " one " are trimmed.
      assertEquals( "one", parser.getNodeValue( root.getFirstChild() ) );
      // item(2) is c, whose content is elements, so no value is returned.
      assertNull( parser.getNodeValue( root.getChildNodes().item( 2 ) ) );
      // getNode follows the slash path one child name at a time; a missing step such as f gives
      // null.
      assertEquals( "x", parser.getNodeValue( parser.getNode( root, "c/d" ) ) );
      assertNull( parser.getNode( root, "c/f" ) );
   }

   @Test
   void writerEncodesTextAndWritesOptionalElements()
   {
      RssWriter writer = new RssWriter();
      // The five special characters are escaped, while the existing character reference &#169;
      // passes through without gaining a second &amp;.
      assertEquals( "a&lt;b &amp; &quot;c&quot; &#39;d&#39; &#169;", writer.encodeToXml( "a<b & \"c\" 'd' &#169;" ) );
      assertEquals( "", writer.encodeToXml( null ) );
      assertEquals( "<guid isPermaLink=\"false\">x</guid>", writer.buildGUIDElement( "x", false, false ) );
      // An empty value produces no element at all, with either form of the third argument.
      assertEquals( "", writer.buildElement( "tag", "", true ) );
      assertEquals( "", writer.buildElement( "tag", "", "v" ) );
      assertTrue( writer.buildElement( "tag", "a&b", false ).contains( "a&amp;b" ) );
      // Unlike empty text, a zero number still produces an element.
      assertTrue( writer.buildElement( "count", 0L, false ).contains( "0" ) );
   }
}
