package teltelor.xml;

import teltelor.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A warning is logged; an error or a fatal error is thrown, so the parse ends.
 */
public class XmlParserErrorHandler implements ErrorHandler
{
   
   public void warning( SAXParseException exception )
   {
      Logger.logWarning( "XML warning at line " + exception.getLineNumber() + ": "
            + exception.getMessage() );
   }
   
   public void error( SAXParseException exception ) throws SAXException
   {
      throw exception;
   }
   
   public void fatalError( SAXParseException exception ) throws SAXException
   {
      throw exception;
   }
   
}
