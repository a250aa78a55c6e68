/*
 * Value holder for one property: name, type, mode, page class and applies-to class are fixed at
 * construction, while a type-less flag and a path can be changed later through setters.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ConflictingPropertyInfo
{
  static final public String COPYRIGHT = "Copyright (c) 2017  Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: ConflictingPropertyInfo.java 0 2019-10-10 14:59:50Z - $");
	
	private static final LogHelper oLog = new LogHelper( ConflictingPropertyInfo.class );
	private String propertyName;
	private String propertyType;
	private String appliesToClass;
	private String pageClass;
	private String propertyMode;
	private boolean typeLess;
	private String propertyPath;
	
	/**
	 * Arguments come in the order name, type, mode, page class, applies-to class, which differs
	 * from the field order, and all are strings, so swapped arguments still compile. The path
	 * starts as the property name and the type-less flag starts as false.
	 */
	public ConflictingPropertyInfo(String propertyName, String propertyType, String propertyMode, String pageClass, String appliesToClass) {
		super();
		this.propertyName = propertyName;
		this.propertyType = propertyType;
		this.propertyMode = propertyMode;
		this.appliesToClass = appliesToClass;
		this.pageClass = pageClass;
		this.typeLess = false;
		this.propertyPath = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyType() {
		return propertyType;
	}
	
	public String getPropertyMode() {
		return propertyMode;
	}

	public String getAppliesToClass() {
		return appliesToClass;
	}

	public String getPageClass() {
		return pageClass;
	}
	
	/**
	 * @return the typeLess
	 */
	public boolean isTypeLess()
	{
		return typeLess;
	}
	
	/**
	 * @return the propertyPath
	 */
	public String getPropertyPath()
	{
		return propertyPath;
	}

	/**
	 * @param isTypeLess the isTypeLess to set
	 */
	public void setTypeLess(boolean isTypeLess)
	{
		this.typeLess = isTypeLess;
	}

	/**
	 * @param propertyPath the propertyPath to set
	 */
	public void setPropertyPath(String propertyPath)
	{
		// Replaces the default path taken from the name; the getter returns whatever value was set
		// last.
		this.propertyPath = propertyPath;
	}

	@Override
	public String toString()
	{
		// Prints every field, so a new field must be added here to show up in the text.
		return "ConflictingPropertyInfo [propertyName=" + propertyName + ", propertyType=" + propertyType + ", appliesToClass=" + appliesToClass + 
				", pageClass=" + pageClass + ", propertyMode=" + propertyMode + ", typeLess=" + typeLess + ", propertyPath=" + propertyPath + "]";
	}
	
	
}
