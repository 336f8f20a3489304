/*
 * Reads the RSS file named by the first argument into an RssFeed and stores each item as a row of
 * rss_items through one prepared insert. It then reads the rows back in insertion order with
 * ItemQuery and prints the feed rebuilt from them. The table is created if missing and emptied
 * first, so the printed feed holds only this file's items. ConnectionFactory.initialize must run
 * before any SqlStatement is built, and the finally block calls free even when a step throws.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import teltelor.sql.ConnectionFactory;
import teltelor.sql.DBPool;
import teltelor.sql.DBQuery;
import teltelor.sql.SqlStatement;
import teltelor.xml.RssFeed;
import teltelor.xml.RssFeedItem;
import teltelor.xml.RssFeedParser;
import teltelor.xml.RssWriter;

/**
 * The library in one run: reads the RSS file named on the command line, stores its items in the
 * table rss_items of the database that db.properties names, reads them back and prints them as RSS.
 */
public class RssToDatabase
{
   /**
    * Turns the current row of the select in main into an RssFeedItem, reading columns by name, so
    * that select must name title, link, description and pubDate.
    */
   static class ItemQuery extends DBQuery<RssFeedItem>
   {
      ItemQuery() { super( DBPool.teltelor ); }

      protected RssFeedItem parse() throws SQLException
      {
         RssFeedItem item = new RssFeedItem();
         item.setTitle( getString( "title" ) );
         item.setLink( getString( "link" ) );
         item.setDescription( getString( "description" ) );
         item.setPubDate( getString( "pubDate" ) );
         // The table keeps no guid, so the link doubles as the guid, and the permalink flag marks
         // that guid as a URL.
         item.setGuid( getString( "link" ) );
         item.setPermaLink( true );
         return item;
      }
   }

   public static void main( String[] args ) throws Exception
   {
      RssFeedParser parser = new RssFeedParser();
      // args[0] is required; a run with no argument stops here with
      // ArrayIndexOutOfBoundsException.
      parser.setFilename( args[0] );
      parser.parseFeed();
      RssFeed feed = parser.getRssFeed();

      ConnectionFactory.initialize( "db.properties" );
      try
      {
         SqlStatement ddl = new SqlStatement( DBPool.teltelor );
         ddl.executeWrite( "CREATE TABLE IF NOT EXISTS rss_items (id INT AUTO_INCREMENT PRIMARY KEY,"
               + " title VARCHAR(255), link VARCHAR(255), description TEXT, pubDate VARCHAR(64))" );
         // Emptying the table keeps rows from earlier runs out of the feed printed below.
         ddl.executeWrite( "DELETE FROM rss_items" );

         PreparedStatement insert = new SqlStatement( DBPool.teltelor,
               "INSERT INTO rss_items (title, link, description, pubDate) VALUES (?, ?, ?, ?)" ).getPreparedStatement();
         // The items come back as Object, hence the cast of each one.
         for ( Object o : feed.getRssFeedItems() )
         {
            RssFeedItem item = ( RssFeedItem ) o;
            insert.setString( 1, item.getTitle() );
            insert.setString( 2, item.getLink() );
            insert.setString( 3, item.getDescription() );
            insert.setString( 4, item.getPubDate() );
            // One update per item, reusing the same prepared statement with new parameter values
            // each time.
            insert.executeUpdate();
         }
         insert.close();

         // ORDER BY id returns the rows in insertion order, which is the feed's item order.
         List<RssFeedItem> stored = new ItemQuery().getList( "SELECT title, link, description, pubDate FROM rss_items ORDER BY id" );
         // A null list becomes an empty Vector, so the writer gets an empty item list rather than
         // null; the feed's other fields stay as parsed.
         feed.setRssFeedItems( stored == null ? new Vector() : new Vector( stored ) );
         System.out.println( new RssWriter().buildRssFeed( feed ) );
      }
      finally
      {
         ConnectionFactory.free();
      }
      // System.exit ends the process even if non-daemon threads are still alive.
      System.exit( 0 );
   }
}
