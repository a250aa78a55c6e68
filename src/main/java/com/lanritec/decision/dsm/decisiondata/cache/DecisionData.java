/*
 * Read access to a row table: all rows, rows matching a search string, and the index from column
 * names to ordinals.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface DecisionData<T extends DecisionDataRow>
{
	public static final String VERSION = ModuleVersion.register("$Id: DecisionData.java 124223 2015-02-12 13:45:37Z SamTaylor $");

	public abstract Iterable<T> getAllRows();
	public abstract Iterable<T> search(String stringValue);
	public abstract PropertyIndex getKeys();
	
}
