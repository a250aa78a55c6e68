/*
 * Pairs prepareConfigRuntime, which takes a ClipboardPage and returns nothing, with
 * getDefaultActionPage, whose ClipboardPage result IUIEngine.getUIAction(ClipboardPage) also
 * accepts.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IUIActionRuntime
{
	public static final String VERSION = ModuleVersion.register("$Id:$");
	
	public void prepareConfigRuntime(ClipboardPage cbp);

	public ClipboardPage getDefaultActionPage();	 
}
