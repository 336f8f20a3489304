/*
 * Parses a document with a validating, namespace-aware DOM builder whose schema is the file
 * xmlSchema inside the folder xmlSchemaPath. The parsed tree is dropped, so the only outcomes are
 * returning normally or throwing. XmlParserErrorHandler rethrows errors and fatal errors, so any
 * schema violation ends the parse and comes back as XmlDataParserException.
 */
package teltelor.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Validates a document, a file or XML text, against a W3C XML Schema file.
 */
public class XmlValidator
{
   
   public void validateXmlWithSchema( String document, String xmlSchemaPath,
         String xmlSchema, boolean isXmlFile ) throws XmlDataParserException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware( true );
      factory.setValidating( true );
      try
      {
         factory.setAttribute( XmlDataParser.JAXP_SCHEMA_LANGUAGE, XmlDataParser.W3C_XML_SCHEMA );
         factory.setAttribute( XmlDataParser.JAXP_SCHEMA_SOURCE, new File( xmlSchemaPath, xmlSchema ) );
         DocumentBuilder builder = factory.newDocumentBuilder();
         builder.setErrorHandler( new XmlParserErrorHandler() );
         // isXmlFile decides whether document is a file path or the XML text itself.
         if ( isXmlFile )
         {
            builder.parse( new File( document ) );
         }
         else
         {
            builder.parse( new InputSource( new StringReader( document ) ) );
         }
      }
      catch ( SAXException | ParserConfigurationException | IOException | IllegalArgumentException e )
      {
         // The path or full text of the document goes along with the failure.
         throw new XmlDataParserException( "Failed to validate the xml document ", document, e );
      }
   }
   
}
