/*
 * Holds one name and value pair, as collected in MetaDataNode's HTML and export parameter lists;
 * the constructor is package-private, so instances are made only within this package.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ParamNode
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Sample Vendor Ltd.";
	public static final String VERSION = ModuleVersion.register ("$Id: ParamNode.java 0 2019-10-10 14:59:43Z - $");

	private String strValue = new String();
	private String strName = new String();
	
	ParamNode(final String name, final String value)
	{
		strValue = value;
		strName = name; 	    
	}
	
	public void setValue(String aValue) { 
		strValue = aValue;
	}
	
	public String getValue() { 
		return strValue;
	}
	
	public void setName(String aName) { 
		strName = aName;
	}
	
	public String getName() { 
		return strName;
	}
	
}
