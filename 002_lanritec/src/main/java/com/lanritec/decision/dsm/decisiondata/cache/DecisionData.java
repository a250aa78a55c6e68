/*
 * Presents a set of decision data rows: all of them, those matching a search string, and the index
 * that names their values.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface DecisionData<T extends DecisionDataRow>
{
	public static final String VERSION = ModuleVersion.register("$Id: DecisionData.java 0 2019-10-10 14:59:39Z - $");

	public abstract Iterable<T> getAllRows();

	public abstract Iterable<T> search(String string);

	public PropertyIndex getKeys();

}
