/*
 * Groups chart XML nodes under one node-type string and keeps them in insertion order in an
 * untyped ArrayList. Callers add nodes either ready-built or from separate fields, and can read or
 * replace the whole list.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class ChartNodesList
{

  public static final String COPYRIGHT = "Copyright (c) 2006  "+"Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register ( "$Id: ChartNodesList.java 0 2019-10-10 14:59:43Z - $" );
  
  /**
   * The getter returns this same list object, so changes made through it change this container;
   * the setter swaps in the caller's list.
   */
  private ArrayList alChildNodes = new ArrayList();
  
  private String strNodeType;

  ChartNodesList(String nodetype)
  {
    strNodeType = nodetype;
  }
  
  public ArrayList getAlChildNodes()
  {
    return alChildNodes;
  }

  public void setAlChildNodes(ArrayList aAlChildNodes)
  {
    this.alChildNodes = aAlChildNodes;
  }

  public String getStrNodeType()
  {
    return strNodeType;
  }

  public void setStrNodeType(String aStrNodeType)
  {
    this.strNodeType = aStrNodeType;
  }

  /**
   * Builds a ChartXMLNode from the name and passes each other argument to its matching setter, so
   * the node's create-prop flag stays false.
   */
  public void addXMLNode(String name, String value, String htmlprop, String cpobsref, boolean blocalize, String  htmlpropfor )
  {
    ChartXMLNode tmpXMLNode = new ChartXMLNode(name);
    tmpXMLNode.setStrNodeValue(value);
    tmpXMLNode.setStrNodeHTMLProp(htmlprop);
    tmpXMLNode.setCpObsoluteRef(cpobsref);
    tmpXMLNode.setLocalizeToDisplay(blocalize);
    tmpXMLNode.setStrHtmlPropFor(htmlpropfor);
    
    this.alChildNodes.add(tmpXMLNode);
  }

  public void addXMLNode(ChartXMLNode aNode)
  {
    this.alChildNodes.add(aNode);
  }

}
