package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Classes representing the World Wide Web Consortium (W3C) XSD Include
 * declarations implement this interface. There can be zero or more of these in
 * an XSD schema. These components must appear in an XSD schema after all
 * <code>XSDSchemaAnnotation</code> components and before all other types of
 * components.
 * </p>
 * 
 * @see XSDSchema
 * 
 */
public interface XSDSchemaInclude
	extends XSDComponent
{
	/**
	 * Code version identifier.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: XSDSchemaInclude.java 0 2019-10-10 14:59:56Z - $" );

	/**
	 * Code copyright identifier.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Software Corp.";

	/**
	 * Returns this include element's optional "schemaLocation" attribute.
	 * <strong>Note</strong> that this value may not be an external resource
	 * locator or even a URL.
	 * 
	 * @return This include element's optional "schemaLocation" attribute.
	 */
	public String getSchemaLocationValue();
}
