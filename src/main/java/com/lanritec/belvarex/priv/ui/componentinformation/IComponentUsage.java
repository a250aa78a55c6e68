package com.lanritec.belvarex.priv.ui.componentinformation;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IComponentUsage 
{	
	public static final String VERSION = ModuleVersion.register("$Id: IComponentUsage.java 0 2019-10-10 14:59:51Z - $");

	/*
	 *	Adds component data from the store to the content info page
	 */
	public void pushComponentUsageToClipboard();

}
