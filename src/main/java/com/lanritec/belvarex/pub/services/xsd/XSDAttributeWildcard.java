package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An XSD attribute wildcard ("anyAttribute").
 */
public interface XSDAttributeWildcard
    extends XSDComponent
{
/**
 * VERSION registers this interface's identifier through ModuleVersion when the interface is
 * initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDAttributeWildcard.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** Returns the value of the "namespace" attribute within the attribute
     * wildcard.  This value will be one of:  ##any, ##other, or a whitespace
     * separated list of one or more tokens (either ##targetNamespace, ##local,
     * or a well-formed namespace URI in which none can currently be ##any
     * or ##other).
     */
    public String getNamespaceValue ();

    /** Returns the value of the "processContents" attribute within the attribute
     * wildcard.  This should be one of: strict, lax or skip.
     */
    public String getProcessContentsValue ();

}
