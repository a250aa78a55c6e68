/*
 * Describes one unique, key or keyref constraint inside an element: its name, its kind, a
 * reference QName, a single selector XPath and a list of field XPaths.
 */
package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * An identity constraint (unique, key or keyref) specified within an element.
 */
public interface XSDElementIdentityConstraint
    extends XSDComponent
{
final static String       VERSION = ModuleVersion.register("$Id: XSDElementIdentityConstraint.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    public String getName ();

    public String getConstraintType ();

    public QName getReferenceValue ();

    public java.lang.String getSelectorXPathValue ();

    /**
     * A constraint has one selector but a list of fields, because in XSD a key may span several
     * fields.
     */
    public java.util.List getFieldXPathValues ();


}
