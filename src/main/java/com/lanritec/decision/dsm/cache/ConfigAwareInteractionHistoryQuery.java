/*
 * An interaction history query that also carries an IHConfig, set and read through a matching
 * setter and getter.
 */
package com.lanritec.decision.dsm.cache;

import com.lanritec.decision.dsm.ih.IHConfig;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface ConfigAwareInteractionHistoryQuery extends InteractionHistoryQuery
{
	String COPYRIGHT = "Copyright (c) 2013  Example Vendor";
	String VERSION = ModuleVersion.register("$Id: ConfigAwareInteractionHistoryQuery.java 0 2019-10-10 14:59:39Z - $");

	void setIHConfig(IHConfig ihConfig);

	IHConfig getIHConfig();
}
