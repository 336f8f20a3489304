/*
 * Base for SAX handlers that build a list of T while a document is parsed. SaxXmlReader installs
 * one as the content handler, and map returns its getItems once parsing ends.
 */
package teltelor.xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SaxContentHandler<T> extends DefaultHandler
{
   
   public abstract List<T> getItems();

   @Override
   public abstract void characters( char[] ch, int start, int length ) throws SAXException;

   @Override
   public abstract void endElement( String uri, String localName, String qName ) throws SAXException;

   @Override
   public abstract void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException;
}
