/*
 * Builds RSS 2.0 text from an RssFeed by joining strings from XmlHelper. buildRssFeed appends, in
 * this order: the XML declaration and rss start tag, the channel start tag, the channel fields,
 * one item block per entry, then the closing channel and rss tags. The text of each element it
 * writes passes through encodeToXml first. The class has no fields, so one instance can build any
 * number of feeds.
 */
package teltelor.xml;

import teltelor.util.StringHelper;
import teltelor.util.XmlHelper;

import java.util.Vector;

public class RssWriter
{
   
   
   public RssWriter()
   {
      
   }
   
   /**
    * The feed's item Vector must be non-null and hold only RssFeedItem objects, because both the
    * channel header and the item loop read it.
    */
   public String buildRssFeed( RssFeed rssFeed )
   {
      StringBuffer stringBuff = new StringBuffer();
      
      stringBuff.append( buildXmlHeader() );
      stringBuff.append( XmlHelper.tagStart( RssFeed.CHANNEL ) );
      stringBuff.append( buildChannelHeader( rssFeed ) );
      stringBuff.append( buildChannelItems( rssFeed.getRssFeedItems() ) );
      stringBuff.append( buildChannelFooter() );
      stringBuff.append( buildXmlFooter() );
      
      return stringBuff.toString();
   }
   
   public String buildChannelHeader( RssFeed rssFeed )
   {
      
      String value = "";
      // Null fields are passed on as empty text, since encodeToXml turns null into an empty
      // string.
      value = buildTitleElement( rssFeed.getFeedTitle(), true );
      value += buildLinkElement( rssFeed.getFeedLink(), true );
      value += buildDescriptionElement( rssFeed.getFeedDescription(), true );
      value += buildCategoryElement( rssFeed.getFeedCategory(), true );
      // Counts the items, so a feed with three items writes "3" as totaljobs.
      value += buildTotalNoOfElements( Integer.toString( rssFeed.getRssFeedItems().size() ), true );
      value += buildLastBuildDateElement( rssFeed.getFeedLastBuildDate(), true );
      return value;
   }
   
   public String buildXmlHeader()
   {
      String value ="";
      value = XmlHelper.tagStart( RssFeed.XML, true );
      value += XmlHelper.tagStart( RssFeed.RSS_START, true );
      return value;
   }
   
   public String buildXmlFooter()
   {
      return XmlHelper.tagEnd( RssFeed.RSS_END );
   }
   
   public String buildChannelFooter()
   {
      return XmlHelper.tagEnd( RssFeed.CHANNEL, true );
   }
   
   public String buildChannelItems( Vector objects )
   {
      
      int size = objects.size();
      StringBuffer stringBuff = new StringBuffer();
      
      for ( int index = 0; index < size; index++ )
      {
         // An entry that is not an RssFeedItem throws ClassCastException here.
         RssFeedItem rssFeedData = ( RssFeedItem ) objects.elementAt( index );
         stringBuff.append( buildItemHeader() );
         stringBuff.append( buildChannelItem( rssFeedData ) );
         stringBuff.append( buildItemFooter() );
      }
      
      return stringBuff.toString();
      
   }
   
   public String buildChannelItem( RssFeedItem rssFeedData )
   {
      StringBuffer stringBuff = new StringBuffer();
      
      stringBuff.append( buildTitleElement( rssFeedData.getTitle(), true ) );
      stringBuff.append( buildLinkElement( rssFeedData.getLink(), true ) );
      stringBuff.append( buildDescriptionElement( rssFeedData.getDescription(), true ) );
      
      // Company and location are left out when empty. Title, link, description, pubDate and guid
      // are written for every item.
      if ( !StringHelper.isEmpty( rssFeedData.getCompany() ) )
      {
      stringBuff.append( buildCompanyElement( rssFeedData.getCompany(), true ) );
      }
      if ( !StringHelper.isEmpty( rssFeedData.getLocation() ) )
      {
      stringBuff.append( buildLocationElement( rssFeedData.getLocation(), true ) );
      }
      
      stringBuff.append( buildPubDateElement( rssFeedData.getPubDate(), true ) );
      // The guid carries an isPermaLink attribute taken from the item's flag.
      stringBuff.append( buildGUIDElement( rssFeedData.getGuid(), rssFeedData.getPermaLink(), true ) );

      return stringBuff.toString();
      
   }
   
