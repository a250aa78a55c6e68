/*
 * A plain mutable holder for one reportable property: four fields, each read and written only
 * through its own getter and setter, with no checks and no derived values.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One property offered for reporting: its name, the class that defines it, its data type and
 * whether it is an alias property.
 */
public class ReportingPropertyNode
{
	public static final String VERSION = ModuleVersion.register("$Id: ReportingPropertyNode.java 0 2019-10-10 14:59:44Z - $");

	/**
	 * All three strings start null and stay null until their setters run; nothing here requires
	 * them to be set, or set in any particular order.
	 */
	private String  propName;
	private String  propClass;
	private String  propDataType;
	/**
	 * False until set, so a node counts as a plain property unless it is marked otherwise.
	 */
	private boolean aliasProp;

	public String getPropName()
	{
		return propName;
	}

	public void setPropName(String aPropName)
	{
		propName = aPropName;
	}

	public String getPropClass()
	{
		return propClass;
	}

	public void setPropClass(String aPropClass)
	{
		propClass = aPropClass;
	}

	public String getPropDataType()
	{
		return propDataType;
	}

	public void setPropDataType(String aPropDataType)
	{
		propDataType = aPropDataType;
	}

	public boolean isAliasProp()
	{
		return aliasProp;
	}

	public void setAliasProp(boolean aAliasProp)
	{
		aliasProp = aAliasProp;
	}
}
