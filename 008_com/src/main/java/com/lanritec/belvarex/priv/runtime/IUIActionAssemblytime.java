/*
 * Declares a single emit step that takes an action type string, a FirstUseAssembler passed as
 * streamOut and a ClipboardPage, and returns nothing.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public interface IUIActionAssemblytime
{
	public static final String VERSION = ModuleVersion.register("$Id:$");
	
	public void emit(String type, FirstUseAssembler streamOut, ClipboardPage cbp);	 
}
