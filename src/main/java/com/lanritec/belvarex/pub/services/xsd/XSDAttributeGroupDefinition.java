package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A named XSD attribute group definition.
 */
public interface XSDAttributeGroupDefinition
    extends XSDComponent
{
/**
 * VERSION is computed by ModuleVersion.register and is therefore initialized at run time, not
 * inlined into callers.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDAttributeGroupDefinition.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    /** Returns the namespace URI of the attribute group.
     */
    public String getNamespaceURI ();

    /** Returns the local name of the attribute group.
     */
    public String getName ();

    /** The value is true for a redefined attribute group; false for a
     * non-redefined attribute group.
     */
    public boolean isRedefine ();

    /** A list of simple attribute declarations, attribute references, attribute group
     * definitions and attribute group references which comprise the logical model of
     * this attribute group.
     */
    public XSDComponentList getComponents ();

}
