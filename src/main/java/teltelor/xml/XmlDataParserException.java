/*
 * Carries a parse failure and, for file errors, the file name. The message joins the error text
 * straight to the cause's toString with no separator. For example, an IOException gives "Failed to
 * read the filejava.io.IOException: " followed by its message.
 */
package teltelor.xml;

public class XmlDataParserException extends Exception
{
   
   private String _filename   = null;
   
   private String _xmlSchema = null;
   
   public XmlDataParserException()
   {
      super();
   }
   
   public XmlDataParserException( String errorCode, Exception exception )
   {
      super( errorCode + exception );
   }
   
   public XmlDataParserException( String errorCode, String filename,
         Exception exception )
   {
      super( errorCode + exception );
      _filename = filename;
   }
   
   public String getFilename()
   {
      return _filename;
   }
   
   public String getXmlSchema()
   {
      return _xmlSchema;
   }
   
}