   public String buildItemHeader()
   {
      return XmlHelper.tagStart( RssFeed.ITEM, true );
   }
   
   public String buildItemFooter()
   {
      return XmlHelper.tagEnd( RssFeed.ITEM, true );
   }
   
   
   public String buildTitleElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.TITLE, encodeToXml( value ), isNewline );
   }
   
   public String buildDescriptionElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.DESCRIPTION, encodeToXml( value ), isNewline );
   }
   
   public String buildCompanyElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.COMPANY, encodeToXml( value ), isNewline );
   }
   
   public String buildLocationElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.LOCATION, encodeToXml( value ), isNewline );
   }
   
   public String buildLinkElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.LINK, encodeToXml( value ), isNewline );
   }
   
   public String buildPubDateElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.PUBDATE, encodeToXml( value ), isNewline );
   }
   
   public String buildGUIDElement( String value, boolean isPermaLink, boolean isNewline )
   {
      // Turns the flag into the attribute text: false gives "false" and true gives "true".
      String isLink = "true";
      if ( isPermaLink == false )
      {
         isLink = "false";
      }
      // Built from separate start and end tags so that the start tag can carry the attribute. The
      // value between them is still encoded.
      String guid = XmlHelper.tagStart( RssFeed.GUID, RssFeed.ISPERMALINK, isLink );
      guid += encodeToXml(value);
      guid += XmlHelper.tagEnd( RssFeed.GUID, isNewline );
      return guid;
   }
   
   public String buildCategoryElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.CATEGORY, encodeToXml( value ), isNewline );
   }
   
   public String buildTotalNoOfElements( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.TOTAL_JOBS, encodeToXml( value ), isNewline );
   }
   
   public String buildLastBuildDateElement( String value, boolean isNewline )
   {
      return XmlHelper.tagData( RssFeed.LAST_BUILD_DATE, encodeToXml( value ), isNewline );
   }
   
   
   public String buildElement( String elementname, String attributename, String attributevalue )
   {
      // Returns an empty string instead of an element when there is no attribute name to write.
      if ( StringHelper.isEmpty( attributename ) )
      {
         return "";
      }
      return XmlHelper.tagStart( elementname, attributename, attributevalue );
   }
   
   public String buildElement( String elementname, String elementvalue, boolean isNewline )
   {
      // Skips empty values entirely, unlike the build*Element methods, which always produce an
      // element.
      if ( StringHelper.isEmpty( elementvalue ) )
      {
         return "";
      }
      return XmlHelper.tagData(elementname, encodeToXml( elementvalue ), isNewline );
   }
   
   public String buildElement( String elementname, long elementvalue, boolean isNewline )
   {
      if ( StringHelper.isEmpty( elementname ) )
      {
         return "";
      }
      // Passes the number to XmlHelper.tagData as a long, with no encoding step.
      return XmlHelper.tagData(elementname, elementvalue, isNewline );
   }
   
   /**
    * Null gives an empty string. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    */
   public String encodeToXml( String content )
   {
      String encodedcontent = "";
      
      // The ampersand pass keeps only numeric references, so a named entity in the input is
      // escaped again: &copy; becomes &amp;copy;, while &#169; stays.
      if ( content != null )
      {
         // Numeric character references (&#NN; or &#xHH;) are kept as they are
         encodedcontent = content.replaceAll( "&(?!#[0-9]+;|#[xX][0-9a-fA-F]+;)", "&amp;" );
         // Runs after the ampersand pass, so the & in the entities added here and below is not
         // turned into &amp;amp;.
         encodedcontent = encodedcontent.replaceAll( "\"", "&quot;" );
         encodedcontent = encodedcontent.replaceAll( "'", "&#39;" );
         encodedcontent = encodedcontent.replaceAll( "<", "&lt;" );
         encodedcontent = encodedcontent.replaceAll( ">", "&gt;" );
      }
      
      return encodedcontent;
   }
   
} //RssWriter
