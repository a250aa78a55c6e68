package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.internal.archive.PreImportCommand;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.BaseRuleOptions;

import java.util.List;

/**
 * This interface is meant to combine all shared ImportRuleOptions and ExportRuleOptions.  
 * 
 */
public interface IBaseRuleOptions extends BaseRuleOptions {

	static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Adds a command to run before the bundle import begins
	 * @param command the command to run
	 */
	public void addPreImportCommand(PreImportCommand command);

	/**
	 * Lists the commands that run before the bundle import begins.
	 */
	public List<PreImportCommand> getPreImportCommands();
}
