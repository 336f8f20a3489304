/*
 * Reads an RSS file into an RssFeed, using the DOM parsing that XmlDataParser provides. parseFeed
 * runs the inherited parse, which builds the document and hands its root element to parseRootNode.
 * That method walks down to the channel element; parseRssFeedChannel then copies the channel
 * fields and collects one RssFeedItem per item child. The RssFeed is created in the constructor
 * and filled in place, so a field that a later file lacks keeps its earlier value. validateRss
 * works apart from parsing and checks a document against a schema through XmlValidator.
 */
package teltelor.xml;

import teltelor.logging.Logger;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RssFeedParser extends XmlDataParser
{
   
   /**
    * The parse methods fill this object in place. Only setFeedTitle replaces it.
    */
   private RssFeed _rssFeed = null;
   
   public RssFeedParser()
   {
      super();
      
      // Built here rather than per parse, so getRssFeed returns a non-null feed even before any
      // parse.
      _rssFeed = new RssFeed();
      
      return;
   }
   
   
   /**
    * A file that is missing or can not be parsed throws XmlDataParserException, so callers do not
    * go on with the empty feed from the constructor.
    */
   public void parseFeed() throws XmlDataParserException
   {
      // The inherited parse reads the file name stored with setFilename, and this class never sets
      // one itself, so it must be set before this call.
      parse();
      
      return;
   }
   
   protected void parseRootNode( Node rootNode )
   {
      if ( rootNode == null )
      {
         return;
      }
      
      // Any DOM exception ends the search silently and leaves the feed as it was.
      try
      {
         // Follows only the first element child at each level until it reaches a node named
         // channel. For rss containing channel, the first pass moves from rss to channel and the
         // second pass parses it. A channel placed after another element sibling is not reached.
         while ( rootNode.hasChildNodes() == true )
         {
            if ( rootNode.getNodeName().compareTo( RssFeed.CHANNEL ) == 0 )
            {
               parseRssFeedChannel( rootNode );
               break;
            }
            else
            {
               boolean hasElementChild = false;
               NodeList childNodes = rootNode.getChildNodes();
               for ( int index = 0; index < childNodes.getLength(); index++ )
               {
                  Node childNode = childNodes.item( index );
                  if ( childNode.getNodeType() == Node.ELEMENT_NODE )
                  {
                     rootNode = childNode;
                     hasElementChild = true;
                     break;
                  }
               }
               // No element to descend into, so no channel can be found
               if ( !hasElementChild )
               {
                  break;
               }
            }
         }//while
      }
      catch ( Exception pE )
      {
      }
      
      return;
   }
   
   
   protected void parseRssFeedChannel( Node channelNode )
   {
      if ( channelNode == null )
      {
         return;
      }
      
      // A fresh list on each call, so items from an earlier parse are dropped. It is stored even
      // when the loop stops early on an exception, keeping the items read so far.
      Vector feedItems = new Vector();
      
      try
      {
         NodeList childNodes = channelNode.getChildNodes();
         for ( int index = 0; index < childNodes.getLength(); index++ )
         {
            Node childNode = childNodes.item( index );
            
            if ( childNode != null )
            {
               // Text and comment children have names such as #text and match no branch. A
               // repeated tag overwrites the earlier value, so the last one wins. An element whose
               // first child is not text gives null from getNodeValue and leaves the field
               // unchanged.
               if ( childNode.getNodeName().compareTo( RssFeed.TITLE ) == 0 )
               {
                  String feedTitle = getNodeValue( childNode );
                  if ( feedTitle != null )
                  {
                     _rssFeed.setFeedTitle( feedTitle );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.LINK ) == 0 )
               {
                  String feedLink = getNodeValue( childNode );
                  if ( feedLink != null )
                  {
                     _rssFeed.setFeedLink(  feedLink );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.DESCRIPTION ) == 0 )
               {
                  String feedDesc = getNodeValue( childNode );
                  if ( feedDesc != null )
                  {
                     _rssFeed.setFeedDescription( feedDesc );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.CATEGORY ) == 0 )
               {
                  String feedCategory = getNodeValue( childNode );
                  if ( feedCategory != null )
                  {
                     _rssFeed.setFeedCategory( feedCategory );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.LAST_BUILD_DATE ) == 0 )
               {
                  String feedBuildDate = getNodeValue( childNode );
                  if ( feedBuildDate != null )
                  {
                     _rssFeed.setFeedLastBuildDate( feedBuildDate );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.ITEM ) == 0 )
               {
                  // parseRssFeedItem returns null only for a null node, so each item element adds
                  // one entry.
                  RssFeedItem feedItem = parseRssFeedItem( childNode );
                  if ( feedItem != null )
                  {
                     feedItems.add( feedItem );
                  }

               }
            }
            
         } //for
         
      }
      catch ( Exception pE )
      {
      }
      
      _rssFeed.setRssFeedItems( feedItems );
      
      return;
   }
   
   protected RssFeedItem parseRssFeedItem( Node itemNode )
   {
      if ( itemNode == null )
      {
         return null;
      }
      
      // Created before any reading, so an item with no known children, or one whose reading
      // throws, is still returned with whatever fields were set.
      RssFeedItem feedItem = new RssFeedItem();
      try
      {
         NodeList childNodes = itemNode.getChildNodes();
         for ( int index = 0; index < childNodes.getLength(); index++ )
         {
            Node childNode = childNodes.item( index );
            
            if ( childNode != null  )
            {
               // Skips the text and comment nodes that sit between child elements.
               if ( childNode.getNodeType() != Node.ELEMENT_NODE )
               {
                  continue;
               }
               // Only title, link, description, category and pubDate are read. Other children,
               // such as guid, are passed over.
               if ( childNode.getNodeName().compareTo( RssFeed.TITLE ) == 0 )
               {
                  String itemTitle = getNodeValue( childNode );
                  if ( itemTitle != null )
                  {
                     feedItem.setTitle( itemTitle );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.LINK ) == 0 )
               {
                  String itemLink = getNodeValue( childNode );
                  if ( itemLink != null )
                  {
                     feedItem.setLink( itemLink );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.DESCRIPTION ) == 0 )
               {
                  String itemDesc = getNodeValue( childNode );
                  if ( itemDesc != null )
                  {
                     feedItem.setDescription( itemDesc );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.CATEGORY ) == 0 )
               {
                  String itemCategory = getNodeValue( childNode );
                  if ( itemCategory != null )
                  {
                     feedItem.setCategory(  itemCategory );
                  }
               }
               else if ( childNode.getNodeName().compareTo( RssFeed.PUBDATE ) == 0 )
               {
                  String itemPubDate = getNodeValue( childNode );
                  if ( itemPubDate != null )
                  {
                     feedItem.setPubDate( itemPubDate );
                  }
               }
               
            }
            
         } //for
         
      }
      catch ( Exception pE )
      {
      }
      
      return feedItem;
      
   } //parseRssFeedItem
   
   
   public boolean validateRss( String document, String xmlSchemaPath,
         String xmlSchema, boolean isXmlFile )
   {
      // An XmlDataParserException from XmlValidator is logged and turned into false. The arguments
      // are passed through unchanged.
      boolean isValid = true;
      XmlValidator xmlValidator = new XmlValidator();
      try
      {
         xmlValidator.validateXmlWithSchema( document, xmlSchemaPath, xmlSchema,
               isXmlFile );
      }
      catch ( XmlDataParserException exception )
      {
         Logger.logError( "XML Validation Error:" +  exception.getMessage() );
         isValid = false;
      }
      return isValid;
   }
   
   public RssFeed getRssFeed()
   {
      return _rssFeed;
   }
   
   /**
    * Replaces the whole feed object, so later parses fill the given feed instead of the current
    * one.
    */
   public void setFeedTitle( RssFeed feed )
   {
      _rssFeed = feed;
   }
   
   
} //RssFeedParser
