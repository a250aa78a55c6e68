/*
 * Builds SAX parsers that refuse document type declarations and have external entities and
 * XInclude turned off. Each call creates a new factory and a new parser, so no parser is shared
 * between callers.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * SAX parsers for the descriptors of deploy archives (Application.xml and the like). The parsers
 * read no document type declarations and no external entities, so a descriptor cannot make them
 * read files or hosts.
 */
public final class SAXParserUtils
{
    private static final String VERSION = ModuleVersion.register("$Id: SAXParserUtils.java $");

    private SAXParserUtils()
    {
    }

    /**
     * @return a new namespace-unaware parser; a parser that cannot be configured so throws
     */
    public static SAXParser getParser() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With this feature, a document carrying a DOCTYPE fails to parse. A factory that does not
        // know a feature throws from setFeature, so getParser fails rather than return a parser
        // without that setting.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        return factory.newSAXParser();
    }
}
