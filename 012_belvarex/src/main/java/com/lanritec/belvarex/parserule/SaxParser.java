package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.io.Reader;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler collecting the nodes of an XML document keyed by tag path.
 */
public class SaxParser
  extends DefaultHandler
{
  public static final String COPYRIGHT = "Copyright (c) 2003 Acme Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: SaxParser.java,v 1.4 2006/06/06 20:49:34 asmith Exp $");
  private String strPath = null;
  private String rootString = null;
  private static final LogHelper oLog = new LogHelper( SaxParser.cachedSaxParserClass == null ? (SaxParser.cachedSaxParserClass = classForName( "com.lanritec.belvarex.parserule.SaxParser")) : SaxParser.cachedSaxParserClass);

  private HashMap tagKeys = new HashMap();

  private HashMap attributeKeys = new HashMap();

  private StringBuffer charBuffer = null;

  private Stack bufferStack = new Stack();

  static Class cachedSaxParserClass;

  /** 
   * Constructor for SaxParser
   */
  public SaxParser() {
    super();
  }

  /**
   * Utility to obtain the root tag name (i.e. first node of the XML). Is to be used <b>after</b> the parsing has 
   * been conducted.
   */
  public String getRootString() {
    return rootString;
  }

  /**
   * Parses the XML from the reader and returns the node lists keyed by tag path.
   */
  public HashMap parse(Reader reader)
    throws PRException
  {
    InputSource source;
    XMLReader parser;

    try {
      source = new InputSource(reader);
      // Asks for the Xerces parser by class name, so creation fails and is reported as a
      // PRException when that parser is not on the classpath.
      parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      // do not resolve external entities or DTDs
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Only the content handler is set; no error handler is registered.
      parser.setContentHandler(this);
    }
    catch (Exception e) {
      String msg = "Caught exception creating SAX parser instance";
      oLog.error(msg,e);
      throw new PRException(msg, e);
    }

    try {
      parser.parse(source);
    }
    catch (Exception e) {
      String msg = "Caught exception SAX parsing XML";
      // After a failed parse the map is dropped, so a later parse on this instance would fail with
      // a NullPointerException in endElement.
      tagKeys = null;
      oLog.error(msg,e);
      throw new PRException(msg, e);
    }

    // Maps each tag path, e.g. "root/item", to an XMLNodeList holding every element found at that
    // path.
    return tagKeys;
  }

  // Handler methods
  public void startElement(String uri, String name, String qName, Attributes atts) {
    // Only the first start tag sets the root name, because strPath stays non-null after that.
    if (strPath == null)
      rootString = qName;

    if (charBuffer != null)
      bufferStack.push(charBuffer);
    charBuffer = new StringBuffer();
    strPath = appendTag(strPath, qName);

    // make a copy of the attributes
    Attributes attrs = new AttributesImpl(atts);
    attributeKeys.put(strPath, attrs);

  }

  public void endElement(String uri, String name, String qName) {
    Attributes attr = (Attributes)attributeKeys.get(strPath);
    // Each element has its own buffer, so the parent's value holds its own text and not the
    // text of its children.
    String tagValue = charBuffer.toString().trim();
    charBuffer = bufferStack.isEmpty() ? null : (StringBuffer)bufferStack.pop();

    XMLNode node = new XMLNode(qName, tagValue, attr, strPath);

    XMLNodeList nodeList = (XMLNodeList)tagKeys.get(strPath);
    if (nodeList == null)
      nodeList = new XMLNodeList();
    nodeList.addXMLNode(node);

    // Elements with the same path are appended in document order to one list.
    tagKeys.put(strPath, nodeList);

    strPath = removeTag(strPath);
  }

  public void characters(char ch[], int start, int length) {
    charBuffer.append(new String(ch, start, length));
  }

  private String appendTag(String path, String nodeName) {
    StringBuffer strPath = new StringBuffer();
    if (path == null) {
      strPath.append(nodeName);
    }
    else {
      strPath.append(path);
      strPath.append("/");
      strPath.append(nodeName);
    }
    return strPath.toString();
  }

  private String removeTag(String path) {
    String strPath = path;
    int lastIndex = path.lastIndexOf("/");
    if (lastIndex != -1) {
      strPath = path.substring(0, lastIndex);
    }
    return strPath;
  }
  // Loads a class by name, reporting a missing class as NoClassDefFoundError
  //
  static Class classForName(String className){
    try{
          return Class.forName(className);
    } catch(ClassNotFoundException e){
          throw new NoClassDefFoundError(e.getMessage());
    }
  } 
}
