package com.lanritec.belvarex.config;

import com.lanritec.belvarex.configdbcp.dbcp.BasicDataSourceFactory;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax style XML Document parser to create a Map for configuration settings.
 * Parses the low-level built-in belvarex.xml file
 * Expected format:
 *
 * <p>&lt;belvarex&gt;
 * <p>&#9;&lt;env name=&quot;os/userxxx&quot; value=&quot;zzz&quot;/&gt;
 * <p>&#9;&lt;res name=&quot;pega/db/Rules&quot; 
 * <p>&#9;&#9;type=&quot;javax.sql.DataSource&quot;
 * <p>&#9;&#9;param1=&quot;&quot;
 * <p>&#9;&#9;param1=&quot;&quot;
 * <p>&#9;&gt;&lt;/res&gt;
 * <p>&lt;/belvarex&gt;
 *
 *
 * <p>A legacy format is handled by ConfigReaderLegacy
 *
 * <p>&lt;belvarex&gt;
 * <p>&#9;&lt;config&gt;
 * <p>&#9;&#9;&lt;entry key=&quot;os/userxxx&quot; value=&quot;zzz&quot;/&gt;
 * <p>&#9;&#9;&lt;node name=&quot;resources&quot;&gt;
 * <p>&#9;&#9;&#9;&lt;entry key=&quot;0&quot; value=&quot;pega/db/Rules&quot;&gt;&lt;/entry&gt;
 * <p>&#9;&#9;&#9;&lt;entry key=&quot;1&quot; value=&quot;javax.sql.DataSource&quot;&gt;&lt;/entry&gt;
 * <p>&#9;&#9;&#9;&lt;entry key=&quot;2&quot; value=&quot;&quot;&gt;&lt;/entry&gt;
 * <p>&#9;&#9;&#9;&lt;entry key=&quot;3&quot; value=&quot;&quot;&gt;&lt;/entry&gt;
 * <p>&#9;&#9;&lt;/node&gt;
 * <p>&#9;&lt;/config&gt;
 * <p>&lt;/belvarex&gt;
 *
 */
