/*
 * Static helpers that parse XML from a file name, a URL or an open stream with SAX, sending the
 * events to a SaxContentHandler. The XMLReader class is looked up once when the class loads, and
 * each parse makes a new instance of it with external entities turned off. The file and URL
 * methods open a stream and pass it to read( handler, stream ), which closes it after parsing.
 * Checked exceptions are logged rather than thrown, so callers see a failure only in the log or in
 * what the handler collected.
 */
package teltelor.xml;

import teltelor.logging.Logger;
import teltelor.util.StringHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SaxXmlReader<T>
{
   
   private static final String CLASS_NAME = "SaxXmlReader";
   /**
    * Null when XMLReaderFactory fails at class load. getReader then fails on every call with a
    * SAXException.
    */
   private static Class<? extends XMLReader> _xmlReader = readerClass();


   public static void readFile( SaxContentHandler handler, String fileName )
   {
      if ( StringHelper.isEmpty( fileName ) )
      {
         Logger.logError( CLASS_NAME + ".readFile( filenName ) No file given." );
         return;
      }
      
      try
      {
         // read( handler, stream ) closes this stream in its finally block, also when parsing
         // fails.
         InputStream in = new FileInputStream( fileName );
         read( handler, in );
      }
      catch ( FileNotFoundException ex )
      {
         Logger.logError( CLASS_NAME + ".readFile(file) FileNotFoundException: " + ex.getMessage() );
      }
      
   }

   public static void read( SaxContentHandler handler, String url )
   {
      
      if ( StringHelper.isEmpty( url ) )
      {
         Logger.logError( CLASS_NAME + ".read(url) No URL specified." );
         return;
      }
      
      URL u = null;
      try
      {
         u = new URL( url );
      }
      catch ( MalformedURLException ex )
      {
         Logger.logError( CLASS_NAME + ".read(url) MalformedURLException: " + ex.getMessage() );
         return;
      }
      
      try
      {
         // The stream is closed inside read( handler, stream ). An IOException from openStream
         // itself lands in the catch below.
         read( handler, u.openStream() );
      }
      catch ( IOException ex )
      {
         Logger.logError( CLASS_NAME + ".read(url) IOException: " + ex.getMessage() );
      }

   }


   public static void read( SaxContentHandler handler, InputStream stream )
   {
      if ( stream == null )
      {
         Logger.logError( CLASS_NAME + ".read(Stream) Input stream is NULL" );
         return;
      }

      try
      {
         try
         {
            getReader( handler ).parse( new InputSource( stream ) );
         }
         finally
         {
            // Runs after both a normal parse and a failed one. An IOException from close is logged
            // like a read error.
            stream.close();
         }
      }
      catch ( IOException ex )
      {
         Logger.logError( CLASS_NAME + ".read(Stream) IOException: " + ex.getMessage() );
      }
      catch ( SAXException ex )
      {
         Logger.logWarning( CLASS_NAME + ".read(Stream) SAXException: " + ex.getMessage() );
      }
      
   }

   /**
    * Returns handler.getItems() even after a failure, so the list may hold only the items read
    * before the error. Log levels differ from read: here SAXException is logged at debug level, in
    * read at warning level.
    */
   public static <T> List<T> map( SaxContentHandler<T> handler, String url )
   {
      
      // Read and map the data
      try
      {
         InputStream stream = new URL( url ).openStream();
         try
         {
            getReader( handler ).parse( new InputSource( stream ) );
         }
         finally
         {
            stream.close();
         }
      }
      catch ( MalformedURLException ex )
      {
         Logger.logWarning( CLASS_NAME + ".map() MalformedURLException: " + ex.getMessage() );
      }
      catch ( IOException ex )
      {
         Logger.logWarning( CLASS_NAME + ".map() IOException: " + ex.getMessage() );
      }
      catch ( SAXException ex )
      {
         Logger.logDebug( CLASS_NAME + ".map() SAXException: " + ex.getMessage() );
      }
      
      // Return data as list
      return handler.getItems();
   }
   
   /**
    * Keeps only the class of the factory's reader, so that getReader can build a new, unshared
    * reader for each parse.
    */
   private static Class<? extends XMLReader> readerClass()
   {
      try
      {
         return XMLReaderFactory.createXMLReader().getClass();
      }
      catch ( SAXException ex )
      {
         Logger.logWarning( CLASS_NAME + ": XML Reader not initialized." );
      }
      
      return null;
   }

   /**
    * A null handler raises SAXException, and so does a reader class that was not found or can not
    * be instantiated; the callers log it.
    */
   private static XMLReader getReader( SaxContentHandler contentHandler ) throws SAXException
   {
      if ( _xmlReader == null )
      {
         Logger.logWarning( CLASS_NAME + ": XMLReader could not be found." );
         throw new SAXException( CLASS_NAME + ": XMLReader could not be found." );
      }
      
      if ( contentHandler == null )
      {
         throw new SAXException( CLASS_NAME + ": XMLContentHandler mandatory." );
      }
      
      try
      {
         // newInstance needs an accessible no-argument constructor. Without one, one of the two
         // exceptions below is thrown, and the method ends with the SAXException at its end.
         XMLReader reader = _xmlReader.newInstance();
         // Do not resolve external entities
         reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         // A reader that does not recognize either feature throws SAXNotRecognizedException. That
         // is a SAXException, so it passes to the caller as is.
         reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
         reader.setContentHandler( contentHandler );
         return reader;
      }
      catch ( InstantiationException ex )
      {
         Logger.logWarning( CLASS_NAME + ":getReader: InstantiationException due to: " + ex.getMessage() );
         ex.printStackTrace();
      }
      catch ( IllegalAccessException ex )
      {
         Logger.logWarning( CLASS_NAME + ":getReader: IllegalAccessException due to: " + ex.getMessage() );
         ex.printStackTrace();
      }
      
      throw new SAXException( CLASS_NAME + ": XMLReader could not be created." );
   }

}
