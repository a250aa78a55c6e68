package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base interface of all XSD components
 */
public interface XSDComponent
{
/**
 * VERSION registers this base interface through ModuleVersion; every XSD component interface
 * extends this one.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDComponent.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** The string value of the "id" attribute, which does not have to be
     * unique (nor is the "id" attribute necessarily required).
     */
    public String getIDValue ();

    /** List of zero or more XSD annotation components which are specified
     * within this component.
     */
    public XSDComponentList getAnnotations ();

    /** This method provides access to miscellaneous metadata associated
     * with this component.
     */
    public String getAllMetadata ();

    /** This method returns a unique internal identifier for this component.
     */
    public String getUniqueID ();

}