public class ConfigReader 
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
        ModuleVersion.register("$Id: ConfigReader.java,v 1.6 2006/04/26 21:11:03 jdoe Exp $");
    /**
     *  Log handler
     */
    private static final LogHelper oLog = new LogHelper(ConfigReader.class);
    /**
     *  Temporary variable used to store the contents of a node
     */
    private CharArrayWriter mContents = new CharArrayWriter();
    /**
     *  Collected initialization parameters.
     */
    private Map mConfig = new HashMap();
    
    /**
     * Used to catch node characters
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
        // Text is accumulated across calls because SAX may split one text run into several
        // characters() callbacks; startElement clears it.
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
        // The buffer is not cleared here, so text after a child's end tag is appended to text the
        // parent already held; whitespace-only content passes the check in assesTagEnd.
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
        // Clearing on every start tag means only text since the most recent start tag reaches
        // assesTagEnd, not the whole element body.
        mContents.reset();
        // localName is used, so tag names are matched without any namespace prefix; this relies on
        // the factory being namespace aware.
        assesTagStart(localName,  attributes); 
    }
    
    /**
     * Helper function that trims, lower cases and removes leading and 
     * trailing slashes from a string.
     */
    public static final String normalizeName(String aName)
    {
        // Lower-casing makes keys case-insensitive: " /OS/User/ " becomes "os/user", and
        // "Pega/DB/Rules" and "pega/db/rules" map to the same key.
        String checkPath = aName == null ? "" : StringUtils.toLowerCase(null, aName).trim();
        
        // If path starts with /, remove it
        if (checkPath.length() > 0 && checkPath.charAt(0) == '/')
            checkPath = checkPath.substring(1);
        
        // If path ends with /, remove it
        int pos = checkPath.length() - 1;
        // Only one slash is removed from each end, so "//a//" becomes "/a/".
        if (pos >= 0 && checkPath.charAt(pos) == '/')            
            checkPath = checkPath.substring(0, pos);
        
        // A second trim is needed because "/ a /" still has spaces after its slashes are removed.
        checkPath = checkPath.trim();
        
        // Null, blank, "/" and "//" all end up empty here, and callers treat a null result as an
        // invalid name.
        if (checkPath.length() == 0)
            return null;
        
        return checkPath;
    }
    
    /**
     *  Called when an end XML document tag was seen.
     *
     * @param  tagName  Name of the XML tag.
     * @param  content  Content of the XML tag.
     */
    public void assesTagEnd(String tagName, String content)
    {
        // Whitespace between tags is allowed; any other text is logged and dropped, never stored.
        if (content != null && content.trim().length() > 0)
        {
            oLog.error("Unexpected content for tag \"" + tagName + "\" ("
                            + content + ") ignored");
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
        // Tags other than env, res and belvarex, including the legacy config and entry tags, are
        // ignored silently.
        if ("env".equals(tagName))
        {
            // An environment variable
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");
            
            // Name should be normalized
            name = normalizeName(name);
            
            // Confirm data
            if (name != null && value != null)
            {
                // A repeated name replaces the earlier value, so the last env with that name in
                // the file is kept.
                mConfig.put(name, value);
            }
            else
            {
                oLog.error("Invalid 'env' name or value ignored: " +
                        "Name = \"" + name + "\" Value = \"" + value + "\"" );
            }
        }
        else if ("res".equals(tagName))
        {
            // A resource
            String name = attributes.getValue("name");
            String type = attributes.getValue("type");
                        
            // Name should be normalized
            name = normalizeName(name);
            
            // Confirm data
            if (name != null && type != null)
            {
                // Build parameter set using the JNDI style (ie, same names as ejb-jar.xml)
                // and call standard dbcp factory to construct resource. 
                Properties params = new Properties();
                // Every attribute except name and type is copied as a factory property under its
                // own local name, so the attribute spelling must match what the factory expects.
                int numAttr = attributes.getLength();
                for (int i = 0; i < numAttr; ++i)
                {
                    String pname = attributes.getLocalName(i);
                    
                    if ("name".equals(pname) || "type".equals(pname))
                        continue;
                    
                    String pvalue = attributes.getValue(i);
                    
                    params.put(pname, pvalue);
                }
                
                // The comparison is exact and case-sensitive; any other type is logged and
                // skipped.
                if ("javax.sql.DataSource".equals(type))
                {
                    // If the container supplied a jndi context, ignore
                    Object localContext = 
                        EtierEnvironment.getInstance().getEnvironmentObject(
                            "com.lanritec.jndi_local_context");
                    
                    // When the container supplies a JNDI context, the entry gets no map key at
                    // all, so lookups for it find nothing in this map.
                    if (localContext == null)
                    {
                        // Use Commons DBCP to create datasource and put into map.
                        DataSource ds = null;
                        try
                        {
                            // A failure is logged instead of thrown, so one bad resource does not
                            // stop the rest of the file from being parsed.
                            ds = BasicDataSourceFactory.createDataSource(params);
                        }
                        catch (Exception e)
                        {
                            oLog.error("Error creating 'res' \"" + name + "\"", e);
                        }
                        // This runs even when creation failed, so the name maps to null. A
                        // containsKey check will succeed while get returns null.
                        mConfig.put(name, ds);
                    }
                    else
                    {
                        // If container supplies a local context, skip and warn user
                        oLog.infoForced(StringUtils.concat(0, "Ignoring 'res DataSource' \"", name,
                                "\" because container supplies a JNDI context"));                        
                    }
                }
                else
                {
                    // Only DB resources permitted without native jndi
                    oLog.error("Ignoring 'res' \"" + name + "\", only 'javax.sql.DataSource' " + 
                            "permitted for res 'type'" );                        
                }
            }
            else
            {
                // When the name was only blank or slashes, it was normalised to null and is
                // reported here as "null".
                oLog.error("Invalid 'res' name or type ignored: " +
                        "Name = \"" + name + "\" Type = \"" + type + "\"" );
            }
        }
        else if ("belvarex".equals(tagName))
        {
            // The root node, ignore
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
     * @param aStream  stream holding the XML configuration
     * @return the configuration map, or null if parsing failed
     */
    static Object getConfig(InputStream aStream)
    {
        // The result stays null if any step of parsing throws, so callers must treat null as a
        // failed read.
        Object map = null;
        try
        {
            map = doParse(aStream, new ConfigReader());
        }
        catch (Exception e)
        {
            // The exception goes only to stderr, not to oLog, and is not rethrown.
            e.printStackTrace();
        }
        return map;
    }

    /**
     * The handler passed in collects state, so each parse needs a fresh ConfigReader; reusing one
     * would merge maps.
     */
    private static Object doParse(InputStream aStream, ConfigReader cf)
    throws FileNotFoundException, IOException,
        ParserConfigurationException, SAXException
    {
        // Parser
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        // Namespace awareness makes the parser fill in localName, which every tag comparison uses.
        saxParserFactory.setNamespaceAware(true);
        // Do not resolve external entities
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Together with the previous line, this stops entity references from pulling in outside
        // files or URLs while the file is parsed.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = saxParserFactory.newSAXParser();
        
        // The parse, simply add our customized instance of a handler
        InputSource source = new InputSource(new InputStreamReader(aStream));
        // The stream is decoded with the platform default charset through the reader, so an
        // encoding declared in the XML header is not used.
        parser.parse(source, cf);
        
        // The same HashMap collected during the parse is returned, not a copy.
        return cf.getConfigObject();
    }
}
