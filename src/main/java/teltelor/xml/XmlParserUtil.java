package teltelor.xml;

import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParserUtil
{
   
   /**
    * Returns hashtable with all name-value pairs found in the node.
    */
   public static Hashtable<String, String> parseNameValues( Node node )
   {
      Hashtable<String, String> nameValues = new Hashtable<String, String>() ;
      // The node must be non-null. Values are not trimmed.
      NodeList list = node.getChildNodes();
      if ( list != null )
      {
         for ( int i = 0 ; i < list.getLength() ;i++ )
         {
            Node child = list.item( i );
            
            String value = null;
            //value is available if the node has a unique text child
            if ( child.getChildNodes() != null && child.getChildNodes().getLength() == 1 )
            {
               Node textNode = child.getFirstChild();
               //value is either of types TEXT_NODE or CDATA_SECTION_NODE
               if ( textNode.getNodeType() == Node.CDATA_SECTION_NODE ||
                     textNode.getNodeType() == Node.TEXT_NODE )
               {
                  value = textNode.getNodeValue();
               }
            }
            if ( value != null )
            {
               // A later child with the same name overwrites the earlier value.
               nameValues.put( child.getNodeName(), value ) ;
            }
         }
         
      }
      // Returns null rather than an empty table when no pair was found.
      if ( nameValues.size() == 0 )
      {
         nameValues = null;
      }
      return nameValues ;
   }
   
}
