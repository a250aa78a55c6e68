/*
 * Declares a single assembly-time hook, emit, which receives an action ID, a FirstUseAssembler and
 * the action's configuration page; IUIEngine.getUIAction(String) returns this type.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public interface IUIActionAssemblytime 
{
	public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	public static final String     VERSION =  ModuleVersion.register(
	"$Id: IUIActionAssemblytime.java 0 2019-10-10 14:59:49Z - $");
	
	public void emit(String actionID, FirstUseAssembler asm, ClipboardPage action_configuration_page);

}
