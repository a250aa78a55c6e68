/*
 * Pairs a property name with its DOM value node while rule XML is parsed.
 */
package com.lanritec.belvarex.priv.services.jsr94;

import org.w3c.dom.Node;

class PropertyUtil
{
    public static final String COPYRIGHT = "Copyright (c) 2003 Example Corp.";

    String attr;
    Node value;
}
