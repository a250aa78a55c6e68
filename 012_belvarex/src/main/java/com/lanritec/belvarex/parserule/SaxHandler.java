package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.services.ServiceHelper;

import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SaxHandler helper to handle error conditions during 
 * parsing.
 */
public class SaxHandler extends DefaultHandler
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Inc.";
  public static final String VERSION =  ModuleVersion.register("$Id: SaxHandler.java,v 1.2 2006/04/26 21:11:01 jdoe Exp $");
  /**
   * The Class is cached in a static field and looked up by name only on first use.
   */
  private static final LogHelper oLog = new LogHelper( SaxHandler.cachedSaxHandlerClass == null ? (SaxHandler.cachedSaxHandlerClass = classForName( "com.lanritec.belvarex.parserule.SaxHandler")) : SaxHandler.cachedSaxHandlerClass);

  // Error handling actionType
  //
  public static final int ACTION_DONOTHING = 1;
  public static final int ACTION_PAGE_MESSAGE = 2;
  public static final int ACTION_THROW = 3;

  // validation names
  //
  public static final String TAG_PERFORMVALIDATION = "pyPerformValidation";
  public static final String TAG_VALIDATEWHEN = "pyValidateWhen";
  
  public static final int VALIDATE_ALWAYS = 1;
  public static final int VALIDATE_NEVER  = 2;
  public static final int VALIDATE_WHEN   = 3;


  private String strPath = null;
  private String rootString = null;

  /**
   * A hashtable of tag keys corresponding to the data values 
   * of the XML parsed tags. E.g. tag='data_page/propName' tagKeys=['data_page/propName',
   * XMLNodeList]
   */
  protected HashMap tagKeys = new HashMap();

  // Keep arrays of attributes and CDATA
  //
  private HashMap attributeKeys = new HashMap();
  /**
   * A new buffer is started on every start tag; the enclosing element's buffer is kept on a stack
   * and resumed when the child ends, so text around children stays with the parent.
   */
  private StringBuffer charBuffer = null;
  private Stack bufferStack = new Stack();

  private ClipboardPage currentPage     = null;       // Hold page for context during parsing
  private int         actionType         = ACTION_DONOTHING;
  static Class cachedSaxHandlerClass;
  private SaxHandler() {}

  // Constructor supports saving some context during parsing
  //
  protected SaxHandler (ClipboardPage currentPage, int actionType)
  {
    this.currentPage  = currentPage;
    this.actionType   = actionType;
  }


  // warning(), error() and fatalError() are implemented
  // by the DefaultHandler class.
  // In this implementation, override these methods to throw an 
  // exception or add a page message.
  //
  public void warning(SAXParseException e) throws SAXException {
     // Taking advantage of having a page instance
     //
     if (actionType == ACTION_PAGE_MESSAGE) {
         // These branches dereference currentPage, so ACTION_PAGE_MESSAGE and ACTION_THROW need a
         // non-null page.
         currentPage.addMessage("Warning Found: " + e.getMessage());
     } else if (actionType == ACTION_THROW) {
         currentPage.addMessage("Warning Found: " + e.getMessage() + " Throwing an Exception ...");
         throw e;
     } else { 
         super.warning(e);
     }
  }



  public void error(SAXParseException e) throws SAXException {
     // Taking advantage of having a page instance
     //
     if (actionType == ACTION_PAGE_MESSAGE) {
         currentPage.addMessage("Error Found: " + e.getMessage());
     } else if (actionType == ACTION_THROW) {
         currentPage.addMessage("Error Found: " + e.getMessage()+ " Throwing an Exception ...");
         throw e;
     } else {     
        super.error(e);
     }

  }

  public void fatalError(SAXParseException e) throws SAXException {
    // Taking advantage of having a page instance
    //
    if (actionType != ACTION_DONOTHING) {
       currentPage.addMessage("Fatal Error Found: " + e.getMessage() + " Throwing an Exception ...");
       throw e;
    } else {
       super.fatalError(e);
    }
  }

  /**
   * Utility to obtain the root tag name (i.e. first node of the XML). Is to be
   * used <b>after</b> the parsing has been conducted.
   */
  public String getRootString() {
    return rootString;
  }

  // Handler methods for SAX
  //
  public void startElement(String uri, String name, String qName, Attributes atts) {
    if (strPath == null) {
      rootString = qName;
    }
    if (charBuffer != null) {
      bufferStack.push(charBuffer);
    }
    charBuffer = new StringBuffer();
    // The path joins the open tags with "/", e.g. root "a" then child "b" gives "a/b"; endElement
    // pops the last segment again.
    strPath = appendTag(strPath, qName);

    // make a copy of the attributes
    Attributes attrs = new AttributesImpl(atts);
    // Attributes are keyed by path, so a later sibling with the same path overwrites the earlier
    // entry; this is safe only because endElement reads it before the next sibling starts.
    attributeKeys.put(strPath, attrs);
  }

  public void endElement(String uri, String name, String qName) {
    Attributes attr = (Attributes) attributeKeys.get(strPath);
    // Leading and trailing whitespace is dropped, so an element holding only whitespace gets an
    // empty value.
    String tagValue = charBuffer.toString().trim();
    charBuffer = bufferStack.isEmpty() ? null : (StringBuffer) bufferStack.pop();

    XMLNode node = new XMLNode(qName, tagValue, attr, strPath);

    // Repeated elements with the same path collect into one list in document order.
    XMLNodeList nodeList = (XMLNodeList) tagKeys.get(strPath);
    if (nodeList == null) {
      nodeList = new XMLNodeList();
    }
    nodeList.addXMLNode(node);

    tagKeys.put(strPath, nodeList);

    // After the root element closes the path stays as the root name, since it has no "/"; strPath
    // is never reset to null, so rootString is set only by the first document this instance
    // parses.
    strPath = removeTag(strPath);
  }

  public void characters(char[] ch, int start, int length) {
    charBuffer.append(new String(ch, start, length));
  }

  private String appendTag(String path, String nodeName) {
    StringBuffer strPath = new StringBuffer();
    if (path == null) {
      strPath.append(nodeName);
    } else {
      strPath.append(path);
      strPath.append("/");
      strPath.append(nodeName);
    }
    return strPath.toString();
  }

  private String removeTag(String path) {
    String strPath = path;
    // A path with no "/" is returned unchanged.
    int lastIndex = path.lastIndexOf("/");
    if (lastIndex != -1) {
      strPath = path.substring(0, lastIndex);
    }
    return strPath;
  }

  // decideIfValidating()
  // This utility looks at a fragment of XML coming in and determines
  // if we should continue to parse/validate or just abort processing.
  //
  // Parms
  //   aThread - Rule thread 
  //   aRulePage - Page of the rule being processes
  //   aCurrentPage - Context for firing whens within PerformValidation
  //
  public static boolean decideIfValidating(PRThread aThread, ClipboardPage aRulePage, ClipboardPage aCurrentPage) {
    // our rule to decide for this incoming XML
    if (aRulePage == null) {
      // With no rule page there is nothing to check, so validation is skipped.
      return false;
    }

    boolean whenResult = false;
    String whenPropertyValue="";

    // Retrieve the contents of the rule to see if we
    // are going to perform validation or not.
    // We need to parse the "when" part if the validation value
    // is to to perform the validation when a property has been
    // set.
    int checkValidation = aRulePage.getInteger(TAG_PERFORMVALIDATION);

    // The when condition is evaluated only for VALIDATE_WHEN; for VALIDATE_ALWAYS whenResult stays
    // false and the final check alone returns true, and VALIDATE_NEVER or any other value returns
    // false.
    if (checkValidation == VALIDATE_WHEN) {
      whenPropertyValue = aRulePage.getString(TAG_VALIDATEWHEN);
      whenResult = ServiceHelper.evaluateWhen(
                   (PRThreadImpl)aThread,
                   null,           // no primary page
                    aCurrentPage,  // page, here for reference
                    whenPropertyValue);            
    }

    // Returns true when the rule says VALIDATE_ALWAYS, or says VALIDATE_WHEN and the condition
    // evaluates true.
    return (whenResult || (checkValidation == VALIDATE_ALWAYS));
  }

  // Loads a class by name, reporting a missing class as NoClassDefFoundError
  static Class classForName(String className){
    try{
          return Class.forName(className);
    } catch(ClassNotFoundException e){
          // A missing class is turned into an Error, so callers need not handle a checked
          // exception during static initialization.
          throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
