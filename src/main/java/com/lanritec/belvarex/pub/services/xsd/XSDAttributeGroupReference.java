package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * A reference to a named XSD attribute group definition.
 */
public interface XSDAttributeGroupReference
    extends XSDComponent
{
/**
 * VERSION registers this interface's identifier when the interface is initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDAttributeGroupReference.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** Returns the value of the "ref" attribute within the attribute
     * group reference.
     */
    public QName getReferenceValue ();

    /** Returns the global attribute group definition (from the entire
     * working collection of XSD documents) which is referenced by this
     * attribute group reference.
     */
    public XSDAttributeGroupDefinition getAttributeGroupDefinition ();

}
