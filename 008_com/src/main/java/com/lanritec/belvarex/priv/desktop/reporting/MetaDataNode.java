/*
 * Holds a name plus a caption, a threshold colour and two HTML property strings for one named
 * item, each set and read through plain accessors with no other logic.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MetaDataNode 
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Sample Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: MetaDataNode.java,v 1.2 2007/02/20 20:44:14 mlopez Exp $");
	
	private String strName = new String();
	/**
	 * The two HTML properties start as null while the other strings start empty, so readers must
	 * allow for null until the matching setter has run.
	 */
	private String strHTMLProperty = null;
	private String strExportHTMLProperty = null;
	private String strCaption = new String();
	/**
	 * Kept as a free-form string; nothing here checks its format.
	 */
	private String strThresholdColor  = new String();
	
	/*
	 * Constructor for MetaDataNode
	 */
	public MetaDataNode(String name) 
	{
		strName = name;
	}

  /*
   * Set Name
   */	
	public void setName(String aName) 
	{
		strName = aName;
	}

  /*
   * Get Name
   */	
	public String getName() 
	{
		return strName;
	}

  /*
   * Set HTML Property
   */	
	public void setHTMLProperty( String aHtmlProperty) 
	{
		strHTMLProperty = aHtmlProperty;
	}

  /*
   * Get HTML Property
   */
	public String getHTMLProperty() 
	{
		return strHTMLProperty;
	}

  /*
   * Set Export HTML Property
   */	
	public void setExportHTMLProperty( String aExportHtmlProperty) 
	{
		strExportHTMLProperty = aExportHtmlProperty;
	}

  /*
   * Get Export HTML Property
   */
	public String getExportHTMLProperty() 
	{
		return strExportHTMLProperty;
	}

  /*
   * Set Caption
   */	
	public void setCaption(String aCaption) 
	{
		strCaption = aCaption;
	}

  /*
   * Get Caption
   */
	public String getCaption() 
	{
		return strCaption;
	}
	
	/*
	 * Set Threshold Color
	 */
	public void setThresholdColor(String aThreshold) 
	{
		strThresholdColor = aThreshold;
	}

	/*
	 * Get Threshold Color
	*/
	public String getThresholdColor() 
	{
		return strThresholdColor;
	}
}
