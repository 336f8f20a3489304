/*
 * Holds one RSS channel as plain strings and a Vector of items. RssFeedParser fills it from a
 * channel element, and RssWriter reads it to build the XML text. Setters store the references they
 * are given and getters return them, with no checks.
 */
package teltelor.xml;

import java.util.Vector;

/**
 * Channel fields plus a list of items. The constants are the tag names that RssFeedParser matches
 * and RssWriter writes. Matching is case-sensitive; the names are those of RSS 2.0, such as
 * "pubDate" and "lastBuildDate".
 */
public class RssFeed
{
   /**
    * RssWriter.buildXmlHeader writes this as the first tag. The text already carries the version
    * and encoding, and the parser never compares node names against it.
    */
   public static final String XML = "?xml version=\"1.0\" encoding=\"UTF-8\" ?";
   
   /**
    * The start tag carries the version attribute, so the closing tag uses RSS_END, which is the
    * bare name.
    */
   public static final String RSS_START = "rss version=\"2.0\"";
   
   public static final String RSS_END = "rss";
   
   public static final String CHANNEL = "channel";
   
   public static final String ITEM = "item";
   
   public static final String TITLE = "title";
   
   public static final String DESCRIPTION = "description";
   
   public static final String LOCATION = "location";
   
   public static final String COMPANY = "company";
   
   public static final String LINK = "link";
   
   public static final String PUBDATE = "pubDate";
   
   public static final String CATEGORY = "category";
   
   /**
    * RssWriter writes the number of items under this name. The parser does not read it back.
    */
   public static final String TOTAL_JOBS = "totaljobs";
   
   public static final String GUID = "guid";
   
   public static final String ISPERMALINK = "isPermaLink";
   
   public static final String LAST_BUILD_DATE = "lastBuildDate";
   
   private String _feedTitle;
   
   private String _feedDescription;
   
   private String _feedLink;
   
   private String _feedLastBuildDate;
   
   private String _feedCategory;
   
   /**
    * Holds RssFeedItem objects in document order and is null until set. RssWriter calls size() on
    * it, so a feed built by hand needs a Vector before it is written.
    */
   private Vector _rssFeedItems;
   
   public String getFeedTitle()
   {
      return _feedTitle;
   }
   
   public void setFeedTitle( String title )
   {
      _feedTitle = title;
   }
   
   public String getFeedDescription()
   {
      return _feedDescription;
   }
   
   public void setFeedDescription( String description )
   {
      _feedDescription = description;
   }
   
   public String getFeedLink()
   {
      return _feedLink;
   }
   
   public void setFeedLink( String link )
   {
      _feedLink = link;
   }
   
   public String getFeedLastBuildDate()
   {
      return _feedLastBuildDate;
   }
   
   public void setFeedLastBuildDate( String feedLastBuildDate )
   {
      _feedLastBuildDate = feedLastBuildDate;
   }
   
   public String getFeedCategory()
   {
      return _feedCategory;
   }
   
   public void setFeedCategory( String category )
   {
      _feedCategory = category;
   }
   
   public Vector getRssFeedItems()
   {
      return _rssFeedItems;
   }
   
   public void setRssFeedItems( Vector rssFeedItems )
   {
      _rssFeedItems = rssFeedItems;
   }
}
