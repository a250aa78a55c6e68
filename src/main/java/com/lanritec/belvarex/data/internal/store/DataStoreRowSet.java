/*
 * Exposes only the row count of a store's row set.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface DataStoreRowSet
{
	public final static String VERSION = ModuleVersion.register("$Id$");

	public int size();
}
