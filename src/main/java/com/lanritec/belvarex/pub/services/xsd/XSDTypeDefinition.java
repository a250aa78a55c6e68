package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * <p>
 * Classes representing the World Wide Web Consortium (W3C) XSD type definitions
 * implement this interface.
 * </p>
 * 
 * @see XSDElementDeclaration
 * @see XSDAttributeDeclaration
 * 
 */
public interface XSDTypeDefinition
	extends XSDComponent
{
	/**
	 * Code version identifier.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: XSDTypeDefinition.java 0 2019-10-10 14:59:56Z - $" );

	/**
	 * Code copyright identifier.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Software Corp.";

	/**
	 * Returns the target namespace URI for this type. No attempt is made to
	 * combine the target namespace for a type with a namespace prefix contained
	 * in an XSD base type declaration value if present.
	 * 
	 * @return The target namespace URI for this type.
	 */
	public String getNamespaceURI();

	/**
	 * Returns the name of this type. It is possible for a type to have no name,
	 * in which case <code>null</code> is returned.
	 * 
	 * @return The name of this type.
	 */
	public String getName();

	/**
	 * <p>
	 * Returns the value of either this type definition XSD declaration's
	 * optional "final" attribute or its parent's optional "finalDefault"
	 * attribute. If both of these optional attributes are present, the
	 * value in this type definition XSD declaration is returned. If neither of this
	 * type definition XSD declaration's optional "final" attribute or its parent's
	 * optional "finalDefault" attribute are present, <code>null</code> is
	 * returned. A non-<code>null</code> return value is made up of the following
	 * strings.
	 * </p>
	 * 
	 * <pre>
	 * &quot;#all&quot;
	 * &quot;list&quot;
	 * &quot;union&quot;
	 * &quot;extension&quot;
	 * &quot;restriction&quot; 
	 * </pre>
	 * 
	 * @return The value of either this type definition XSD declaration's
	 *         optional "final" attribute or its parent's optional "finalDefault"
	 *         attribute.
	 */
	public String getFinalValue();

	/**
	 * Returns the derivation type of this type.
	 * 
	 * @return The type derivation type of this type.
	 */
	public String getDerivationType();

	/**
	 * <p>
	 * Returns <code>true</code> if available metadata indicates that this type
	 * has global scope.
	 * </p>
	 * 
	 * @return <code>true</code> if available metadata indicates that this type
	 *         has global scope.
	 */
	public boolean isGlobal();

	/**
	 * <p>
	 * Returns <code>true</code> if available metadata indicates that this type
	 * is a redefined type definition.
	 * </p>
	 * 
	 * @return <code>true</code> if available metadata indicates that this type is
	 *         a redefined type definition.
	 */
	public boolean isRedefine();

	/**
	 * <p>
	 * Returns the value of this XSD type definition's optional "base" attribute.
	 * The form of this returned value is that of a reference to a type such as
	 * the type attribute i.e. either the name of a built in data type, such as
	 * "xsd:string", or the name of another simple data type declared in the
	 * schema, e.g. "n:myType" (with appropriate namespace declaration).
	 * </p>
	 * 
	 * @return The value of this XSD type definition's optional "base" attribute.
	 */
	public QName getBaseTypeReferenceValue();

	/**
	 * <p>
	 * Returns this XSD type definition's "base type definition", represented as
	 * an XSD type definition component, instead of a reference to an XSD type
	 * definition component, as implied by the resulting value of this object's
	 * <code>getBaseTypeReferenceValue()</code> method.
	 * </p>
	 * 
	 * @return This XSD type definition's "base type definition".
	 */
	public XSDTypeDefinition getBaseTypeDefinition();

	/**
	 * <p>
	 * Returns a list of the restriction facets associated with this XSD type
	 * definition. For example, consider the following XSD fragment.
	 * </p>
	 * 
	 * <pre>
	 * &lt;xsd:simpleType name=&quot;fatType1&quot;&gt;
	 *   &lt;xsd:restriction base=&quot;xsd:decimal&quot;&gt;
	 *      &lt;xsd:totalDigits value=&quot;75&quot;/&gt;
	 *   &lt;/xsd:restriction&gt;
	 * &lt;/xsd:simpleType&gt;
	 * </pre>
	 * 
	 * <p>
	 * The restriction facet list of this type has one entry, the
	 * "totalDigits" facet.
	 * </p>
	 * 
	 * @return The resulting list of restriction facets.
	 */
	public XSDComponentList getRestrictionFacets();
}
