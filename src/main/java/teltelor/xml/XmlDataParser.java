/*
 * Base for DOM parsers that read one XML file. parse runs three steps in order: it clears any
 * earlier document, builds a new one from the stored file name, and passes its root element to the
 * subclass's parseRootNode. The document is validated against a W3C XML Schema when a schema name
 * is set. Errors while building are wrapped in XmlDataParserException and thrown. The protected
 * helpers read attributes, text and XPath results for subclasses to use while walking the tree.
 */
package teltelor.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public abstract class XmlDataParser
{
   
   /**
    * Standard JAXP property names, and the value that selects W3C XML Schema validation and names
    * the schema file.
    */
   static final String JAXP_SCHEMA_LANGUAGE =
         "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
   
   static final String W3C_XML_SCHEMA =
         "http://www.w3.org/2001/XMLSchema";
   
   static final String JAXP_SCHEMA_SOURCE =
         "http://java.sun.com/xml/jaxp/properties/schemaSource";
   
   protected final String NS = "ns";
   
   protected final String NSROOT = "/ns:";
   
   protected final String NSRELPATH = "ns:";
   
   private Document _xmlDoc = null;
   
   private String _filename = null;
   
   private String _xmlSchemaPath = null;
   
   private String _xmlSchema = null;
   
   
   public XmlDataParser()
   {
      super();
   }
   
   public XmlDataParser( String filename )
   {
      super();
      _filename = filename;
   }
   
   public XmlDataParser( String filename, String xmlSchemaPath, String xmlSchema )
   {
      super();
      _filename = filename;
      _xmlSchema = xmlSchema;
      _xmlSchemaPath = xmlSchemaPath;
   }
   
   /**
    * initReader either stores a document or throws, so getRootNode is never reached with the
    * cleared document.
    */
   public void parse() throws XmlDataParserException
   {
      initDocument();
      initReader( _filename, _xmlSchemaPath, _xmlSchema );
      parseRootNode( getRootNode() );
      return;
   }
   
   protected void initDocument()
   {
      _xmlDoc = null;
      return;
   }
   
   /**
    * The file name must be non-null. new File( filename ) throws NullPointerException for null,
    * and none of the catches below wraps it.
    */
   protected void initReader( String filename, String xmlSchemaPath,
         String xmlSchema ) throws XmlDataParserException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setIgnoringComments( true );
      try
      {
         // A document is validated against the schema it was given.
         if ( xmlSchema != null )
         {
            // Schema validation needs namespace awareness. A null schema path with schema
            // "jobs.xsd" resolves to jobs.xsd in the working directory, as new File( null, child )
            // does.
            factory.setNamespaceAware( true );
            factory.setValidating( true );
            factory.setAttribute( JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA );
            factory.setAttribute( JAXP_SCHEMA_SOURCE, new File( xmlSchemaPath, xmlSchema ) );
         }
         // Do not resolve external entities
         factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         // A factory that rejects either feature throws ParserConfigurationException, which is
         // reported below as a parser configuration error.
         factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
         DocumentBuilder builder = factory.newDocumentBuilder();
         ErrorHandler handler = new XmlParserErrorHandler();
         // Errors found while parsing or validating go to XmlParserErrorHandler instead of the
         // builder's default handler.
         builder.setErrorHandler( handler );
         _xmlDoc = builder.parse( new File( filename ) );
      }
      catch ( SAXException sxe )
      {
         // Error generated during parsing
         xmlDataParserError( "Failed to parse the xml file", filename, sxe );
      }
      catch ( ParserConfigurationException pce )
      {
         xmlDataParserError( "Parser configuration error", filename, pce );
         // Parser with specified options can't be built
      }
      catch ( IOException ioe )
      {
         xmlDataParserError( "Failed to read the file", filename, ioe );
         // I/O error
      }
      // Reached only on success, because each xmlDataParserError call throws.
      return;
   }
   
   /**
    * Returns the first attribute whose name equals attrName. Returns null when the node is null,
    * has no attributes, or has no match.
    */
   protected Node getAttribute( Node node, String attrName )
   {
      Node attrNode = null;
      if ( node != null && node.hasAttributes() == true )
      {
         NamedNodeMap attrs = node.getAttributes();
         for ( int attrIndex = 0; attrIndex < attrs.getLength() ; attrIndex++ )
         {
            attrNode  = attrs.item( attrIndex );
            if ( attrNode.getNodeName().equals( attrName ) == true )
            {
               return attrNode;
            }
         }
      }
      return null;
   }
   
   /**
    * Reads only the first child, and only when it is a text node, then trims it. <title> Jobs
    * </title> gives "Jobs". An empty element, or one that starts with CDATA or a child element,
    * gives null. The node itself must be non-null.
    */
   protected String getNodeValue( Node node )
   {
      Node firstChild = node.getFirstChild();
      if ( firstChild != null && firstChild.getNodeType() == Node.TEXT_NODE )
      {
         return firstChild.getNodeValue().trim();
      }
      return null;
   }
   
   protected Node getNode( Node parentNode, String path )
   {
      
      Node node = null;
      
      try
      {
         // Makes a new XPath object on each call. A bad expression or no match gives null, since
         // exceptions are swallowed.
         node = (Node) XPathFactory.newInstance().newXPath().evaluate( path, parentNode,
               XPathConstants.NODE );
      }
      catch ( Exception pE )
      {
      }
      
      return node;
   }
   
   protected Node getRootNode()
   {
      // Throws NullPointerException if no document has been parsed or set.
      return _xmlDoc.getDocumentElement();
   }
   
   protected void xmlDataParserError( String errorCode, Exception exception )
   throws XmlDataParserException
   {
      // Always throws. The void return only lets callers use it as a statement.
      throw new XmlDataParserException( errorCode, exception );
   }
   
   protected void xmlDataParserError( String errorCode, String filename,
         Exception exception ) throws XmlDataParserException
   {
      throw new XmlDataParserException( errorCode, filename, exception );
   }
   
   /**
    * parse calls this with the document's root element, and the subclass walks the tree from
    * there.
    */
   protected abstract void parseRootNode( Node rootNode );
   
   public String getSchema()
   {
      return _xmlSchema;
   }
   
   public void setSchema( String value )
   {
      _xmlSchema = value;
   }
   
   public String getSchemaPath()
   {
      return _xmlSchemaPath;
   }
   
   public void setSchemaPath( String value )
   {
      _xmlSchemaPath = value;
   }
   
   public Document getDocument()
   {
      return _xmlDoc;
   }
   
   public void setDocument( Document value )
   {
      _xmlDoc = value;
      return;
   }
   
   public String getFilename()
   {
      return _filename;
   }
   
   public void setFilename( String value )
   {
      _filename = value;
   }
   
}
