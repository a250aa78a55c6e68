/*
 * Holds, in insertion order, the XMLNode entries recorded under one tag path, with a forward
 * cursor plus first, last and indexed access. The backing list is created on the first add, so
 * before any add every getter returns null and getSize returns -1.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedList;

/**
 * The XML nodes found under one tag path.
 */
public class XMLNodeList
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: XMLNodeList.java,v 1.2 2006/04/26 21:11:00 jdoe Exp $");
  private static final LogHelper oLog = new LogHelper( XMLNodeList.cachedXMLNodeListClass == null ? (XMLNodeList.cachedXMLNodeListClass = classForName( "com.lanritec.belvarex.parserule.XMLNodeList")) : XMLNodeList.cachedXMLNodeListClass);

  /**
   * Starts at -1 so that the first getNextNode call moves to index 0; nothing resets it.
   */
  private int           position = -1;
  private LinkedList    nodeList = null;
  static Class cachedXMLNodeListClass;
  
  /**
   * Constructor for XMLNodeList
   */
  public XMLNodeList() {
  }

  public void addXMLNode(XMLNode xmlNode) {
    if ( nodeList == null )
      nodeList = new LinkedList();

    // A null node still creates the list but adds nothing, so the size is then 0 rather than -1.
    if ( xmlNode != null)
      nodeList.add(xmlNode);
  }


  public XMLNode getNextNode() {
     // Advances before the bounds check, so each call past the end returns null and moves the
     // cursor further on.
     position++;
     XMLNode node = null;
     if ( ((null != nodeList)) && (position < nodeList.size()) ) {
       node = (XMLNode)nodeList.get(position);
    }
    return node;
  }

  public XMLNode getFirstNode() {
     XMLNode node = null;
     if ( ((null != nodeList)) && ( 0 < nodeList.size())) {
       node = (XMLNode)nodeList.get(0);
    }
    return node;
  }

  public XMLNode getLastNode() {
     XMLNode node = null;
     if ((null != nodeList) && (0 < nodeList.size())) {
       node = (XMLNode)nodeList.get(nodeList.size() - 1);
    }
    return node;
  }

  public XMLNode getNode(int position) {
    XMLNode node = null;
    if ( position < nodeList.size()) {
      node = (XMLNode)nodeList.get(position);
    }
    return node;
  }

  public int getSize() {
    int counter = -1;
    if (null != nodeList ) {
      counter = nodeList.size();
    }
    return counter;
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
