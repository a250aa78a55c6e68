package com.lanritec.belvarex.priv.ui.componentinformation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReport;

public interface IRuleTraversalInfo
{	
	public static final String VERSION = ModuleVersion.register("$Id: IRuleTraversalInfo.java 0 2019-10-10 14:59:51Z - $");
	
	/*
	 *	Adds rule data from the report to the clipboard
	 */
	public void pushTraversedRulesToClipboard(ITraversalReport pathReport);
}
