package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * A reference to a named XSD model group definition.
 */
public interface XSDModelGroupReference
    extends XSDComponent
{
/**
 * VERSION registers this interface's identifier through ModuleVersion when the interface is
 * initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDModelGroupReference.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** Returns the value of the "minOccurs" attribute within the model group
     * reference.  The default value is "1".
     */
    public int getMinOccursValue ();

    /** Returns the value of the "maxOccurs" attribute within the model group
     * reference.  The default value is "1".
     */
    public int getMaxOccursValue ();

    /** Returns the value of the "ref" attribute within the model group
     * reference.
     */
    public QName getReferenceValue ();

    /** Returns the global model group definition (from the entire
     * working collection of XSD documents) which is referenced by this
     * model group reference.
     */
    public XSDModelGroupDefinition getModelGroupDefinition ();

}
