/*
 * Builds XML markup as strings by concatenation: start tags with no attribute, one attribute or a
 * map of attributes, end tags, self-closing tags, and whole elements wrapping string, number or
 * boolean data. Most methods have a twin that takes an isNewline flag and adds a line feed after
 * the whole result. Every method returns an empty string for an empty tag name and throws
 * NullPointerException for a null one at the equals check. Names, attribute values and data are
 * inserted verbatim, with no escaping, so callers must pass text that is already valid XML.
 */
package teltelor.util;

import java.util.HashMap;
import java.util.Iterator;

public final class XmlHelper
{
    public static final String TAB_ONCE             = "\t";
    public static final String TAB_TWICE            = "\t\t";
    public static final String TAB_THRICE           = "\t\t\t";
    public static final String NEW_LINE             = "\n";
    public static final String EQUAL_TO             = "=";
    public static final String TAG_PREFIX           = "<";
    public static final String TAG_SUFFIX           = ">";
    public static final String CLOSE_TAG_SUFFIX     = "/>";
    public static final String CLOSE_TAG_PREFIX     = "</";
    public static final String SPACE                = " ";
    public static final String QUOTE                = "\"";
    /**
     * Used by the boolean tagData overloads, so a boolean is written as 'true' or 'false'.
     */
    public static final String TRUE                 = "true";
    public static final String FALSE                = "false";

    private XmlHelper()
    {

    }

