/*
 * Holds the fields of one RSS item as plain properties with no checks. Every setter stores its
 * argument as given, null included, and every getter returns the stored value. The strings stay
 * null and the permalink flag stays false until they are set.
 */
package teltelor.xml;

/**
 * One item of an RssFeed: filled by RssFeedParser and written by RssWriter.
 */
public class RssFeedItem
{
   private String _title;
   
   private String _link;
   
   private String _description;
   
   private String _category;
   
   /**
    * Kept as text, so a date in any form the feed gives is stored unparsed.
    */
   private String _pubDate;
   
   private String _company;
   
   private String _location;
   
   /**
    * Item identifier; getPermaLink tells whether it is to be read as a URL.
    */
   private String _guid;
   
   private boolean _permaLink;
   
   public String getTitle()
   {
      return _title;
   }
   
   public void setTitle( String title )
   {
      _title = title;
   }
   
   public String getLink()
   {
      return _link;
   }
   
   public void setLink( String link )
   {
      _link = link;
   }
   
   public String getDescription()
   {
      return _description;
   }
   
   public void setDescription( String description )
   {
      _description = description;
   }
   
   public String getCategory()
   {
      return _category;
   }
   
   public void setCategory( String category )
   {
      _category = category;
   }
   
   public String getPubDate()
   {
      return _pubDate;
   }
   
   public void setPubDate( String pubDate )
   {
      _pubDate = pubDate;
   }
   
   public String getCompany()
   {
      return _company;
   }
   
   public void setCompany( String company )
   {
      _company = company;
   }
   
   public String getLocation()
   {
      return _location;
   }
   
   public void setLocation( String location )
   {
      _location = location;
   }
   
   public String getGuid()
   {
      return _guid;
   }
   
   public void setGuid( String guid )
   {
      _guid = guid;
   }
   
   public boolean getPermaLink()
   {
      return _permaLink;
   }
   
   public void setPermaLink( boolean permaLink )
   {
      _permaLink = permaLink;
   }
}
