/*
 * Builds one parameterised delete for the context table and one for the page table, each keyed by
 * requestor ID. It passes both statements, with their table class and name, and the IDs to the
 * inherited deleteByBatch. A database error never reaches the caller: it is logged and the whole
 * input list comes back as attempted.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Deletes the passivated context rows of expired requestors, with their page rows, in batches.
 */
class ExpiredRequestorBatchCleaner extends AbstractBatchCleaner
{
	ExpiredRequestorBatchCleaner(String aContextDBName, String aContextTableClass, String aContextTableName, String aPageTableClass, String aPageTableName)
	{
		super(aContextDBName, aContextTableClass, aContextTableName, aPageTableClass, aPageTableName);
	}

	/**
	 * @param aRequestorIds the requestors listed as expired; null or empty deletes nothing
	 * @return the requestor IDs whose deletion was attempted
	 */
	List<String> deleteExpiredRequestorsByBatch(List<String> aRequestorIds, IPRThread aThread)
	{
		try
		{
			// The page rows go in the same transactions as their context rows, as for deleteRequestor
			return deleteByBatch(aRequestorIds, aThread,
				"delete from " + mContextTableName + " where pxRequestorID = ?", mContextTableClass, mContextTableName,
				"delete from " + mPageTableName + " where pyRequestorID = ?", mPageTableClass, mPageTableName);
		}
		catch (DatabaseException e)
		{
			oLog.error("deleteExpiredRequestors(): Error while deleting expired requestors", e);
			// The full list is reported as attempted, including IDs whose rows may still be in
			// place after the failure.
			return aRequestorIds;
		}
	}
}
