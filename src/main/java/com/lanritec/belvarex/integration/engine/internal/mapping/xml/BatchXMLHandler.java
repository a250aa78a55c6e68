/*
 * Runs a namespace-aware SAX parse over each sample with one shared handler, so nodes found in
 * later samples merge into the tree built from earlier ones. startElement finds or creates the
 * node of each element, through rootNode at document level or PRPCXMLNode.child below it, and
 * pushes a Frame. characters collects text into the top frame, and endElement pops that frame and
 * records its text on the node. mFirstRoot and mLastRoot chain the distinct document elements
 * through setNext.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a batch of sample XML documents into one document model of {@link PRPCXMLNode}s: an
 * element name met at the same place in several occurrences or samples is one node, which is a
 * list when it repeats under one parent element, and collects the attributes and text types of
 * all occurrences. The rule generator builds the classes and properties of a data model from it.
 */
public class BatchXMLHandler extends DefaultHandler
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** One open element: its node, the child names met in it so far, its text. */
    private static final class Frame
    {
        final PRPCXMLNode node;
        /**
         * Keys are "{uri}name". A repeated key within one occurrence of the parent makes that
         * child a list.
         */
        final Set<String> seenChildren = new HashSet<String>();
        final StringBuilder text = new StringBuilder();
        boolean hasChildElements = false;

        Frame(PRPCXMLNode aNode)
        {
            node = aNode;
        }
    }

    private PRPCXMLNode mFirstRoot;
    private PRPCXMLNode mLastRoot;
    /**
     * Holds the open elements with the innermost on top; it is empty between documents.
     */
    private final Deque<Frame> mOpen = new ArrayDeque<Frame>();

    /**
     * Only getDocumentModel creates a handler, and it uses that one handler for all samples so
     * their roots and nodes are shared.
     */
    private BatchXMLHandler()
    {
    }

    /**
     * The document model of the given samples.
     *
     * @param aSources the sample documents
     * @return the first document element's node (further distinct document elements follow by
     *         {@link PRPCXMLNode#getNext()}), null when no source holds an element
     * @throws SAXException when a sample is not well-formed XML
     * @throws IOException when a sample cannot be read
     * @throws ParserConfigurationException when no namespace aware parser is at hand
     */
    public static PRPCXMLNode getDocumentModel(InputSource[] aSources) throws SAXException, IOException, ParserConfigurationException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Secure processing and the disabled external entities and external DTD loading keep
        // parsing to the sample text itself.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        BatchXMLHandler handler = new BatchXMLHandler();
        for (InputSource source : aSources)
        {
            // Null entries are skipped; with no usable source, or an empty array, the result is
            // null.
            if (source == null)
            {
                continue;
            }
            // Each sample gets a new parser, while the handler and its merged tree carry over.
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, handler);
            // After a well-formed document every start tag has been closed, so the stack is
            // already empty. A parse error leaves by exception before this line.
            handler.mOpen.clear();
        }
        return handler.mFirstRoot;
    }

    @Override
    public void startElement(String aUri, String aLocalName, String aQName, Attributes aAttributes)
    {
        // Falls back to the qualified name when the parser gives no local name.
        String name = aLocalName == null || aLocalName.length() == 0 ? aQName : aLocalName;
        PRPCXMLNode node;
        Frame parent = mOpen.peek();
        if (parent == null)
        {
            node = rootNode(name, aUri);
        }
        else
        {
            parent.hasChildElements = true;
            node = parent.node.child(name, aUri);
            // In <a><b/><b/></a>, b is marked a list at the second b. In
            // <r><a><b/></a><a><b/></a></r> b is not a list, because each occurrence of a has a
            // fresh frame, but a itself becomes one.
            if (! parent.seenChildren.add("{" + aUri + "}" + name))
            {
                node.markList();
            }
        }
        for (int i = 0; i < aAttributes.getLength(); i++)
        {
            String attrName = aAttributes.getLocalName(i);
            if (attrName == null || attrName.length() == 0)
            {
                attrName = aAttributes.getQName(i);
            }
            // Attributes of every occurrence collect in the node's set, so an attribute seen once
            // in any sample appears in the model.
            node.addAttribute(aAttributes.getURI(i), attrName);
        }
        mOpen.push(new Frame(node));
    }

    @Override
    public void characters(char[] aChars, int aStart, int aLength)
    {
        Frame frame = mOpen.peek();
        if (frame != null)
        {
            // SAX may deliver one text in several chunks, so they are appended here and used only
            // at the end tag.
            frame.text.append(aChars, aStart, aLength);
        }
    }

    @Override
    public void endElement(String aUri, String aLocalName, String aQName)
    {
        Frame frame = mOpen.pop();
        // Text of an element that holds child elements is dropped. A leaf's text is trimmed, and
        // whitespace-only text adds nothing.
        if (! frame.hasChildElements)
        {
            frame.node.addText(frame.text.toString().trim());
        }
    }

    /** The node of a document element: the same name in another sample is the same node. */
    private PRPCXMLNode rootNode(String aName, String aUri)
    {
        String uri = aUri == null ? "" : aUri;
        // Walks the root chain linearly; both the name and the namespace must match, with a null
        // namespace counting as empty.
        for (PRPCXMLNode node = mFirstRoot; node != null; node = node.getNext())
        {
            if (aName.equals(node.getName()) && uri.equals(node.getUri()))
            {
                return node;
            }
        }
        PRPCXMLNode node = new PRPCXMLNode(aName, uri, null);
        if (mLastRoot == null)
        {
            mFirstRoot = node;
        }
        else
        {
            mLastRoot.setNext(node);
        }
        mLastRoot = node;
        return node;
    }
}
