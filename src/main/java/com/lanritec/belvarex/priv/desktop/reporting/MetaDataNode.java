/*
 * Holds display metadata for one report column: its name, caption, alias, threshold colour, select
 * and trend field indices, and an HTML property with its ParamNode parameters. Separate export
 * copies of the property and the parameter list let exported output be formatted apart from the
 * on-screen one. The two sets are filled and read independently.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class MetaDataNode {
	public static final String COPYRIGHT = "Copyright (c) 2006  Sample Vendor Ltd.";
	public static final String VERSION = ModuleVersion.register ("$Id: MetaDataNode.java 0 2019-10-10 14:59:43Z - $");
	
	private String strName = new String();
	/**
	 * Starts as null rather than empty, so getHTMLProperty returns null until a value is set; the
	 * export variant below does the same.
	 */
	private String strHTMLProperty = null;
	// Used when exporting
	private String strExportHTMLProperty = null;
	private String strCaption = new String();
	private String strThresholdColor = new String();
	private int nSelectFieldIndex = 0;
	private int nTrendFieldIndex = 0; 
	private ArrayList alHTMLParams = new ArrayList(); 
	private ArrayList alExportHTMLParams = new ArrayList();
	private String strColumnAliasName = new String();
	
	
	public String getStrColumnAliasName() {
		return strColumnAliasName;
	}
	public void setStrColumnAliasName(String aStrColumnAliasName) {
		strColumnAliasName = aStrColumnAliasName;
	}
	/**
	 * Only the name is set here; every other field keeps its default until its setter runs.
	 */
	public MetaDataNode(final String name) {
		strName = name; 
	}
	
	public void setName(String aName) {
		strName = aName;
	}
	public String getName() { 
		return strName;
	}
	
	public void setHTMLProperty(String aHtmlProperty) { 
		strHTMLProperty = aHtmlProperty;
	}
	public String getHTMLProperty() { 
		return strHTMLProperty;
	}
	// Formatted property that is used in case of export
	public void setExportHTMLProperty(String aExportHtmlProperty) {
		strExportHTMLProperty = aExportHtmlProperty;
	}
	public String getExportHTMLProperty() { 
		return strExportHTMLProperty;
	}
	
	public void setCaption(String aCaption) { 
		strCaption = aCaption;
	}
	public String getCaption() {
		return strCaption;
	}
	
	public void setThresholdColor(String aThreshold) { 
		strThresholdColor = aThreshold;
	}
	public String getThresholdColor() {
		return strThresholdColor;
	}
	
	public int getNSelectFieldIndex() {
		return nSelectFieldIndex;
	}
	public void setNSelectFieldIndex(int aSelectFieldIndex) {
		nSelectFieldIndex = aSelectFieldIndex;
	}
	public int getNTrendFieldIndex() {
		return nTrendFieldIndex;
	}
	public void setNTrendFieldIndex(int aTrendFieldIndex) {
		nTrendFieldIndex = aTrendFieldIndex;
	}	
	/**
	 * Returns the live list, so changes made through it affect this node; addHtmlParams appends in
	 * call order.
	 */
	public ArrayList getHTMLParams() {
		return alHTMLParams;
	}	
	// used when exporting
	public ArrayList getExportHTMLParams() {
		return alExportHTMLParams;
	}
	public void addHtmlParams(ParamNode aNode) { 
		alHTMLParams.add(aNode);
	}
	// used when exporting
	public void addExportHtmlParams(ParamNode aNode) { 
		alExportHTMLParams.add(aNode);
	}
	/**
	 * True once at least one parameter has been added; the export list is checked separately by
	 * hasExportHTMLParams.
	 */
	public boolean hasHTMLParams() {
		boolean bHTMLParams = false;
		if(alHTMLParams.size() > 0) {
			bHTMLParams = true; }
		return bHTMLParams;
	}
	// used when exporting
	public boolean hasExportHTMLParams() {
		boolean bHTMLParams = false;
		if(alExportHTMLParams.size() > 0) {
			bHTMLParams = true; }
		return bHTMLParams;
	}
	
}
