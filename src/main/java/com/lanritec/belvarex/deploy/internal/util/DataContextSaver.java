package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/** An abstraction of the portion of the context interface whose functionality the deployed customer code relies
 * upon and which will be implemented differently in the deployment context.  **/
public interface DataContextSaver {
	/**
	 * The subset of context operations that deployment code relies on. It is implemented
	 * separately for the deployment context.
	 */
	void executeRDB(String sql, ClipboardPage page, boolean bLock, boolean bWithClass)
			throws DatabaseException;
	void saveDeferred(ClipboardPage clipboardPage, boolean bLock, boolean bWithClass)
			throws DatabaseException;
	void save(ClipboardPage clipboardPage, ClipboardPage oldInstance, boolean bLock, boolean bWithClass)
			throws DatabaseException;
	void rollback() throws DatabaseException;
	EngineDatabase getDataBase();
	void commit() throws DatabaseException;
	/**
	 * Opens the instance for the named page, optionally locking it.
	 */
	ClipboardPage open(String pageName, boolean bLock) throws DatabaseException;
}
