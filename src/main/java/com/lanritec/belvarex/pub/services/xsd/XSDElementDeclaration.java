package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * An XSD element declaration, either global or local.
 */
public interface XSDElementDeclaration
    extends XSDComponent
{
/**
 * VERSION registers this interface's identifier through ModuleVersion when the interface is
 * initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDElementDeclaration.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /**
     * The namespace URI is returned separately from the local name; combine them with getName to
     * build a QName.
     */
    public String getNamespaceURI ();

    public String getName ();

    /** The value of the "form" "attribute" for this local declaration; the
     * string is one of "qualified" or "unqualified".
     */
    public String getFormValue ();

    /** The attribute value of "block" which specifies which form of derivation
     * is not allowed for this local declaration; the string is one of "#all",
     * "extension", "restriction", "substitution" or some combination of these values.
     */
    public String getBlockValue ();

    /** The attribute value of "final" which specifies which form of derivation
     * is not allowed for this local declaration; the string is one of "#all",
     * "extension", "restriction" or a combination of the latter two.
     * <br>Note the type specification implies "list" and "union" derivation are
     * also not allowed.
     */
    public String getFinalValue ();

    /**
     * Returns the "default" attribute value as written, as a string.
     */
    public String getDefaultValue ();

    /**
     * Returns the "fixed" attribute value as written, as a string.
     */
    public String getFixedValue ();

    /** Returns the value of the "minOccurs" attribute within the element
     * declaration.  The default value is "1".
     * <br>Note that global element declarations ought not include this attribute.
     */
    public int getMinOccursValue ();

    /** Returns the value of the "maxOccurs" attribute within the element
     * declaration.  The default value is "1".
     */
    public int getMaxOccursValue ();

    /**
     * True for a global declaration, false for a local one; minOccurs and maxOccurs only carry
     * meaning on the local form.
     */
    public boolean isGlobal ();

    public boolean isAbstract ();

    public boolean isNillable ();

    /**
     * Returns the QName of the substitution group head element named by this declaration.
     */
    public QName getSubstitutionGroupValue ();

    /**
     * Type QName from the "type" attribute; it pairs with getTypeDefinition, which returns either
     * a simple or a complex type definition.
     */
    public QName getTypeReferenceValue ();

    public XSDTypeDefinition getTypeDefinition ();

    /** List of zero or more XSD Identity constraints (unique, key and keyref)
     * components which are specified within this element.
     */
    public XSDComponentList getIdentityConstraints ();

    /** List of zero or more XSD element declarations which are specified
     * within this element's substitution group.
     */
    public XSDComponentList getSubstituteElementDeclarations ();

}
