package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * A reference to a global XSD attribute declaration.
 */
public interface XSDAttributeReference
    extends XSDComponent
{
/**
 * VERSION registers this interface's identifier through ModuleVersion when the interface is
 * initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDAttributeReference.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** Returns the value of the "use" attribute within this reference to an
     * attribute.  The value will be one of "optional" or "required".
     */
    public String getUseValue ();

    /** Returns the value of the "default" attribute within this reference to an
     * attribute.
     */
    public String getDefaultValue ();

    /** Returns the value of the "fixed" attribute within this reference to an
     * attribute.
     */
    public String getFixedValue ();

    /** Returns the value of the "ref" attribute within the attribute
     * reference.
     */
    public QName getReferenceValue ();

    /** Returns the global attribute declaration (from the entire
     * working collection of XSD documents) which is referenced by this
     * attribute reference.
     */
    public XSDAttributeDeclaration getAttributeDeclaration ();

}
