/*
 * Each finder runs one select of pzInsKey through the inherited listKeys. Each delete method hands
 * such a key list to deleteByBatch with a single delete by pzInsKey. Keys from either page finder
 * go to deletePageOrphansByBatch, and context keys go to deleteContextOrphansByBatch. Database
 * errors are thrown to the caller.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.Timestamp;
import java.util.List;

/**
 * Finds and deletes, in batches, passivated rows that no requestor can come back to: page rows
 * whose requestor has no context row, and context rows passivated by a node that no longer
 * stands in the node status table. Built without a context table (when the cleaner processes
 * the rows of all nodes), it takes as orphans the page rows older than the content expiry, by
 * which age every context row has expired.
 */
class OrphanPagesBatchCleaner extends AbstractBatchCleaner
{
	private final String mNodeStatusTableName;

	OrphanPagesBatchCleaner(String aDBName, String aContextTableClass, String aContextTableName, String aPageTableClass, String aPageTableName,
		String aNodeStatusTableName)
	{
		super(aDBName, aContextTableClass, aContextTableName, aPageTableClass, aPageTableName);
		mNodeStatusTableName = aNodeStatusTableName;
	}

	/** The page rows of every node older than the content expiry */
	List<String> getPagePzinskeysAttemptedtoDelete(IPRThread aThread) throws DatabaseException
	{
		// The cutoff is now minus the threshold in milliseconds. With a threshold of 86,400,000
		// (one day), a row created 25 hours ago is selected and one created 23 hours ago is not.
		return listKeys("select pzInsKey from " + mPageTableName + " where pxCreateDateTime < ?", mPageTableClass, mPageTableName, aThread,
			new Timestamp(System.currentTimeMillis() - NodeRequestorMgt.getContentExpiryThreshold()));
	}

	/** The page rows passivated by the node whose requestor has no context row */
	List<String> getPagePzinskeysAttemptedtoDelete(IPRThread aThread, String aNodeId) throws DatabaseException
	{
		// Only the given node's pages are checked, each against the context table by requestor ID.
		return listKeys("select p.pzInsKey from " + mPageTableName + " p where p.pxCreateSystemID = ? and not exists (select 1 from "
			+ mContextTableName + " c where c.pxRequestorID = p.pyRequestorID)", mPageTableClass, mPageTableName, aThread, aNodeId);
	}

	/** The context rows passivated by nodes no longer in the node status table */
	List<String> getContextPzinskeysAttemptedtoDelete(IPRThread aThread) throws DatabaseException
	{
		// A context row with no creating system ID also matches, since its comparison is never
		// true inside not exists.
		return listKeys("select c.pzInsKey from " + mContextTableName + " c where not exists (select 1 from " + mNodeStatusTableName
			+ " n where n.pySysNodeID = c.pxCreateSystemID)", mContextTableClass, mContextTableName, aThread);
	}

	List<String> deletePageOrphansByBatch(List<String> aPzInsKeys, IPRThread aThread) throws DatabaseException
	{
		return deleteByBatch(aPzInsKeys, aThread, "delete from " + mPageTableName + " where pzInsKey = ?", mPageTableClass, mPageTableName);
	}

	List<String> deleteContextOrphansByBatch(List<String> aPzInsKeys, IPRThread aThread) throws DatabaseException
	{
		return deleteByBatch(aPzInsKeys, aThread, "delete from " + mContextTableName + " where pzInsKey = ?", mContextTableClass, mContextTableName);
	}
}
