/*
 * Contract for saving indexer results from one untyped argument, with failures surfacing as a
 * checked DatabaseException.
 */
package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface IndexerResultsLogger {
	String VERSION = ModuleVersion.register("$Id:$");

	public void saveIndexerResults(Object args) throws DatabaseException;
}
