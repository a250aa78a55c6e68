/*
 * Parses XML text with a SAX parser driven by XMLDataModelHandlerForSubstitution and returns the
 * handler's map; when a parameter page is given, it also stores the map there under "source". Any
 * failure, from parser set-up through parsing, is logged and rethrown as PRRuntimeException with
 * the original exception as its cause.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Shared runtime of the generated Rule-Parse-XML classes. A parse rule configured for element
 * substitution cannot use the "source" map the caller parsed for it, because substituted elements
 * need an occurrence number of their own: it parses the XML text again here with the
 * substitution-aware data model handler.
 */
public class ParseXMLBase
{
    public static final String VERSION = ModuleVersion.register("$Id: ParseXMLBase.java 0 2019-10-10 14:59:45Z - $");

    private static final LogHelper oLog = new LogHelper(ParseXMLBase.class);

    /**
     * Parses aXml into the 7.1 data model map (element path to property) that the parse wrapper
     * reads, giving the elements at aBaseNode and at the paths in aSubstitutableSet their own
     * occurrence numbers. The map is also put into aParamPage as "source", as the non-substituting
     * parse does, so that nested parse rules applied from this one read the same data.
     */
    public static Map parse71DataModel(String aXml, Set<String> aSubstitutableSet, String aBaseNode, ParameterPage aParamPage)
    {
        try
        {
            // Same parser set-up as the non-validating parse: namespace aware, no DOCTYPE and no
            // external entities.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setValidating(false);
            // setFeature throws for a feature the parser implementation does not recognise, so
            // with such a parser every call fails through the catch below.
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();

            XMLReader reader = parser.getXMLReader();
            reader.setFeature("http://xml.org/sax/features/namespaces", true);
            // With namespace-prefixes on, the handler also receives xmlns attributes and qualified
            // names along with the namespace URIs.
            reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

            XMLDataModelHandlerForSubstitution handler = new XMLDataModelHandlerForSubstitution(aBaseNode, aSubstitutableSet);
            // A null text becomes an empty string so that StringReader never receives null; the
            // parser then sees an empty document.
            parser.parse(new InputSource(new StringReader(aXml == null ? "" : aXml)), handler);

            Map saxOutputMap = handler.getProcessedData();
            // The map is stored only after a successful parse, so on failure the page keeps
            // whatever "source" it held before.
            if (aParamPage != null)
            {
                aParamPage.putObject("source", saxOutputMap);
            }
            return saxOutputMap;
        }
        catch (Exception e)
        {
            // e.getMessage() can be null, in which case the text ends in "Error: null".
            String errorMessage = "Failed to parse XML. Error: " + e.getMessage();
            oLog.error(errorMessage);
            throw new PRRuntimeException(errorMessage, e);
        }
    }
}
