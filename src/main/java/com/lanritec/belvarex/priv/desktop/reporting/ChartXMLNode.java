/*
 * Describes one chart XML node as a set of strings and flags: a name given at construction, plus a
 * value, an HTML property, the property it is for, a CpObsoluteRef string, and flags for
 * localizing and for creating the property. Nothing is computed here. ChartNodesList.addXMLNode
 * fills every field except the create-prop flag.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ChartXMLNode
{

  public static final String COPYRIGHT = "Copyright (c) 2006  "+"Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register ( "$Id: ChartXMLNode.java 0 2019-10-10 14:59:43Z - $" );
  
  /**
   * String fields start empty rather than null and both flags start false, so an unset node reads
   * as blank text with localization off.
   */
  private String strNodeName =  new String();
  private String strNodeValue =  new String();
  private String strNodeHTMLProp =  new String();
  private String cpObsoluteRef =  new String();
  private boolean localizeToDisplay = false;
  private String strHtmlPropFor =  new String();
  private boolean bCreateProp = false;
  
  
  /**
   * Package-private, so nodes are built only inside this package, for example by ChartNodesList.
   */
  ChartXMLNode (String name)
  {
    this.strNodeName = name;
  }

  public String getStrNodeName()
  {
    return strNodeName;
  }

  public void setStrNodeName(String aStrNodeName)
  {
    this.strNodeName = aStrNodeName;
  }

  public String getStrNodeValue() 
  {
    return strNodeValue;
  }

  public void setStrNodeValue(String aStrNodeValue)
  {
    this.strNodeValue = aStrNodeValue;
  }
  
  
  public String getStrNodeHTMLProp()
  {
    return strNodeHTMLProp;
  }

  public void setStrNodeHTMLProp(String aStrNodeHTMLProp)
  {
    this.strNodeHTMLProp = aStrNodeHTMLProp;
  }
  
  public boolean isLocalizeToDisplay() 
  {
    return localizeToDisplay;
  }

  public void setLocalizeToDisplay(boolean aLocalizeToDisplay)
  {
    this.localizeToDisplay = aLocalizeToDisplay;
  }
  

  public String getStrHtmlPropFor()
  {
    return strHtmlPropFor;
  }

  public void setStrHtmlPropFor(String aStrHtmlPropFor)
  {
    this.strHtmlPropFor = aStrHtmlPropFor;
  }

  public boolean isBCreateProp()
  {
    return bCreateProp;
  }

  public void setBCreateProp(boolean aCreateProp)
  {
    this.bCreateProp = aCreateProp;
  }

  public String getCpObsoluteRef()
  {
    return cpObsoluteRef;
  }

  public void setCpObsoluteRef(String aCpObsoluteRef)
  {
    this.cpObsoluteRef = aCpObsoluteRef;
  }

}
