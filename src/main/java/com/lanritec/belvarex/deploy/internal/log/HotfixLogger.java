package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;

/**
 * Records hotfix install, commit and rollback events. The deferred variants queue the save instead
 * of writing it immediately.
 */
public interface HotfixLogger {

	public static final String VERSION = ModuleVersion.register("$Id: HotfixLogger.java 122400 2015-01-29 20:54:43Z devuser $");

	/**
	 * Note the installation of a hotfix.
	 */
	void logInstalled(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException;

	/**
	 * Note the installation of a hotfix.
	 */
	void logInstalled(String hotfixID, String hotfixDescription, Date updateTime, String userID, String userName)
		throws DatabaseException;

	/**
	 * Note the commit of a hotfix
	 */
	void logCommitted(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException;

	/**
	 * Note the commit of a hotfix, saved deferred.
	 */
	void logCommittedDeferred(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException;

	/**
	 * Note the rollback of a hotfix.
	 */
	void logRolledBack(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException;

	/**
	 * Note the rollback of a hotfix, saved deferred.
	 */
	void logRolledBackDeferred(String hotfixID, String hotfixDescription, Date updateTime) throws DatabaseException;
}
