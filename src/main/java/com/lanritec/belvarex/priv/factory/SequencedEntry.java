package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Marker interface for most recently used entries that are kept in sequence.
 */
public interface SequencedEntry extends MostRecentlyUsedEntry
{

	/**
	 * Adds no members; it only marks entries kept in sequence.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: SequencedEntry.java 0 2019-10-10 14:59:45Z - $");
}
