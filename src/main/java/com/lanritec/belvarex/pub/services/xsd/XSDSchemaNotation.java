package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Classes representing the World Wide Web Consortium (W3C) XSD Notation
 * declarations implement this interface. There can be zero or more of these in
 * an XSD schema. These components must appear in an XSD schema after all
 * <code>XSDSchemaAnnotation</code>s, <code>XSDSchemaImport</code>s,
 * <code>XSDSchemaRedefine</code>s, and <code>XSDSchemaInclude</code>s but
 * before all other types of components.
 * </p>
 * 
 * @see XSDSchema
 * 
 */
public interface XSDSchemaNotation
	extends XSDComponent
{
	/**
	 * Code version identifier.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: XSDSchemaNotation.java 0 2019-10-10 14:59:56Z - $" );

	/**
	 * Code copyright identifier.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Software Corp.";

	/**
	 * Returns required "name" attribute of this XSD notation element.
	 * 
	 * @return Required "name" attribute of this XSD notation element.
	 */
	public String getNameValue();

	/**
	 * Returns optional "public" attribute of this XSD notation element.
	 * <strong>Note</strong> that this may not be an external resource locator
	 * or even a URL.
	 * 
	 * @return Optional "public" attribute of this XSD notation element.
	 */
	public String getPublicValue();

	/**
	 * Returns optional "system" attribute of this XSD notation element.
	 * <strong>Note</strong> that this may not be an external resource locator
	 * or even a URL.
	 * 
	 * @return Optional "system" attribute of this XSD notation element.
	 */
	public String getSystemValue();
}
