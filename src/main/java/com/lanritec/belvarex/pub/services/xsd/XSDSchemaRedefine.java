package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Classes representing the World Wide Web Consortium (W3C) XSD Redefine
 * declarations implement this interface. There can be zero or more of these in
 * an XSD schema. These components must appear in an XSD schema after all
 * <code>XSDSchemaAnnotation</code>s, <code>XSDSchemaImport</code>s, and
 * <code>XSDSchemaInclude</code>s but before all other types of components.
 * </p>
 * 
 * @see XSDSchema
 * 
 */
public interface XSDSchemaRedefine
	extends XSDComponent
{
	/**
	 * Code version identifier.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: XSDSchemaRedefine.java 0 2019-10-10 14:59:56Z - $" );

	/**
	 * Code copyright identifier.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Software Corp.";

	/**
	 * Returns required "schemaLocation" attribute of this XSD redefine element.
	 * This is the schema file being remapped.
	 * 
	 * @return Required "schemaLocation" attribute of this XSD redefine element.
	 */
	public String getSchemaLocationValue();

	/**
	 * Returns list of XSD named complex types declared within this redefine
	 * element.
	 * 
	 * @return List of XSD named complex types declared within this redefine
	 *         element.
	 */
	public XSDComponentList getNamedComplexTypeDefinitions();

	/**
	 * Returns list of XSD named simple types declared within this redefine
	 * element.
	 * 
	 * @return List of XSD named simple types declared within this redefine
	 *         element.
	 */
	public XSDComponentList getNamedSimpleTypeDefinitions();

	/**
	 * Returns list of XSD named model groups declared within this redefine
	 * element.
	 * 
	 * @return List of XSD named model groups declared within this redefine
	 *         element.
	 */
	public XSDComponentList getNamedModelGroupDefinitions();

	/**
	 * Returns list of XSD attribute groups declared within this redefine
	 * element.
	 * 
	 * @return List of XSD attribute groups declared within this redefine
	 *         element.
	 */
	public XSDComponentList getAttributeGroupDefinitions();
}
