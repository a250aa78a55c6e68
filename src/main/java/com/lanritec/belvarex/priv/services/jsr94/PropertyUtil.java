/*
 * Holder for one rule property's DOM value node, filled by PRule.processEngineRuleXML as it scans
 * each property element.
 */
package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.w3c.dom.Node;

class PropertyUtil
{
	public static final String VERSION = ModuleVersion.register("$Id: PRule.java 0 2019-10-10 14:59:50Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2003 Example Software Corp.";

	String attr;
	Node value;

	PropertyUtil()
	{
	}

}
