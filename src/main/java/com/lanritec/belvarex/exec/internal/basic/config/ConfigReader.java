package com.lanritec.belvarex.exec.internal.basic.config;

import com.lanritec.belvarex.common.PREngineProvider;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ConfigReader -- class that parses a prconfig.XML file.
 *
 * prconfig.xml file format:
 *  <belvarex>
 *     <env name='aKey' value='aValue'/>
 *     <res name='MyJNDISource' type='javax.sql.DataSource' minPoolSize='10' maxPoolSize='50' />
 *  </belvarex>
 *
 *     <env ...> tags can occur multiple times to set many values as needed
**/

public class ConfigReader extends DefaultHandler
{
    //------------------------------------------------------------------------------
    // Class Constants
    //------------------------------------------------------------------------------


    public static final String COPYRIGHT =
      "Copyright (c) 2005  Example Vendor Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: ConfigReader.java 0 2019-10-10 14:58:58Z - $");

    // statics
    private static final LogHelper oLog = new LogHelper(ConfigReader.class);

    // Instance variables
    // buffer for collecting String chunks as they get reported to us through characters(...)
    private CharArrayWriter mContents = new CharArrayWriter();
    // cache of name/value pairs defined in prconfig.xml
    private Map mConfig = new HashMap();


    //------------------------------------------------------------------------------
    // ContentHandler Methods (characters, endElement, starElement)
    //------------------------------------------------------------------------------

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        mContents.write(ch, start, length);
    } // characters


    public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException
    {

        // Any non-whitespace text collected since the last start tag is reported as an error and
        // dropped, because only attributes carry values.
        assesTagEnd(localName, mContents.toString());
    } // endElement


    public void startElement(String nameSpaceURI, String localName, String qName, Attributes attributes) throws SAXException
    {
        // start of a new tag, reset the buffer
        mContents.reset();
        assesTagStart(localName, attributes);
    } // startElement


    //----------------------------------------------------------------------------------
    // Remaining methods
    //----------------------------------------------------------------------------------

    public static final String normalizeName(String aName)
    {
        // Lowercases and trims, so names that differ only in case or surrounding spaces map to the
        // same key.
        String checkPath = aName == null ? "" : StringUtils.toLowerCase(null, aName).trim();

        // trim leading /
        if ( checkPath.length() > 0 && checkPath.charAt(0) == '/' )
            checkPath = checkPath.substring(1);


        // trim ending /, we ADD trailing / when appropriate
        int pos = checkPath.length() - 1;
        // Only one leading and one trailing slash are removed. For example, " /Foo/Bar/ " becomes
        // "foo/bar", while "//x//" keeps one slash at each end.
        if ( pos >= 0 && checkPath.charAt(pos) == '/' )
            checkPath = checkPath.substring(0, pos);
        checkPath = checkPath.trim();

        // Null signals an unusable name. Callers log it and skip the tag.
        if ( checkPath.length() == 0 )
            return null;
        else
            return checkPath;
    }


    public void assesTagEnd(String tagName, String content)
    {

        if (content != null && content.trim().length() > 0)
        {
            oLog.error("Unexpected content for tag \"" + tagName + "\" (" + content + ") ignored");
        }

    } // assesTagEnd


    public void assesTagStart(String tagName, Attributes attributes)
    {
        if ("env".equals(tagName))
        {

            String name = attributes.getValue("name");
            String value = attributes.getValue("value");
            name = normalizeName(name);

            if (name == null || value == null)
                oLog.error("Invalid 'env' name or value ignored: Name = \""+name+"\" Value = \""+value+"\"");
            else
            {
                // A repeated env name overwrites the earlier value, so the last occurrence wins.
                mConfig.put(name, value);
            }

        }
        else if ("res".equals(tagName))
        {
            String name = attributes.getValue("name");
            String type = attributes.getValue("type");
            name = normalizeName(name);

            if (name == null || type == null)
                oLog.error("Invalid 'res' name or type ignored: Name = \""+name+"\" Type = \""+type+"\"");
            else
            {
                Properties params = new Properties();
                int numAttr = attributes.getLength();
                for (int i = 0; i < numAttr; ++i)
                {
                    String pname = attributes.getLocalName(i);
                    // Every other attribute, for example minPoolSize or maxPoolSize, is passed as
                    // a property to the DataSource factory.
                    if ("name".equals(pname) || "type".equals(pname))
                        continue;
                    String pvalue = attributes.getValue(i);

                    params.put(pname, pvalue);
                }

                if ( "javax.sql.DataSource".equals(type))
                {
                    // Only create DataSource's when running without a JNDI context
                    // since otherwise the app server will provide them
                    Context localContext = (Context) PREngineProvider.getSession().getEtierEnvironment().getEnvironmentObject("com.lanritec.jndi_local_context");
                    // A context placed in the session environment takes precedence; otherwise the
                    // initial JNDI context is tried.
                    if (localContext == null)
                    {
                        try
                        {
                            localContext = JNDIUtil.getInitialContext();
                        }
                        catch (NamingException ne)
                        {
                            localContext = null;
                        }
                    }

                    if (localContext != null)
                    {
                        try
                        {
                            // Probes the context so that one which exists but cannot answer is
                            // treated as absent, and a local DataSource is then built.
                            localContext.getEnvironment();
                        }
                        catch (NamingException ne)
                        {
                            localContext = null;
                        }
                    }

                    if (localContext == null)
                    {
                        DataSource ds = null;

                        // create a new dynamic DataSource from the attributes
                        try
                        {
                            ds = BasicDataSourceFactory.createDataSource(params);
                        }
                        catch (Exception e)
                        {
                            oLog.error("Error creating 'res' \""+name+"\"", e);
                        }
                        // Stores the entry even when creation failed, so the name maps to null
                        // instead of being missing.
                        mConfig.put(name, ds);
                    }
                    else
                        oLog.infoForced(StringUtils.concat(0, "Ignoring 'res DataSource' \"", name, "\" because container supplies a JNDI context"));
                }
                else
                    oLog.error("Ignoring 'res' \""+name+"\", only 'javax.sql.DataSource' permitted for res 'type'");
            }
        }
        else if ("belvarex".equals(tagName))
        {
            // this never needs to be checked for, but it doesn't hurt
        }

    } // assesTagStart


    //----------------------------------------------------------------------------------
    // Shared/static retrieval methods
    //----------------------------------------------------------------------------------

    private Object getConfigObject()
    {
        return mConfig;
    }


    //----------------------------------------------------------------------------------
    // Static entry point for parsing a file
    //----------------------------------------------------------------------------------

    static Object getConfig(InputStream aStream)
    {
        Object config = null;

        try
        {
            // register a new instance of "this"
            ConfigReader cf = new ConfigReader();
            // On any parse failure the method returns null instead of a partial map, and the error
            // is logged.
            config = doParse(aStream, cf);
        }
        catch (Exception e)
        {
            // log here, probably a parse error
            oLog.error("Error processing prconfig.xml file.  File may be malformed.", e);
            oLog.error(e);
        }
        return config;
    }

    // do the work of building the parser
    private static Object doParse(InputStream aStream, ConfigReader cf)
        throws
        FileNotFoundException, IOException, ParserConfigurationException, SAXException
    {
        // create a "factory" for generating a parser
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // we dont' want to run a validating parser, just read it all
        saxParserFactory.setValidating(false);
        saxParserFactory.setNamespaceAware(true);

        // External entities are turned off, so entity references in the file never cause outside
        // resources to be read.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // create a parser instance from the factory
        SAXParser parser = saxParserFactory.newSAXParser();

        // The parser decodes the bytes by the encoding declared in the XML, UTF-8 by default.
        InputSource source = new InputSource(aStream);

        parser.parse(source, cf);

        return cf.getConfigObject();
    }

}