    /**
     * tagStart("item") returns "<item>".
     */
    public static String tagStart(String tagName)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(TAG_PREFIX).append(tagName).append(TAG_SUFFIX);
        return buffer.toString();
    }
    
    public static String tagStart(String tagName, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(TAG_PREFIX).append(tagName).append(TAG_SUFFIX);
        if (isNewline) buffer.append(NEW_LINE);
        return buffer.toString();
    }
    
    /**
     * An empty attribute value drops the attribute and yields a plain start tag. Otherwise
     * tagStart("a","href","x") gives <a href="x">. attrName is not checked, so an empty name gives
     * <a ="x">.
     */
    public static String tagStart(String tagName, String attrName, String attrVal)
    {
        if (tagName.equals("")) return "";
        
        String tag = null;
        
        if (StringHelper.isEmpty(attrVal))
        {
            tag = tagStart(tagName);
        }
        else
        {
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(0);
            buffer.append(TAG_PREFIX);
            buffer.append(tagName).append(SPACE);
            buffer.append(attrName).append(EQUAL_TO).append(QUOTE).append(attrVal).append(QUOTE);
            buffer.append(TAG_SUFFIX);
            tag = buffer.toString();
        }
        
        return tag;
    }
    
    /**
     * Same as the three-argument form, with the line feed added in both branches.
     */
    public static String tagStart(String tagName, String attrName, String attrVal, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        String tag = null;
        
        if (StringHelper.isEmpty(attrVal))
        {
            tag = tagStart(tagName, isNewline);
        }
        else
        {        
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(0);
            buffer.append(TAG_PREFIX);
            buffer.append(tagName).append(SPACE);
            buffer.append(attrName).append(EQUAL_TO).append(QUOTE).append(attrVal).append(QUOTE);
            buffer.append(TAG_SUFFIX);
            if (isNewline) buffer.append(NEW_LINE);
            tag = buffer.toString();
        }
        
        return tag;
    }
    
    /**
     * Attributes come out in HashMap key iteration order, which need not match insertion order.
     * Each value is cast to String, so a non-String value throws ClassCastException. An empty map
     * gives a bare tag such as "<row>", and a map {id=1} gives <row id="1">. A null map throws
     * NullPointerException at keySet.
     */
    public static String tagStart(String tagName, HashMap attrs)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        
        buffer.append(TAG_PREFIX).append(tagName);
        
        Iterator <String> attrsNames = attrs.keySet().iterator(); 
        while (attrsNames.hasNext())
        {
            buffer.append(SPACE);
            String attrName = attrsNames.next();
            buffer.append(attrName).append(EQUAL_TO);
            buffer.append(QUOTE).append((String)attrs.get(attrName)).append(QUOTE);
        }
        
        buffer.append(TAG_SUFFIX);
        
        return buffer.toString();
    }
    
    public static String tagStart(String tagName, HashMap attrs, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        // Unlike the two-argument overload, a null map returns an empty string instead of
        // throwing.
        if (attrs == null) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        
        buffer.append(TAG_PREFIX).append(tagName);
        
        Iterator <String> attrsNames = attrs.keySet().iterator();
        while (attrsNames.hasNext())
        {
            buffer.append(SPACE);
            String attrName = attrsNames.next();
            buffer.append(attrName).append(EQUAL_TO);
            buffer.append(QUOTE).append((String)attrs.get(attrName)).append(QUOTE);
        }
        
        buffer.append(TAG_SUFFIX);
        if (isNewline) buffer.append(NEW_LINE);
        
        return buffer.toString();
    }

    /**
     * tagEnd("item") returns "</item>", with no leading indentation.
     */
    public static String tagEnd(String tagName)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(CLOSE_TAG_PREFIX).append(tagName).append(TAG_SUFFIX);
        return buffer.toString();
    }
    
    public static String tagEnd(String tagName, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(CLOSE_TAG_PREFIX).append(tagName).append(TAG_SUFFIX);
        if (isNewline) buffer.append(NEW_LINE);
        return buffer.toString();
    }
    
    /**
     * Returns a self-closing tag: tagEndOnly("item") gives "<item/>".
     */
    public static String tagEndOnly(String tagName)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(TAG_PREFIX).append(tagName).append(CLOSE_TAG_SUFFIX);
        return buffer.toString();
    }

    public static String tagEndOnly(String tagName, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(TAG_PREFIX).append(tagName).append(CLOSE_TAG_SUFFIX);
        if (isNewline) buffer.append(NEW_LINE);
        return buffer.toString();
    }

    /**
     * Empty data gives a self-closing tag, so tagData("name","") returns "<name/>", not
     * "<name></name>". Otherwise tagData("name","Bob") returns "<name>Bob</name>".
     */
    public static String tagData(String tagName, String data)
    {
        if (tagName.equals("")) return "";
        
        String tag = null;
        
        if (StringHelper.isEmpty(data))
        {
            tag = tagEndOnly(tagName);
        }
        else
        {
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(0);
            buffer.append(tagStart(tagName)).append(data).append(tagEnd(tagName));
            tag = buffer.toString();  
        }
        
        return tag;
    }
    
    /**
     * The line feed goes only after the closing tag, never between the start tag and the data.
     */
    public static String tagData(String tagName, String data, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        String tag = null;
        
        if (StringHelper.isEmpty(data))
        {
            tag = tagEndOnly(tagName, isNewline);
        }
        else
        {
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(0);
            buffer.append(tagStart(tagName)).append(data).append(tagEnd(tagName));
            if (isNewline) buffer.append(NEW_LINE);
            tag = buffer.toString();
        }
        
        return tag;
    }
    
    /**
     * Numbers have no empty case, so 0 is written as "<n>0</n>".
     */
    public static String tagData(String tagName, int data)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(tagStart(tagName)).append(data).append(tagEnd(tagName));
        return buffer.toString();
    }

    
    public static String tagData(String tagName, int data, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(tagStart(tagName)).append(data).append(tagEnd(tagName));
        if (isNewline) buffer.append(NEW_LINE);
        return buffer.toString();
    }
    
    /**
     * StringBuffer.append(double) uses Double.toString: 1.0 is written as "1.0" and 10000000.0 as
     * "1.0E7".
     */
    public static String tagData(String tagName, double data)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(tagStart(tagName)).append(data).append(tagEnd(tagName));
        return buffer.toString();
    }
    
    public static String tagData(String tagName, double data, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(tagStart(tagName)).append(data).append(tagEnd(tagName));
        if (isNewline) buffer.append(NEW_LINE);
        return buffer.toString();
    }
    
    /**
     * Only a newline-flag variant exists for long; the value is written in plain decimal.
     */
    public static String tagData(String tagName, long data, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(tagStart(tagName)).append(data).append(tagEnd(tagName));
        if (isNewline) buffer.append(NEW_LINE);
        return buffer.toString();
    }
    
    /**
     * tagData("ok", true) returns "<ok>true</ok>".
     */
    public static String tagData(String tagName, boolean data)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(tagStart(tagName));
        buffer.append((data == true) ? TRUE : FALSE);
        buffer.append(tagEnd(tagName));
        return buffer.toString();
    }
    
    public static String tagData(String tagName, boolean data, boolean isNewline)
    {
        if (tagName.equals("")) return "";
        
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(tagStart(tagName));
        buffer.append((data == true) ? TRUE : FALSE);
        buffer.append(tagEnd(tagName));
        if (isNewline) buffer.append(NEW_LINE);
        return buffer.toString();
    }
}
