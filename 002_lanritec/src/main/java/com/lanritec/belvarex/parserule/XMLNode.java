/*
 * A tree node that holds a tag name, a text value, SAX attributes and a path string, plus a parent
 * link and an ordered child list. Children go into an XMLNodeList that is created on the first
 * append. getFirstChild and getLastChild delegate to that list and return null while it does not
 * exist. The parent link holds only what setParentNode stores, so upward navigation needs that
 * call after each append.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.xml.sax.Attributes;

public class XMLNode {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: XMLNode.java 0 2019-10-10 14:59:40Z - $");

  private static final LogHelper oLog = new LogHelper(XMLNode.class);

  // name and value for this node
  private String tagValue = null;

  private String tagName = null;

  /**
   * Holds the SAX Attributes object exactly as passed in; both attribute lookups read through it.
   */
  private Attributes attributes = null;

  /**
   * Set only through the four-argument constructor or setPath; nothing here derives it from the
   * parent chain.
   */
  private String path = null;

  // parent of this node
  private XMLNode parentNode = null;

  // list of children
  private XMLNodeList listChildren = null;

  public XMLNode() {
    super();
  }

  public XMLNode(String name) {
    tagName = name;
  }

  public XMLNode(String name, String value) {
    tagName = name;
    tagValue = value;
  }

  public XMLNode(String name, Attributes attribs) {
    tagName = name;
    attributes = attribs;
  }

  public XMLNode(String name, String value, Attributes attribs) {
    tagName = name;
    tagValue = value;
    attributes = attribs;
  }

  public XMLNode(String name, String value, Attributes attribs, String parameterpath) {
    tagName = name;
    tagValue = value;
    attributes = attribs;
    path = parameterpath;
  }

  public void setNodeName(String name) {
    tagName = name;
  }

  public String getNodeName() {
    return tagName;
  }

  public String getNodeValue() {
    return tagValue;
  }

  public void setNodeValue(String parameterValue) {
    tagValue = parameterValue;
  }

  /**
   * A null subValue leaves the value unchanged; otherwise the text is concatenated, e.g. value
   * "ab" plus "c" becomes "abc".
   */
  public void appendToNodeValue(String subValue) {

    if (null != subValue) {
      tagValue = tagValue.concat(subValue);
    }
  }

  public void setAttributes(Attributes attribs) {
    attributes = attribs;
  }

  public Attributes getAttributes() {
    return attributes;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String parameterpath) {
    path = parameterpath;
  }

  /**
   * A missing attribute yields "" instead of null, so callers cannot tell an absent attribute from
   * an empty one.
   */
  public String getAttributeValue(String attributeName) {
    String retString = null;
    retString = attributes.getValue(attributeName);
    if (null == retString) {
      retString = "";
    }
    return retString;
  }

  /**
   * Returns null for a null name; otherwise returns a new detached node named after the attribute,
   * with value "" if the attribute is missing and with no parent, attributes or path.
   */
  public XMLNode getAttributeNode(String attributeName) {
    String retString = null;
    XMLNode retNode = null;
    if (null != attributeName) {
      retString = attributes.getValue(attributeName);
      if (null == retString) {
        retString = "";
      }
      retNode = new XMLNode(attributeName, retString);
    }
    return retNode;
  }

  /**
   * The child list is created on first use even when childNode is null; the list then drops the
   * null, so hasChildNodes stays false.
   */
  public XMLNode appendChild(XMLNode childNode) {

    if (null == listChildren) {
      listChildren = new XMLNodeList();
    }
    listChildren.addXMLNode(childNode);

    // the caller is responsible for setting the parent of the child
    return childNode;
  }

  /**
   * Returns the live list, or null before the first append; a list returned here reports a size of
   * 0 or more, never -1.
   */
  public XMLNodeList getChildNodes() {
    return listChildren;
  }

  public XMLNode getFirstChild() {
    XMLNode firstchild = null;

    if (null != listChildren) {
      firstchild = listChildren.getFirstNode();
    }

    return firstchild;
  }

  public XMLNode getLastChild() {
    XMLNode lastchild = null;

    if (null != listChildren) {
      lastchild = listChildren.getLastNode();
    }
    return lastchild;
  }

  public XMLNode getParentNode() {
    return parentNode;
  }

  /**
   * Returns true only when the list exists and holds at least one node; after appendChild(null)
   * the list exists with size 0, so this returns false.
   */
  public boolean hasChildNodes() {
    if (listChildren != null) {
      int size;
      size = listChildren.getSize();
      if (null != listChildren && size > 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public void setParentNode(XMLNode parentNodeToSet) {
    parentNode = parentNodeToSet;
  }

}
