package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Classes representing the World Wide Web Consortium (W3C) XSD Facet
 * declarations implement this interface. There may be zero or more of these in
 * any XSD restriction definitions,
 * <code>XSDSimpleTypeRestrictionDefinition</code> and
 * <code>XSDComplexTypeSimpleContentRestrictionDefinition.</code>
 * </p>
 * 
 * <p>
 * Note that the value of an XSD facet element is a string representation of
 * that value.
 * </p>
 * 
 * 
 * @see XSDSimpleTypeRestrictionDefinition
 * @see XSDComplexTypeSimpleContentRestrictionDefinition
 * 
 */
public interface XSDSimpleTypeRestrictionFacet
	extends XSDComponent
{
	/**
	 * Code version identifier.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: XSDSimpleTypeRestrictionFacet.java 0 2019-10-10 14:59:56Z - $" );

	/**
	 * Code copyright identifier.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Software Corp.";

	/**
	 * <p>
	 * Returns the name of this facet. This is also the name of the XSD element
	 * declaration for this facet. The following are standard predefined facets:
	 * </p>
	 * 
	 * <blockquote> <p> <code>length</code></p><p> <code>minLength</code></p><p>
	 * <code>maxLength</code></p><p> <code>pattern</code></p><p>
	 * <code>enumeration</code></p><p> <code>whiteSpace</code></p><p>
	 * <code>maxInclusive</code></p><p> <code>maxExclusive</code></p><p>
	 * <code>minExclusive</code></p><p> <code>minInclusive</code></p><p>
	 * <code>totalDigits</code></p><p> <code>fractionDigits</code></p>
	 * </blockquote>
	 * 
	 * @return The name of this facet.
	 */
	public String getName();

	/**
	 * Returns the value of this facet element.
	 * 
	 * @return The value of this facet element.
	 */
	public String getValue();

	/**
	 * Returns <code>true</code> if this facet has the "fixed" attribute.
	 * 
	 * @return <code>true</code> if this facet has the "fixed" attribute.
	 */
	public boolean isFixed();

}
