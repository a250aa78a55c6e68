/*
 * Gives ordered, read-only access to XSDComponent values by size, by index or by raw Iterator;
 * elements come back as XSDComponent, so subtype methods need a cast.
 */
package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An ordered, read-only list of XSD components.
 */
public interface XSDComponentList
{
final static String       VERSION = ModuleVersion.register("$Id: XSDComponentList.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    public int          size ();

    public XSDComponent get (int index);

    public java.util.Iterator iterator ();

}
