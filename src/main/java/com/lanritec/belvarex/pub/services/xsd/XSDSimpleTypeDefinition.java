package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * <p>
 * Classes representing the World Wide Web Consortium (W3C) XSD simple type
 * declarations implement this interface. There can be zero or more of these in
 * an XSD schema. These components must appear in an XSD schema after all
 * <code>XSDSchemaAnnotation</code>s, <code>XSDSchemaImport</code>s,
 * <code>XSDSchemaRedefine</code>s, and <code>XSDSchemaInclude</code>s but
 * before <code>XSDSchemaElement</code>s,
 * <code>XSDSchemaAttributeDeclaration</code>s, and
 * <code>XSDSchemaNotation</code>s.
 * </p>
 * 
 * @see XSDSchema
 * 
 */
public interface XSDSimpleTypeDefinition
	extends XSDTypeDefinition
{
	/**
	 * Code version identifier.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: XSDSimpleTypeDefinition.java 0 2019-10-10 14:59:56Z - $" );

	/**
	 * Code copyright identifier.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2008  Example Software Corp.";

	/**
	 * <p>
	 * Returns the value of this simple type definition's optional "itemType"
	 * attribute. The "itemType" attribute as well as this return value only
	 * applies in the case that this simple type definition is for a list-valued
	 * type. The data type of a list value is the data type (e.g., xsd:boolean)
	 * of each list item. The form of this returned value is that of a reference
	 * to a type, such as in a type attribute, i.e. either the name of a built-in
	 * data type, such as "xsd:string", or the name of another simple data type
	 * declared in the schema, e.g. "n:myType" (with appropriate namespace
	 * declaration).
	 * </p>
	 * 
	 * @return The value of this simple type definition's optional "itemType"
	 *         attribute.
	 */
	public QName getListItemTypeReferenceValue();

	/**
	 * <p>
	 * Returns this simple type definition's optional "item type", represented as
	 * an XSD simple type definition component, instead of a reference to an XSD
	 * simple type definition component, as implied by the value of this
	 * component's optional "itemType" attribute:
	 * <code>getListItemTypeReferenceValue()</code>. This return value only
	 * applies in the case that this object represents a list-valued type, and is
	 * similar to the returned value in this object's
	 * <code>getBaseTypeDefinition()</code> method.
	 * </p>
	 * 
	 * @return This simple type definition's optional "item type".
	 */
	public XSDSimpleTypeDefinition getListItemTypeDefinition();

	/**
	 * <p>
	 * Returns the list of type references in this simple type definition's
	 * optional "memberTypes" attribute. The contained objects are of
	 * type <code>javax.xml.namespace.QName</code>. These objects represent
	 * references to other XSD simple type definitions by name. Those other
	 * definitions can be defined locally in this schema (in which case the
	 * namespace URI might be null), or remotely in a different schema (in which
	 * case the namespace URI refers to the target namespace of that other schema).
	 * In this way, a union can include definitions in different target namespaces.
	 * </p>
	 * 
	 * <p>
	 * In the case of a union simple type definition, the data type of a union
	 * value must match one of the union's member types. For example, consider the
	 * following XSD fragment.
	 * </p>
	 * 
	 * <pre>
	 * &lt;xsd:simpleType name="myUnionType"&gt;
	 *   &lt;xsd:union memberTypes="xsd:int xsd:boolean"/&gt;
	 * &lt;/xsd:simpleType&gt;
	 * </pre>
	 * 
	 * <p>
	 * The following are both values of <code>ns:myUnionType</code>.
	 * </p>
	 * 
	 * <pre>
	 * &lt;ns:myUnionType&gt;21&lt;/ns:myUnionType&gt;
	 * &lt;ns:myUnionType&gt;true&lt;/ns:myUnionType&gt;
	 * </pre>
	 * 
	 * <p>
	 * The notable difference between a union simple type and a derivation by
	 * restriction, which is also possible with an XML Schema, is that in the
	 * restriction case, the type of the contents of the instance element is the
	 * base type, while in the union case, the type of the contents of the instance
	 * element is one of the types being combined in the union.
	 * </p>
	 * 
	 * <p>
	 * The following XSD schema declaration portion has a list of two member
	 * types.
	 * </p>
	 * 
	 * <pre>
	 * &lt;xsd:union
	 *   memberTypes=&quot;ns:firstSimpleType ns:secondSimpleType&quot;
	 * /&gt;
	 * </pre>
	 * 
	 * <p>
	 * Both of the resulting QName objects of those two entries can be either fully
	 * qualified (both the namespace URI and the local name), or partially
	 * qualified (just a local name and a namespace URI <code>null</code> value).
	 * </p>
	 * 
	 * @return The list of type references in this simple type definition's
	 *         optional "memberTypes" attribute.
	 */
	public List getUnionMemberTypeReferenceValues();

	/**
	 * <p>
	 * Returns a list of this simple type definition's union member types
	 * represented as XSD simple type definition component instances, instead of a
	 * list of XSD simple type definition namespace-qualified name objects as
	 * implied by the resulting value of this object's "getUnionMemberTypeReferenceValues()".
	 * These XSD simple type definitions are similar to the returned value in this
	 * object's <code>getBaseTypeDefinition() </code> method. The contained
	 * objects within the list are of type <code>XSDSimpleTypeDefinition</code>.
	 * </p>
	 * 
	 * @return A list of this simple type definition's union member types
	 *         represented as XSD simple type definition component instances.
	 */
	public XSDComponentList getUnionMemberTypeDefinitions();
}
