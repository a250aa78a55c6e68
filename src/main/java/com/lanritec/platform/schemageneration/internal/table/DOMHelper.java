/*
 * Wraps the JDK DOM and transformer APIs for table XML. parseXML turns a string into a Document,
 * constructNewDocument gives an empty one to build on, and writeDocumentToString serializes a
 * Document back to a string. Each call gets its own DocumentBuilder or Transformer from a new
 * factory, so no parser state is shared between calls. The attribute helpers return Optional so
 * that an absent attribute stays distinct from one whose value is empty, and
 * nodeListToElementStream lets callers walk child lists as streams of elements.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reading and writing of the XML form of tables and views.
 */
public final class DOMHelper
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private DOMHelper()
    {
    }

    public static Document parseXML(String xml) throws XmlParseErrorException
    {
        try
        {
            return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            // Configuration, malformed-XML and read failures all surface as one
            // XmlParseErrorException, with the cause kept.
            throw new XmlParseErrorException("Unable to parse XML", e);
        }
    }

    public static Document constructNewDocument() throws SchemaGenerationException
    {
        try
        {
            return newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new SchemaGenerationException("Unable to create an XML document", e);
        }
    }

    public static String writeDocumentToString(Document doc) throws SchemaGenerationException
    {
        try
        {
            StringWriter writer = new StringWriter();
            // The factory's no-argument transformer copies the DOM unchanged into the writer,
            // using its default output settings.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        }
        catch (TransformerException e)
        {
            throw new SchemaGenerationException("Unable to write XML document", e);
        }
    }

    /**
     * @return the attribute's value, empty when the element has no such attribute
     */
    public static Optional<String> getStringAttribute(Element element, String name)
    {
        // getAttribute alone gives an empty string for a missing attribute, so hasAttribute is
        // checked first: a="" yields Optional.of("") while a missing a yields empty.
        return element.hasAttribute(name) ? Optional.of(element.getAttribute(name)) : Optional.empty();
    }

    /**
     * @return true for "true" in any case, false for any other value, empty when the attribute is absent
     */
    public static Optional<Boolean> parseBooleanAttribute(Element element, String name)
    {
        // Boolean.parseBoolean ignores case, so "TRUE" gives true, and "yes", "1" or an empty
        // value give false.
        return getStringAttribute(element, name).map(Boolean::parseBoolean);
    }

    /**
     * @throws NumberFormatException if the attribute is present but not an integer
     */
    public static Optional<Integer> parseIntegerAttribute(Element element, String name)
    {
        // The value is trimmed first, so " 12 " gives 12; "abc" throws instead of giving empty.
        return getStringAttribute(element, name).map(value -> Integer.valueOf(value.trim()));
    }

    /**
     * @return the elements of the list in document order; other nodes are skipped
     */
    public static Stream<Element> nodeListToElementStream(NodeList nodes)
    {
        // The type check drops text, comment and other non-element nodes before the cast, so the
        // cast never fails.
        return IntStream.range(0, nodes.getLength())
                        .mapToObj(nodes::item)
                        .filter(node -> node.getNodeType() == Node.ELEMENT_NODE)
                        .map(Element.class::cast);
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
}
