/*
 * Contract for a named group of session tuning commands. The Oracle optimizer level is read from
 * settings once, when the interface initializes, and falls back to 11.2.0.4.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface PerformanceQueries 
{
	
	public static String VERSION = ModuleVersion.register("$Id: PerformanceQueries.java 118313 2014-12-26 04:19:54Z DevB $");
	
	public static String ORACLE_OPTIMIZER_VERSION = PREngineProvider.getExec().getSettings().getSetting("fua/oracleoptimizerfeaturelevel", "11.2.0.4");
	
	PerformanceCommand[] getPerformanceCommands();
}
