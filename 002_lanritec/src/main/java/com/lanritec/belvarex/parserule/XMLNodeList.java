/*
 * An ordered list of XMLNode objects whose LinkedList is created on first add. It offers a forward
 * cursor through getNextNode, plus first, last, index and size access.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedList;

public class XMLNodeList {

  public static final String COPYRIGHT = "Copyright (c) 2005 Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register("$Id: XMLNodeList.java 0 2019-10-10 14:59:40Z - $");

  private static final LogHelper oLog = new LogHelper(XMLNodeList.class);

  /**
   * Starts at -1 so the first getNextNode moves to index 0; the cursor is shared by all callers
   * and no method resets it.
   */
  private int position = -1;

  private LinkedList nodeList = null;

  public void addXMLNode(XMLNode xmlNode) {

    if (null == nodeList) {
      nodeList = new LinkedList();
    }
    // Null nodes are dropped, but the backing list is still created.
    if (null != xmlNode) nodeList.add(xmlNode);
  }

  public XMLNode getNextNode() {

    XMLNode xmlNode = null;
    // The cursor is advanced before the bounds check, so past the end it keeps growing and every
    // call returns null.
    position++;

    if (null != nodeList && position < nodeList.size()) {
      xmlNode = (XMLNode) nodeList.get(position);
    }

    return xmlNode;
  }

  public XMLNode getFirstNode() {

    XMLNode xmlNode = null;

    if (null != nodeList && 0 < nodeList.size()) {
      xmlNode = (XMLNode) nodeList.getFirst();
    }

    return xmlNode;
  }

  public XMLNode getLastNode() {

    XMLNode xmlNode = null;

    if (null != nodeList && 0 < nodeList.size()) {
      xmlNode = (XMLNode) nodeList.getLast();
    }

    return xmlNode;
  }

  public XMLNode getNode(int pos) {

    XMLNode xmlNode = null;

    if (pos < nodeList.size()) {
      xmlNode = (XMLNode) nodeList.get(pos);
    }

    return xmlNode;
  }

  public int getSize() {
    // Returns -1 until the first add, which tells "never added to" apart from an empty list (0).
    int counter = -1;

    if (null != nodeList) {
      counter = nodeList.size();
    }
    return counter;
  }

}
