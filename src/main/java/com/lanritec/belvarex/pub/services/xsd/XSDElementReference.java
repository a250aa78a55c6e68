package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * A reference to a global XSD element declaration.
 */
public interface XSDElementReference
    extends XSDComponent
{
/**
 * VERSION registers this interface's identifier through ModuleVersion when the interface is
 * initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDElementReference.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** Returns the value of the "minOccurs" attribute within this reference to an
     * element.
     */
    public int getMinOccursValue ();

    /** Returns the value of the "maxOccurs" attribute within this reference to an
     * element.
     */
    public int getMaxOccursValue ();

    /** Returns the value of the "ref" attribute within this reference to an
     * element.
     */
    public QName getReferenceValue ();

    /** Returns the global element declaration (from the entire
     * working collection of XSD documents) which is referenced by this
     * element reference.
     */
    public XSDElementDeclaration getElementDeclaration ();

}
