package com.lanritec.belvarex.config;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax style XML Document parser to create a Map for configuration settings.
 * Parses the low-level built-in belvarex.xml file (legacy format entries supported)
 *
 * <p>Expected legacy format:
 * <p><code>
 * <p>&lt;belvarex&gt;
 * <p>&#9;&lt;config&gt;
 * <p>&#9;&#9;&lt;entry key=&quot;os/user&quot; value=&quot;zzz&quot;/&gt;
 * <p>&#9;&#9;&lt;entry key=&quot;os/name&quot; value=&quot;SunOS&quot;/&gt;
 * <p>&#9;&#9;&lt;entry key=&quot;os/version&quot; value=&quot;5.9&quot;/&gt;
 * <p>&#9;&lt;/config&gt;
 * <p>&lt;/belvarex&gt;
 * </code></p>
 *
 */
public class ConfigReaderLegacy
extends DefaultHandler
{
    /**
     *  Copyright information
     */
    public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Corp.";

    /**
     *  Version information
     */
    public static final String VERSION =
        ModuleVersion.register("$Id: ConfigReaderLegacy.java,v 1.5 2006/04/26 21:11:03 jdoe Exp $");
    /**
     *  Log handler
     */
    private static final LogHelper oLog = new LogHelper(ConfigReaderLegacy.class);
    /**
     *  Temporary variable used to store the contents of a node
     */
    private CharArrayWriter mContents = new CharArrayWriter();
    /**
     *  Collected initialization parameters.
     */
    private Map mConfig = new HashMap();
    /**  Used to track node / path context */
    private Stack mContextStack = new Stack();
    /**  Used to manage current path */
    private String mCurrentPath = "";

    /**  Used to make a new format (helps transition)*/
    
    private StringBuffer mNewFormat = new StringBuffer(8192);
    
    /**
     * The new-format text is started here so that every entry, in document order, appends its env
     * line after this header.
     */
    public ConfigReaderLegacy()
    {
        mNewFormat.append(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append(PREnvironment.sLineSeparator);
        mNewFormat.append("<belvarex>")
            .append(PREnvironment.sLineSeparator);        
    }
    
    /**
     * Used to catch node characters
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
        // Text is accumulated because one run can arrive in several callbacks; startElement clears
        // it.
        mContents.write(ch, start, length);
    }
    /**
     * Used to catch the end of a node
     */
    public void endElement(String nameSpaceURI,
                              String localName,
                              String qName)
    throws SAXException
    {
        // The buffer is not cleared here, so a parent's text can include text written before its
        // child's start tag.
        assesTagEnd(localName, mContents.toString());
    }

    /**
     * Used to catch the beginning of a node
     */
    public void startElement(String nameSpaceURI,
                            String localName,
                            String qName,
                            Attributes attributes)
    throws SAXException
    {
        mContents.reset();
        assesTagStart(localName,  attributes); 
    }
    
    /**
     *  Called when an end XML document tag was seen.
     *
     * @param  tagName  Name of the XML tag.
     * @param  content  Content of the XML tag.
     */
    public void assesTagEnd(String tagName, String content)
    {
        // Whitespace-only content is accepted; other text is logged and discarded.
        if (content != null && content.trim().length() > 0)
        {
            oLog.error("Unexpected content for tag \"" + tagName + "\" ("
                            + content + ") ignored");
        }
        
        if ("node".equals(tagName))
        {            
            // This restores the path saved by the matching start tag. Every node start pushes
            // exactly once, including invalid names, so the stack stays balanced.
            mCurrentPath = (String)mContextStack.pop();
        }
    }

    /**
     *  Collect and store tag info when a new tag was seen.
     *
     * @param  tagName     Name of the XML tag.
     * @param  attributes  Attribute list of the XML tag.
     */
    public void assesTagStart(String tagName, Attributes attributes)
    {
        // config and belvarex tags need no handling; only the path changes made by node tags
        // affect keys.
        if ("entry".equals(tagName))
        {
            // An environment variable
            String name = attributes.getValue("key");
            String value = attributes.getValue("value");

            // Name should be normalized
            name = ConfigReader.normalizeName(name);

            // Confirm data
            if (name != null && value != null)
            {
                // The key is the current node path plus the name, for example "resources/" + "0"
                // gives "resources/0".
                String fullname = StringUtils.concat(2, mCurrentPath, name);
                // A repeated full name replaces the earlier value in the map, while both lines
                // still appear in the new-format text.
                mConfig.put(fullname, value);
                
                // The value is written without XML escaping, so a value containing a quote or "<"
                // yields new-format text that will not parse.
                mNewFormat.append(
                        "\t<env name=\"")
                        .append(fullname)
                        .append("\" value=\"")
                        .append(value)
                        .append("\" />")
                        .append(PREnvironment.sLineSeparator);
            }
            else
            {
                oLog.error("Invalid 'entry' name or value ignored: " +
                        "Name = \"" + name + "\" Value = \"" + value + "\"" );
            }
        }
        else if ("node".equals(tagName))
        {
            String name = attributes.getValue("name");
            
            // Name should be normalized
            name = ConfigReader.normalizeName(name);
            
            // When the name is invalid, the current path is pushed again so that the end tag's pop
            // restores the same path.
            if (name == null)
            {
                oLog.error("Invalid 'node' name ignored: " +
                        "Name = \"" + name  + "\"" );
                // Keep the path unchanged so the matching end tag can restore it
                mContextStack.push(mCurrentPath);
            }
            else
            {
                // The trailing slash is added here because normalizeName removed it; nested nodes
                // a then b give the path "a/b/".
                name = StringUtils.concat(2, name, "/");
                mContextStack.push(mCurrentPath);
                // The old path is saved before the change, and the end tag for this node restores
                // it.
                mCurrentPath = StringUtils.concat(0, mCurrentPath, name);
            }
        }
    }

    /**
     *  Return the configuration map
     * @return the collected configuration map
     */    
    private Object getConfigObject()
    {
        return mConfig;
    }
    
    /**
     * Utility initialization method
     * @param aStream  stream holding the legacy XML configuration
     * @return the configuration map, or null if parsing failed
     */
    static Object getConfig(InputStream aStream)
    {
        // The result stays null on any failure, and then the new-format log is also skipped.
        Object map = null;
        try
        {
            ConfigReaderLegacy crl = new ConfigReaderLegacy();
            map = doParse(aStream, crl);
            // The closing tag is added only after a successful parse, so the logged text is a
            // complete document.
            crl.mNewFormat.append("</belvarex>")
                .append(PREnvironment.sLineSeparator);
            oLog.infoForced("Found legacy belvarex.xml file, " +
                    "equivalent new format is:\n" +
                    crl.mNewFormat);
        }
        catch (Exception e)
        {
            // Errors go only to stderr and are not rethrown.
            e.printStackTrace();
        }
        return map;
    }
    
    /**
     * Each parse needs a fresh handler, because the map, the path stack and the new-format buffer
     * all keep state.
     */
    private static Object doParse(InputStream aStream, ConfigReaderLegacy cf)
    throws FileNotFoundException, IOException,
    ParserConfigurationException, SAXException
    {
        // Parser
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        // Namespace awareness makes the parser supply localName, which the tag tests depend on.
        saxParserFactory.setNamespaceAware(true);
        // Do not resolve external entities
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External entities are disabled, so parsing never reads outside files or URLs.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = saxParserFactory.newSAXParser();
        
        // The parse, simply add our customized instance of a handler
        InputSource source = new InputSource(aStream);
        // The parser decodes the bytes using the encoding declared in the XML header,
        // or UTF-8 when none is declared.
        parser.parse(source, cf);
        
        return cf.getConfigObject();
    }
}
