/*
 * Declares a runtime counterpart that takes an action configuration page in prepareConfigRuntime
 * and returns a default action page from getDefaultActionPage, both as ClipboardPage.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IUIActionRuntime 
{
	public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	public static final String     VERSION =  ModuleVersion.register(
	"$Id: IUIActionRuntime.java 0 2019-10-10 14:59:49Z - $");
	
	public void prepareConfigRuntime(ClipboardPage action_configuration_page);
	public ClipboardPage getDefaultActionPage();
}
