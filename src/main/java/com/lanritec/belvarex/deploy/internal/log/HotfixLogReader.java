package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

public interface HotfixLogReader {
	public static final String VERSION = ModuleVersion.register("$Id: HotfixLogReader.java 113678 2014-11-20 20:08:05Z devuser $");

	/**
	 * Read the hotfix log from the database
	 * 
	 * @return A list of all of the hotfix log entries, newest first
	 * @throws DatabaseException
	 *             Thrown when the system's hotfix log could not be read.
	 */
	List<HotfixHistory> getHistory() throws DatabaseException;
}
