package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * An XSD attribute declaration, either global or local.
 */
public interface XSDAttributeDeclaration
    extends XSDComponent
{
/**
 * Registration happens when VERSION is initialized, so the first read of it runs
 * ModuleVersion.register once for this interface.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDAttributeDeclaration.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** The namespace URI of this local attribute declaration or
     * the namespace URI of the global attribute which is being
     * referenced by this local attribute.
     */
    public String getNamespaceURI ();

    /** The local name of this local attribute declaration or the
     * local name of the global attribute which is being referenced
     * by this local attribute.
     */
    public String getName ();

    /** The value of the "form" "attribute" for this local declaration; the
     * string is one of "qualified" or "unqualified".
     */
    public String getFormValue ();

    /** The value of the "use" attribute indicates the usage of this attribute;
     * the string is one of "required", "optional" or "prohibited".
     */
    public String getUseValue ();

    /** The value of the "default" attribute specifies a default value for the
     * attribute.
     */
    public String getDefaultValue ();

    /** The value of the "fixed" attribute specifies a fixed value for the
     * attribute.
     */
    public String getFixedValue ();

    /** True for a global attribute declaration; false for a local
     * attribute declaration.
     */
    public boolean isGlobal ();

    /** The value of the "type" attribute for this local attribute declaration.
     * If a non-null value is returned note that the referenced type is
     * effectively a simple type (which may be restricted, may be a list type
     * or may be a union type.)
     */
    public QName getTypeReferenceValue ();

    /** The type definition (simple type) for this local attribute declaration.
     */
    public XSDSimpleTypeDefinition getTypeDefinition ();

}
