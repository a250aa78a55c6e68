package com.lanritec.belvarex.exec.internal.basic.config;

import com.lanritec.belvarex.common.PREngineProvider;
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
 * ConfigReaderLegacy -- class that parses a legacy belvarex.xml file.
 *
 * Legacy file format: <entry key=... value=.../> tags nested inside <node name=...> tags.
 *
 * mConfig HashMap has keys constructed from the heirarchy
 *
**/

public class ConfigReaderLegacy extends DefaultHandler
{
    //------------------------------------------------------------------------------
    // Class Constants
    //------------------------------------------------------------------------------


    public static final String COPYRIGHT =
      "Copyright (c) 2005  Example Vendor Ltd.";


    public static final String VERSION = ModuleVersion.register("$Id: ConfigReaderLegacy.java 0 2019-10-10 14:58:58Z - $");

    // statics
    private static final LogHelper oLog = new LogHelper(ConfigReaderLegacy.class);

    // Instance variables
    // buffer for collecting String chunks as they get reported to us through characters(...)
    private CharArrayWriter mContents = new CharArrayWriter();

    // cache of name/value pairs defined in the legacy belvarex.xml
    private Map mConfig = new HashMap();

    // stack of string <node> paths
    private Stack mContextStack = new Stack();
    /**
     * The path of the enclosing node elements, each ending in "/", for example "a/b/". It is empty
     * at the top level.
     */
    private String mCurrentPath = "";

    // String that contains entries formated in the new tag
    private StringBuilder mNewFormat;

    public ConfigReaderLegacy()
    {
        // Builds an equivalent prconfig.xml document alongside the parse, which is logged once
        // parsing finishes.
        mNewFormat = new StringBuilder(8192);

        mNewFormat.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            .append(PREngineProvider.getSession().getSLineSeparator())
            .append("<belvarex>")
            .append(PREngineProvider.getSession().getSLineSeparator());
    }


    //------------------------------------------------------------------------------
    // ContentHandler Methods (characters, endElement, starElement)
    //------------------------------------------------------------------------------

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        mContents.write(ch, start, length);
    } // characters


    public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException
    {

        assesTagEnd(localName, mContents.toString());
    } // endElement


    public void startElement(String nameSpaceURI, String localName, String qName, Attributes attributes) throws SAXException
    {
        // start of a new tag, reset the buffer
        mContents.reset();
        assesTagStart(localName, attributes);
    } // startElement


    //----------------------------------------------------------------------------------
    // Remaining methods (alphabetical list)
    //----------------------------------------------------------------------------------

    public void assesTagEnd(String tagName, String content)
    {

        if (content != null && content.trim().length() > 0)
        {
            oLog.error("Unexpected content for tag \"" + tagName + "\" (" + content + ") ignored");
        }

        // Every node end pops the stack, so each node start must push exactly once, including an
        // invalid one.
        if ("node".equals(tagName))
            mCurrentPath = (String) mContextStack.pop();

    } // assesTagEnd


    public void assesTagStart(String tagName, Attributes attributes)
    {

        if ("entry".equals(tagName))
        {

            String name = attributes.getValue("key");
            String value = attributes.getValue("value");
            name = ConfigReader.normalizeName(name);

            if (name == null || value == null)
                oLog.error("Invalid 'entry' name or value ignored: Name = \""+name+"\" Value = \""+value+"\"");
            else
            {
                // The key is the enclosing node path plus the entry name. For example, the entry
                // "x" inside nodes "a" and "b" becomes "a/b/x".
                String fullname = StringUtils.concat(2, mCurrentPath, name);
                mConfig.put(fullname, value);

                // Attribute values are copied as-is without XML escaping, so a quote or ampersand
                // in the value produces malformed output in the logged text.
                mNewFormat.append("\t<env name=\"").append(fullname)
                    .append("\" value=\"").append(value).append("\" />")
                    .append(PREngineProvider.getSession().getSLineSeparator());
            }
        }
        else if ( "node".equals(tagName))
        {
            String name = attributes.getValue("name");
            name = ConfigReader.normalizeName(name);

            if ( name == null )
            {
                oLog.error("Invalid 'node' name ignored: Name = \""+name+"\"");
                // keep the stack balanced with the pop done at the end of every <node>
                mContextStack.push(mCurrentPath);
            }
            else
            {
                name = StringUtils.concat(2, name, "/");
                mContextStack.push(mCurrentPath);
                mCurrentPath = StringUtils.concat(0, mCurrentPath, name);
            }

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
            ConfigReaderLegacy crl = new ConfigReaderLegacy();
            config = doParse(aStream, crl);

            // Runs only after a successful parse. On failure the new-format text is never logged,
            // and null is returned.
            crl.mNewFormat.append("</belvarex>")
                .append(PREngineProvider.getSession().getSLineSeparator());


            oLog.infoForced("Found legacy belvarex.xml file, equivalent new format is:\n" + crl.mNewFormat);
        }
        catch (Exception e)
        {
            // log here, probably a parse error
            oLog.error(e);
        }
        return config;
    }


    // do the work of building the parser
    private static Object doParse(InputStream aStream, ConfigReaderLegacy cf)
        throws
        FileNotFoundException, IOException, ParserConfigurationException, SAXException
    {
        // create a "factory" for generating a parser
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // we dont' want to run a validating parser, just read it all
        saxParserFactory.setValidating(false);
        saxParserFactory.setNamespaceAware(true);
        // External entities are turned off, as in ConfigReader.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // create a parser instance from the factory
        SAXParser parser = saxParserFactory.newSAXParser();

        InputSource source = new InputSource(aStream);

        parser.parse(source, cf);

        return cf.getConfigObject();
    }

}
