/*
 * Contract for saving crawler results from one untyped argument, with failures surfacing as a
 * checked DatabaseException.
 */
package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface CrawlerResultsLogger {
	String VERSION = ModuleVersion.register("$Id:$");

	public void saveCrawlerResults(Object args) throws DatabaseException;
}
