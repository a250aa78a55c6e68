/*
 * Builds a tree of XMLNode objects from SAX parse events and decides how parser problems are
 * reported. The handler keeps a slash-separated path of the open element names. startElement
 * compares the depth of that path with the depth of the current node's path to attach each new
 * node as a sibling, a child, or under an ancestor. characters fills a text buffer that is reset
 * at each element start, and endElement stores that text and pops the path. A static helper reads
 * a rule page to decide whether validation applies.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.services.ServiceHelper;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register(
    "$Id: SaxHandler.java,v 1.3 2006/09/01 14:41:47 jdoe Exp $");
  /**
   * Assigned once in the static block at the end of the class.
   */
  private static final LogHelper oLog;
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
  /**
   * Keyed by element path, so a later element with the same path replaces the earlier attributes.
   */
  private HashMap attributeKeys = new HashMap();
  private StringBuffer charBuffer = null;
  private ClipboardPage currentPage = null;
  /**
   * Holds one of the ACTION_ constants; the default of 1 means parser problems are passed to
   * DefaultHandler.
   */
  private int actionType = 1;

  /**
   * Hiding the no-argument constructor makes subclasses supply a page and an action mode.
   */
  private SaxHandler()
  {
  }

  protected SaxHandler(ClipboardPage currentPage, int actionType)
  {
    this.currentPage = currentPage;
    this.actionType = actionType;
  }

  public void warning(SAXParseException e) throws SAXException
  {
    // Mode 2 records the message and lets parsing go on, mode 3 records it and rethrows, and any
    // other mode falls to DefaultHandler, which ignores warnings.
    if (this.actionType == 2)
      this.currentPage.addMessage("Warning Found: " + e.getMessage());
    else
    {
      if (this.actionType == 3)
      {
        this.currentPage.addMessage("Warning Found: " + e.getMessage() + " Throwing an Exception ...");

        throw e;
      }

      super.warning(e);
    }
  }

  public void error(SAXParseException e)
    throws SAXException
  {
    if (this.actionType == 2)
      this.currentPage.addMessage("Error Found: " + e.getMessage());
    else
    {
      if (this.actionType == 3)
      {
        this.currentPage.addMessage("Error Found: " + e.getMessage() + " Throwing an Exception ...");

        throw e;
      }

      super.error(e);
    }
  }

  public void fatalError(SAXParseException e)
    throws SAXException
  {
    // Every mode except 1 records the message before throwing; mode 1 still ends the parse,
    // because DefaultHandler.fatalError throws too.
    if (this.actionType != 1)
    {
      this.currentPage.addMessage("Fatal Error Found: " + e.getMessage() + " Throwing an Exception ...");

      throw e;
    }
    super.fatalError(e);
  }

  public String getRootString()
  {
    return this.rootString;
  }

  public XMLNode getRootNode()
  {
    return this.rootNode;
  }

  public void startElement(String uri, String name, String qName, Attributes atts)
  {
    // strPath is null only before the first element, because removeTag never shortens a path that
    // has no slash, so rootString is set once.
    if (this.strPath == null)
    {
      this.rootString = qName;
    }

    // Resetting the buffer here means tagValue below is always empty; the real text is stored in
    // endElement.
    this.charBuffer = new StringBuffer();

    this.strPath = appendTag(this.strPath, qName);

    Attributes attrs = new AttributesImpl(atts);

    // The copy keeps the attributes usable after this callback returns.
    this.attributeKeys.put(this.strPath, attrs);

    String tagValue = this.charBuffer.toString().trim();

    XMLNode node = new XMLNode(qName, tagValue, attrs, this.strPath);

    if (this.currentNode == null)
    {
      node.setAttributes(attrs);
      this.currentNode = node;
      this.rootNode = node;
    }
    else
    {
      // Place the new node by comparing its path depth with the current node's
      StringTokenizer currentToken = new StringTokenizer(this.currentNode.getPath(), "/");
      StringTokenizer newNodeToken = new StringTokenizer(this.strPath, "/");
      int currentTokenSize = currentToken.countTokens();
      int newNodeTokenSize = newNodeToken.countTokens();

      // Equal depth means a sibling: with current "a/b" and new "a/c", both have depth 2, so the
      // node goes under "a".
      if ((currentTokenSize == newNodeTokenSize) && (
        (this.currentNode.getParentNode() != null)))
      {
        XMLNode currentNodeParent = this.currentNode.getParentNode();
        node.setParentNode(currentNodeParent);
        currentNodeParent.appendChild(node);
        node.setAttributes(attrs);
        this.currentNode = node;
      }
      else if (currentTokenSize < newNodeTokenSize)
      {
        // A deeper path whose current node has no children yet becomes its direct child.
        if (this.currentNode.getChildNodes() == null)
        {
          node.setParentNode(this.currentNode);
          node.setAttributes(attrs);
          this.currentNode.appendChild(node);
          this.currentNode = node;
        }
        else
        {
          // Reads the new path's names from the first one, stepping into the last child whenever
          // its name matches the next name, then appends the node to wherever the walk stops.
          while (currentTokenSize <= newNodeTokenSize)
          {
            XMLNodeList childNodes = this.currentNode.getChildNodes();

            if (childNodes != null)
            {
              XMLNode child = childNodes.getLastNode();
              String nodeName = child.getNodeName();
              String nextElemName = newNodeToken.nextToken();

              if (nodeName.equals(nextElemName))
              {
                this.currentNode = child;
              }
            }
            currentTokenSize++;
          }

          node.setParentNode(this.currentNode);
          node.setAttributes(attrs);
          this.currentNode.appendChild(node);
          this.currentNode = node;
        }
      }
      else if ((currentTokenSize > newNodeTokenSize) && ((this.currentNode.getParentNode() instanceof XMLNode)))
      {
        XMLNode currentNodeParent = null;

        while (currentTokenSize >= newNodeTokenSize)
        {
          if (this.currentNode != null)
          {
            currentNodeParent = this.currentNode.getParentNode();
            this.currentNode = currentNodeParent;
          }

          currentTokenSize--;
        }

        node.setParentNode(currentNodeParent);
        node.setAttributes(attrs);

        // With no parent found, the node is left unattached but still becomes the current node.
        if (currentNodeParent != null)
        {
          currentNodeParent.appendChild(node);
        }

        this.currentNode = node;
      }
    }
  }

  public void endElement(String uri, String name, String qName)
  {
    String tagValue = this.charBuffer.toString().trim();
    XMLNode tempNode = null;

    // The closing element is either the current node or its last child; any other case sets no
    // value.
    if (this.currentNode.getNodeName().equals(qName))
    {
      this.currentNode.setNodeValue(tagValue);
    }
    else
    {
      XMLNodeList childNodes = this.currentNode.getChildNodes();

      if (childNodes != null)
      {
        XMLNode node = childNodes.getLastNode();

        if (node.getNodeName().equals(qName))
        {
          tempNode = node;
        }

        if (tempNode != null)
        {
          tempNode.setNodeValue(tagValue);
        }
      }
    }

    // Popping the last name keeps strPath in step with the element nesting.
    this.strPath = removeTag(this.strPath);
  }

  public void characters(char[] ch, int start, int length)
  {
    // SAX may split one text run over several calls, so the pieces are joined.
    this.charBuffer.append(new String(ch, start, length));
  }

  /**
   * Example: a null path with "a" gives "a", and "a" with "b" gives "a/b".
   */
  private String appendTag(String path, String nodeName)
  {
    StringBuffer strPath = new StringBuffer();

    if (path == null)
    {
      strPath.append(nodeName);
    }
    else
    {
      strPath.append(path);
      strPath.append("/");
      strPath.append(nodeName);
    }

    return strPath.toString();
  }

  /**
   * Example: "a/b" gives "a", while "a" has no slash and comes back unchanged.
   */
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

  /**
   * A pyPerformValidation of 1 always validates, 3 validates only when the when rule named in
   * pyValidateWhen is true for aCurrentPage, and any other value does not validate. aThread must
   * be a PRThreadImpl, or the cast throws ClassCastException.
   */
  public static boolean decideIfValidating(PRThread aThread, ClipboardPage aRulePage, ClipboardPage aCurrentPage)
  {
    if (aRulePage == null)
    {
      return false;
    }

    boolean whenResult = false;
    String whenPropertyValue = "";
    int checkValidation = aRulePage.getInteger("pyPerformValidation");

    if (checkValidation == 3)
    {
      whenPropertyValue = aRulePage.getString("pyValidateWhen");

      whenResult = ServiceHelper.evaluateWhen((PRThreadImpl)aThread, null, aCurrentPage, whenPropertyValue);
    }

    // whenResult stays false unless the value is 3, so mode 2 returns false.
    return (whenResult) || (checkValidation == 1);
  }

  static
  {
    oLog = new LogHelper(SaxHandler.class);
  }
}
