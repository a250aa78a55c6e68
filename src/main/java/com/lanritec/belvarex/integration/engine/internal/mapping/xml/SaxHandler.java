package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.parserule.XMLNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds an XMLNode tree from the parsed document.
 */
public class SaxHandler extends DefaultHandler
{
    private static final String VERSION = ModuleVersion.register("$Id: SaxHandler.java 40725 2012-12-04 04:00:32Z OtherAuthor $");

    private static final LogHelper oLog = new LogHelper( SaxHandler.class );

    // Validation action types
    public static final int ACTION_DONOTHING = 1;
    public static final int ACTION_PAGE_MESSAGE = 2;
    public static final int ACTION_THROW = 3;

    public static final String TAG_PERFORMVALIDATION = "pyPerformValidation";
    public static final String TAG_VALIDATEWHEN = "pyValidateWhen";

    public static final int VALIDATE_ALWAYS = 1;
    public static final int VALIDATE_NEVER = 2;
    public static final int VALIDATE_WHEN = 3;

    private String strPath = null;
    private XMLNode rootNode = null;
    private XMLNode currentNode = null;
    private String rootString = null;
    protected HashMap tagKeys = new HashMap();

    // Accumulates the character data of the current element.
    private StringBuilder charBuffer = null;

    // Store the page which should be used to store messages into after it detects an error.
    private ClipboardPage currentPage = null;

    // Store the action value
    private int actionType = ACTION_DONOTHING;

    // Not to be used: a page is required to store validation messages
    private SaxHandler()
    {
    }

    protected SaxHandler(ClipboardPage currentPage, int actionType)
    {
        this.currentPage = currentPage;
        this.actionType = actionType;
    }

    // These 3 methods report parser problems on the page according to actionType
    public void warning(SAXParseException e) throws SAXException
    {
        if (actionType == ACTION_PAGE_MESSAGE)
        {
            currentPage.addMessage("Warning Found: "+e.getMessage());
        }
        else if (actionType == ACTION_THROW)
        {
            currentPage.addMessage("Warning Found: "+e.getMessage()+" Throwing an Exception ...");
            throw e;
        }
        else
        {
            super.warning(e);
        }
    }

    public void error(SAXParseException e) throws SAXException
    {
        if (actionType == ACTION_PAGE_MESSAGE)
        {
            currentPage.addMessage("Error Found: "+e.getMessage());
        }
        else if (actionType == ACTION_THROW)
        {
            currentPage.addMessage("Error Found: "+e.getMessage()+" Throwing an Exception ...");
            throw e;
        }
        else
        {
            super.error(e);
        }
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        // Any action other than ACTION_DONOTHING records the fatal error and rethrows it, so
        // ACTION_PAGE_MESSAGE also stops the parse here.
        if (actionType != ACTION_DONOTHING)
        {
            currentPage.addMessage("Fatal Error Found: "+e.getMessage()+" Throwing an Exception ...");
            throw e; // throw the fatal error;
        }
        else
        {
            super.fatalError(e);
        }
    }

    public String getRootString()
    {
        return rootString;
    }

    public XMLNode getRootNode()
    {
        return rootNode;
    }

    // Element added
    public void startElement(String uri, String name, String qName, Attributes atts)
    {
        // strPath is null only before the first element, so rootString holds the document
        // element's qualified name.
        if ( strPath == null )
        {
            rootString = qName;
        }

        // We don't know if we have only one level of characterBuffer, have to associate with the node itself.
        // Have to insert the previous nodeValue since we could have more than one characterBuffer processing.
        if (charBuffer != null && currentNode != null)
        {
            String tagValue = charBuffer.toString().trim();
            currentNode.appendToNodeValue(tagValue);
        }
        charBuffer = new StringBuilder(); // renew buffer

        // The attributes are copied because the parser may reuse the Attributes object after this
        // call returns.
        Attributes attrs = new AttributesImpl(atts);
        strPath = appendTag(strPath, qName);

        String initValue = "";

        XMLNode node = new XMLNode(qName, initValue, attrs, strPath);

        if (currentNode == null)
        {
            node.setAttributes(attrs);
            currentNode = node;
            rootNode = node;
        }
        else {
            node.setAttributes(attrs);
            node.setParentNode(currentNode);
            currentNode.appendChild(node);
            currentNode = node;
        }
    }

    public void endElement(String uri, String name, String qName) // end tag
    {
        // insert the previous nodeValue -- since we could handle more than 1 level of nodes
        String tagValue = charBuffer.toString().trim();

        // Start a new buffer for the characters of the next element
        charBuffer = new StringBuilder(); // renew the buffer

        currentNode.appendToNodeValue(tagValue);

        // When finish appending, reset node back to point to its parent.
        currentNode = currentNode.getParentNode();

        // The path only loses its last "/" segment, so "a/b/c" becomes "a/b"; a single-segment
        // path stays as it is.
        strPath = removeTag(strPath);
    }

    /**
     * Character data event handler
     */
    public void characters(char[] ch, int start, int length) {
      // A parser may deliver one text run in several calls, so pieces are collected until the next
      // start or end tag.
      charBuffer.append(new String(ch, start, length));
    }

    private String appendTag(String path, String nodeName)
    {
        StringBuilder strPath = new StringBuilder();
        if (path == null)
            strPath.append(nodeName);
        else
        {
            strPath.append(path);
            strPath.append("/");
            strPath.append(nodeName);
        }

        return strPath.toString();
    }

    private String removeTag(String path)
    {
        String strPath = path;

        int lastIndex = path.lastIndexOf("/");
        if (lastIndex != -1)
        {
            strPath = path.substring(0, lastIndex);
        }

        return strPath;
    }
}
