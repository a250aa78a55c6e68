package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An annotation component wraps one or more "documentation" elements
 * or one or more "appinfo" elements, or both.
 */
public interface XSDAnnotation
    extends XSDComponent
{
/**
 * VERSION is assigned from ModuleVersion.register, so the interface's static initialization
 * registers this module's identifier string. Reading any constant that is not a compile-time
 * constant triggers that registration.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDAnnotation.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** Returns a list of zero or more strings which represent the
     * value of each "documentation" element contained within this
     * annotation.  The order of the values is consistent with the
     * encountered order of the individual "documentation" elements.
     */
    public java.util.List getDocumentationValues ();

    /** Returns a list of zero or more strings which represent the
     * value of each "appinfo" element contained within this
     * annotation.  The order of the values is consistent with the
     * encountered order of the individual "appinfo" elements.
     */
    public java.util.List getAppInfoValues ();

}
