/*
 * Round-trips RSS through RssWriter and RssFeedParser, then checks XSD validation and how failures
 * are reported. Feeds are written into JUnit's temporary directory and parsed back by file name.
 * setFilename must come first, then parseFeed fills the RssFeed that getRssFeed returns. The
 * schema tests locate rss.xsd on the test classpath and pass its directory and file name
 * separately.
 */
package teltelor.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RssTest
{
   @TempDir
   Path dir;

   /**
    * Every field is set, and the link, description and guid are derived from the title, so values
    * parsed back can be checked against the title alone.
    */
   static RssFeedItem item( String title, String company, String location )
   {
      RssFeedItem item = new RssFeedItem();
      item.setTitle( title );
      item.setLink( "http://example.org/" + title );
      item.setDescription( "About " + title );
      item.setPubDate( "Mon, 07 Dec 2026 10:00:00 GMT" );
      item.setCompany( company );
      item.setLocation( location );
      item.setGuid( "g-" + title );
      item.setPermaLink( true );
      return item;
   }

   /**
    * The parser needs this order: set the file name, parse, and only then fetch the feed.
    */
   static RssFeed parse( File file ) throws XmlDataParserException
   {
      RssFeedParser parser = new RssFeedParser();
      parser.setFilename( file.getPath() );
      parser.parseFeed();
      return parser.getRssFeed();
   }

   @Test
   void writtenFeedIsReadBack() throws Exception
   {
      RssFeed feed = new RssFeed();
      feed.setFeedTitle( "Jobs & more" );
      feed.setFeedLink( "http://example.org" );
      feed.setFeedDescription( "All jobs" );
      feed.setFeedCategory( "work" );
      feed.setFeedLastBuildDate( "Tue, 08 Dec 2026 09:00:00 GMT" );
      Vector items = new Vector();
      items.add( item( "one", "Acme", "Paris" ) );
      // The second item has a null company and an empty location, to show optional elements are
      // left out.
      items.add( item( "two", null, "" ) );
      feed.setRssFeedItems( items );

      String xml = new RssWriter().buildRssFeed( feed );
      // The writer adds a totaljobs element equal to the number of items.
      assertTrue( xml.contains( "<totaljobs>2</totaljobs>" ), xml );
      assertTrue( xml.contains( "<company>Acme</company>" ) && xml.contains( "<location>Paris</location>" ) );
      // Splitting on <company> gives one more piece than there are matches, so length minus one
      // counts the company elements: only Acme.
      assertEquals( 1, xml.split( "<company>" ).length - 1, "company is written only when set" );
      assertTrue( xml.contains( "<guid isPermaLink=\"true\">g-one</guid>" ) );

      File file = dir.resolve( "feed.xml" ).toFile();
      Files.writeString( file.toPath(), xml );
      RssFeed back = parse( file );
      // The & in the title must be escaped on write and restored on read, since a raw & would make
      // the XML malformed.
      assertEquals( "Jobs & more", back.getFeedTitle() );
      assertEquals( "Tue, 08 Dec 2026 09:00:00 GMT", back.getFeedLastBuildDate() );
      assertEquals( 2, back.getRssFeedItems().size() );
      RssFeedItem second = ( RssFeedItem ) back.getRssFeedItems().get( 1 );
      assertEquals( "two", second.getTitle() );
      assertEquals( "http://example.org/two", second.getLink() );
      assertEquals( "About two", second.getDescription() );
      assertEquals( "Mon, 07 Dec 2026 10:00:00 GMT", second.getPubDate() );
   }

   @Test
   void standardRssFileIsParsed() throws Exception
   {
      File file = dir.resolve( "std.xml" ).toFile();
      Files.writeString( file.toPath(), "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>"
            + "<title>News</title><link>http://n.example</link><lastBuildDate>Sat, 05 Dec 2026</lastBuildDate>"
            + "<item><title>First</title><category>c1</category><pubDate>Fri, 04 Dec 2026</pubDate></item>"
            + "<item><title>Second</title></item></channel></rss>" );
      // Hand-written standard RSS 2.0, including category, is read by the same parser.
      RssFeed feed = parse( file );
      assertEquals( "News", feed.getFeedTitle() );
      assertEquals( "Sat, 05 Dec 2026", feed.getFeedLastBuildDate() );
      RssFeedItem first = ( RssFeedItem ) feed.getRssFeedItems().get( 0 );
      assertEquals( "c1", first.getCategory() );
      assertEquals( "Fri, 04 Dec 2026", first.getPubDate() );
      assertEquals( "Second", ( ( RssFeedItem ) feed.getRssFeedItems().get( 1 ) ).getTitle() );
   }

   @Test
   void validateRssAgainstSchema() throws Exception
   {
      String schemaDir = new File( getClass().getResource( "/rss.xsd" ).toURI() ).getParent();
      RssFeedParser parser = new RssFeedParser();
      String valid = "<rss version=\"2.0\"><channel><title>T</title><item><title>a</title>"
            + "<pubDate>d</pubDate></item></channel></rss>";
      // With false as the last argument, the first argument is XML text; with true, as below, it
      // is a file path.
      assertTrue( parser.validateRss( valid, schemaDir, "rss.xsd", false ) );
      // Removing the item's title makes the document fail the schema.
      assertFalse( parser.validateRss( valid.replace( "<title>a</title>", "" ), schemaDir, "rss.xsd", false ) );
      File file = dir.resolve( "v.xml" ).toFile();
      Files.writeString( file.toPath(), valid );
      assertTrue( parser.validateRss( file.getPath(), schemaDir, "rss.xsd", true ) );
      // A schema file that does not exist gives false rather than an exception.
      assertFalse( parser.validateRss( file.getPath(), schemaDir, "missing.xsd", true ) );
   }

   @Test
   void malformedFileEndsInXmlDataParserException() throws Exception
   {
      File file = dir.resolve( "bad.xml" ).toFile();
      // The title element is never closed, so the XML is malformed.
      Files.writeString( file.toPath(), "<rss><channel><title>x</channel></rss>" );
      RssFeedParser parser = new RssFeedParser();
      parser.setFilename( file.getPath() );
      XmlDataParserException e = assertThrows( XmlDataParserException.class, parser::parse );
      // The exception carries the path of the file that failed.
      assertEquals( file.getPath(), e.getFilename() );
      parser.setFilename( dir.resolve( "none.xml" ).toString() );
      // A file that does not exist fails with the same exception type.
      assertThrows( XmlDataParserException.class, parser::parse );
      assertThrows( XmlDataParserException.class, parser::parseFeed, "parseFeed passes the failure on" );
   }

   @Test
   void parserGivenASchemaValidatesTheDocument() throws Exception
   {
      String schemaDir = new File( getClass().getResource( "/rss.xsd" ).toURI() ).getParent();
      File file = dir.resolve( "untitled.xml" ).toFile();
      Files.writeString( file.toPath(), "<rss version=\"2.0\"><channel><item><title>a</title></item></channel></rss>" );
      // The anonymous subclass with an empty parseRootNode leaves only XmlDataParser's own reading
      // and schema check to test.
      XmlDataParser parser = new XmlDataParser( file.getPath(), schemaDir, "rss.xsd" )
      {
         protected void parseRootNode( org.w3c.dom.Node rootNode ) {}
      };
      // A channel without its title fails the schema given to the constructor.
      assertThrows( XmlDataParserException.class, parser::parse, "a channel without its title is refused" );
      Files.writeString( file.toPath(), "<rss version=\"2.0\"><channel><title>T</title></channel></rss>" );
      // The valid document parses without throwing.
      parser.parse();
   }
}
