/*
 * Parses an XML input stream with a namespace-aware, non-validating DOM builder, then walks the
 * resulting element tree recursively to build JSPTreeNode objects. parseXMLDocument handles the
 * parse and turns each kind of failure into a JSPException, keyed by the failure kind and the
 * location. convert then descends from the root element, passing each new node down as the parent
 * of its children. Instances hold no fields, so one instance can serve any number of parses.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an XML descriptor of the JSP compiler (a tag library descriptor, .tld) into a tree of
 * JSPTreeNode: one node for each element, with its attributes and, as its body, the trimmed
 * text directly inside it. The document type the descriptor names is not fetched: descriptors
 * are read without validation, so no DTD has to be reachable.
 */
final class JSPParserUtilities
{
    private static final String VERSION = ModuleVersion.register("$Id: JSPParserUtilities.java 69724 2013-09-24 19:19:02Z SampleUser $");

    static JSPParserUtilities createParserUtils()
    {
        return new JSPParserUtilities();
    }

    /**
     * Parses the XML document of aIn (named aLocation in messages) and returns the node of its
     * root element.
     */
    JSPTreeNode parseXMLDocument(String aLocation, InputStream aIn) throws JSPException
    {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With namespace awareness, getLocalName gives the name without its prefix, which
            // convert prefers.
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Every external entity, the DOCTYPE's DTD included, resolves to empty input, so the
            // parser never opens a file or the network for it.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource source = new InputSource(aIn);
            // The system id gives relative references a base and lets parser messages name the
            // location.
            source.setSystemId(aLocation);
            document = builder.parse(source);
        } catch (ParserConfigurationException e) {
            // Each message key is followed by a tab and the location, and the original exception
            // is kept as the cause.
            throw new JSPException("JSP-XMLParserConfiguration\t" + aLocation, e);
        } catch (SAXException e) {
            throw new JSPException("JSP-XMLParse\t" + aLocation, e);
        } catch (IOException e) {
            throw new JSPException("JSP-XMLRead\t" + aLocation, e);
        }
        // The root element is converted with a null parent, so the returned node is the top of the
        // tree.
        return convert(document.getDocumentElement(), null);
    }

    private JSPTreeNode convert(Element aElement, JSPTreeNode aParent)
    {
        // For example, "jsp:tag" gives "tag". When an element has no local name, as with elements
        // created without namespace support, the full tag name is used.
        String name = aElement.getLocalName() != null ? aElement.getLocalName() : aElement.getTagName();
        JSPTreeNode node = new JSPTreeNode(name, aParent);

        NamedNodeMap attributes = aElement.getAttributes();
        for (int attrIdx = 0; attrIdx < attributes.getLength(); attrIdx++) {
            Node attribute = attributes.item(attrIdx);
            // Attributes are stored under their qualified name, prefix included, with their values
            // as the DOM gives them.
            node.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }

        // The buffer stays null until the first text piece, so elements with no text allocate
        // nothing.
        StringBuilder body = null;
        NodeList children = aElement.getChildNodes();
        for (int childIdx = 0; childIdx < children.getLength(); childIdx++) {
            Node child = children.item(childIdx);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Element children recurse with node as their parent. The returned node is not
                // kept here.
                convert((Element) child, node);
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (body == null) {
                    body = new StringBuilder();
                }
                body.append(child.getNodeValue());
            }
        }
        if (body != null) {
            String text = body.toString().trim();
            // Text that is only whitespace, such as indentation between child elements, leaves
            // setBody uncalled.
            if (text.length() > 0) {
                node.setBody(text);
            }
        }
        return node;
    }
}
