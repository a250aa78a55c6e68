package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * This enum represents the different types of concrete Pega tables whose schemas can be independently updated.
 * 
 * 
 */
public enum PegaTableTypes
{
	/**
	 * Order matters if callers use ordinal() or sort by enum; add new types at the end.
	 */
	DATA, RULES, WORK, CORE, HISTORYDATA;
	/**
	 * Registered once when the enum is first loaded.
	 */
	private static final String	VERSION    = ModuleVersion.register("$Id: PegaTableTypes.java 189769 2016-04-28 08:41:02Z AlexMorgan $");
}
