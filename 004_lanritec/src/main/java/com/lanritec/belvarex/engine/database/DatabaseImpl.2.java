package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class DatabaseImpl implements PegaDatabase {

    private final PRThreadImpl mThread;

    /**
     * Operations whose database changes are deferred until the next commit.
     */
    private DeferredOperations mDeferredOps = new DeferredOperations(this);

    private LockManagerImpl mLockManager;

    private ThreadConnectionStore mConnectionStore;

    /**
     * Performs commit triggers for items being inserted, updated or deleted
     */
    private void performCommitTriggers() {

        // Iterate over operations and figure out if they're deletes, updates or inserts
        DeferredOperations opsCopy = new DeferredOperations(mDeferredOps);
        // Walks a copy of the deferred operations, so the live list is left as it is while
        // triggers run for each queued change.
        Iterator opIter = opsCopy.getOps().iterator();

        while (opIter.hasNext()) {
            DeferredOperations.Operation op = (DeferredOperations.Operation) opIter.next();
            if (op instanceof DeferredOperations.DeleteInstance) {
                // Perform commit triggers for deletes ...
                DeferredOperations.DeleteInstance deleteOp = (DeferredOperations.DeleteInstance) op;
                ClipboardPage instancePage = deleteOp.getInstance();
                if (oLog.isDebugEnabled()) {
                    oLog.debug(StringUtils.concat(0, "Performing commit triggers for deleting instance ", deleteOp.getKey()));
                }
                // Deletes use the "cd" trigger code; inserts and updates both use "cs". Operations
                // of any other kind fire no commit trigger.
                performTriggers("cd", instancePage);
            } else if (op instanceof DeferredOperations.InsertInstance) {
                // Perform commit triggers for inserts...
                DeferredOperations.InsertInstance saveOp = (DeferredOperations.InsertInstance) op;
                // Inserts and updates are cast to ClipboardPageAPI, but deletes are passed as a
                // plain ClipboardPage.
                ClipboardPageAPI instancePage = (ClipboardPageAPI) saveOp.getInstance();
                if (oLog.isDebugEnabled()) {
                    oLog.debug(StringUtils.concat(0, "Performing commit triggers for saving instance ", saveOp.getKey()));
                }
                performTriggers("cs", instancePage);
            } else if (op instanceof DeferredOperations.UpdateInstance) {
                // Perform commit triggers for updates...
                DeferredOperations.UpdateInstance saveOp = (DeferredOperations.UpdateInstance) op;
                ClipboardPageAPI instancePage = (ClipboardPageAPI) saveOp.getInstance();
                if (oLog.isDebugEnabled()) {
                    oLog.debug(StringUtils.concat(0, "Performing commit triggers for saving instance ", saveOp.getKey()));
                }
                performTriggers("cs", instancePage);
            }
        }
    }

    // Get a count of the number of ops in the collection that were in committed DBs
    private static int countSuccessfulOps(Map aDBOpCounts, Collection aCommittedDBs) {
        int count = 0;
        Iterator entryIter = aDBOpCounts.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIter.next();
            if (aCommittedDBs.contains(entry.getKey())) {
                count += ((Integer) entry.getValue()).intValue();
            }
        }
        return count;
    }

    /**
     * Commits the connections for aCommittedDBs, then moves each operation whose database is in
     * that set from aOps into aAllSuccessfulOps. Committed config saves and deletes are recorded
     * in the two collections passed in.
     */
    private void commitOps(DeferredOperations aOps, Collection aLocks, Set aCommittedDBs,
            DeferredOperations aAllSuccessfulOps, Collection aConfigSaves, Collection aConfigDeletes) throws DatabaseException, InvalidStreamError {
        try {
            // The bookkeeping below is in a finally block, so it runs even when this commit
            // throws. It then depends only on the names in aCommittedDBs, not on whether the call
            // returned.
            mConnectionStore.commit(aCommittedDBs);
        } finally {
            // Update deferred ops to remove all the one's that have been committed
            Iterator opIter = aOps.getOps().iterator();
            while (opIter.hasNext()) {
                DeferredOperations.Operation op = (DeferredOperations.Operation) opIter.next();
                // An operation belongs to the database of its class's table, and that name is what
                // is looked up in aCommittedDBs.
                String db = op.getClassStorageInfo().getDBTable().getDBName();
                if (aCommittedDBs.contains(db)) {
                    // This op gets committed
                    opIter.remove();

                    // Add this op to the successful ops collection
                    aAllSuccessfulOps.add(op);

                    // Only PrincipalUpdate operations carry an instance page, so only they can be
                    // sorted into config saves or deletes.
                    if (op instanceof DeferredOperations.PrincipalUpdate) {
                        DeferredOperations.PrincipalUpdate configOp = (DeferredOperations.PrincipalUpdate) op;
                        if (configOp.isConfig()) {
                            // Record committed config deletes and saves
                            if (configOp instanceof DeferredOperations.DeleteInstance) {
                                aConfigDeletes.add(configOp.getInstance());
                            } else {
                                aConfigSaves.add(configOp.getInstance());
                            }
                        }
                    }
                }
            }

            // If the "system locks" DB has been affected then remove all the locks from the collection
            // but only if we have committed
            String lockDB = ClassMap.getClassMap().getTableName("System-Locks", this).getDBName();
            // The held locks are dropped only once the database holding "System-Locks" is in the
            // committed set. Otherwise aLocks keeps them for a later commit.
            if (aCommittedDBs.contains(lockDB)) {
                // With no thread there is no requestor, so the global lock count is left alone,
                // but the locks are still cleared.
                if (mThread != null) {
                    ((PRRequestorImpl) mThread.getRequestor()).decrementGlobalLockCount(aLocks.size());
                }
                aLocks.clear();
            }
        }
    }

    // Return true if there are any instances marked as "config"
    private static boolean haveConfigUpdates(DeferredOperations aOps) {
        Iterator opIter = aOps.getOps().iterator();
        while (opIter.hasNext()) {
            DeferredOperations.Operation op = (DeferredOperations.Operation) opIter.next();
            if (op instanceof DeferredOperations.PrincipalUpdate) {
                if (((DeferredOperations.PrincipalUpdate) op).isConfig()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes from the cache every instance that the given operations refer to.
     * @param aDirtyInstanceOps the operations whose instances are removed from the cache.
     */
    private void markItemsInCacheCleanDueToFailure(DeferredOperations aDirtyInstanceOps) {
        // Each instance's class is looked up from its "pxObjClass" value and removed by its
        // "pzInsKey" handle. Operations that are not PrincipalUpdate are skipped.
        Iterator dirtyItemIter = aDirtyInstanceOps.getOps().iterator();
        CacheContainer cache = CacheContainer.getInstance();
        while (dirtyItemIter.hasNext()) {
            DeferredOperations.Operation op = (DeferredOperations.Operation) dirtyItemIter.next();
            if (op instanceof DeferredOperations.PrincipalUpdate) {
                ClipboardPage dirtyItemPage = ((DeferredOperations.PrincipalUpdate) op).getInstance();
                // Remove the instance from the cache
                ClassDefinitionImpl dirtyItemClass = ClassDefinitionImpl.getClass(dirtyItemPage.getString("pxObjClass"));
                String handle = dirtyItemPage.getString("pzInsKey");
                if (oLog.isDebugEnabled()) {
                    oLog.debug(new StringBuffer().append("\tAsking cache to remove ").append(handle).toString());
                }
                cache.remove(dirtyItemClass, handle, this);
            }
        }
    }

    /**
     * Updates the cache after commit operations.  Inserts and updates in committed databases are
     * put in the cache; deletes and uncommitted inserts and updates are removed from it.
     */
    private void cleanupCache(CacheContainer aCache, Collection aCommittedDBs, DeferredOperations aOps) {
        Iterator opIter = aOps.getOps().iterator();
        while (opIter.hasNext()) {

            DeferredOperations.Operation op = (DeferredOperations.Operation) opIter.next();

            if (op instanceof DeferredOperations.DeleteInstance) {

                DeferredOperations.DeleteInstance deleteOp = (DeferredOperations.DeleteInstance) op;
                ClipboardPage instancePage = deleteOp.getInstance();
                // The class comes from the operation's storage info here, not from the page's
                // "pxObjClass" as in markItemsInCacheCleanDueToFailure.
                ClassDefinitionImpl instanceClass = (ClassDefinitionImpl) deleteOp.getClassStorageInfo().getClassDef();
                // Remove the deleted instance from cache
                String handle = instancePage.getString("pzInsKey");
                if (oLog.isDebugEnabled()) {
                    oLog.debug(new StringBuffer().append("\tAsking cache to remove ").append(handle).toString());
                }
                aCache.remove(instanceClass, handle, this);


            } else if (op instanceof DeferredOperations.InsertInstance) {

                DeferredOperations.InsertInstance insertOp = (DeferredOperations.InsertInstance) op;
                ClipboardPage instancePage = insertOp.getInstance();
                ClassDefinitionImpl instanceClass = (ClassDefinitionImpl) insertOp.getClassStorageInfo().getClassDef();
                // Add the new instance to cache (ONLY IF IT SUCCEEDED!!!!!)
                if (oLog.isDebugEnabled()) {
                    String handle = instancePage.getString("pzInsKey");
                    oLog.debug(new StringBuffer().append("\tAsking cache to add ").append(handle).toString());
                }
                // A committed insert is put into the cache. An uncommitted one is removed, so the
                // cache never holds a page whose database write did not commit.
                if (aCommittedDBs.contains(insertOp.getClassStorageInfo().getDBTable().getDBName())) {
                    aCache.put(instanceClass, instancePage, true);
                } else {
                    // Remove from cache!!!
                    String handle = instancePage.getString("pzInsKey");
                    if (oLog.isDebugEnabled()) {
                        oLog.debug(new StringBuffer().append("\tAsking cache to remove ").append(handle).toString());
                    }
                    aCache.remove(instanceClass, handle, this);
                }

            } else if (op instanceof DeferredOperations.UpdateInstance) {

                DeferredOperations.UpdateInstance insertOp = (DeferredOperations.UpdateInstance) op;
                ClipboardPage instancePage = insertOp.getInstance();
                ClassDefinitionImpl instanceClass = (ClassDefinitionImpl) insertOp.getClassStorageInfo().getClassDef();
                // Add the new instance to cache (ONLY IF IT SUCCEEDED!!!!!)
                if (oLog.isDebugEnabled()) {
                    String handle = instancePage.getString("pzInsKey");
                    oLog.debug(new StringBuffer().append("\tAsking cache to add ").append(handle).toString());
                }
                // This follows the same committed-or-remove rule as inserts.
                if (aCommittedDBs.contains(insertOp.getClassStorageInfo().getDBTable().getDBName())) {
                    aCache.put(instanceClass, instancePage, true);
                } else {
                    // Remove from cache!!!
                    String handle = instancePage.getString("pzInsKey");
                    if (oLog.isDebugEnabled()) {
                        oLog.debug(new StringBuffer().append("\tAsking cache to remove ").append(handle).toString());
                    }
                    aCache.remove(instanceClass, handle, this);
                }
            }
        }
    }

    /**
     * Appropriately notifies other systems about inserts, updates and deletes that have occurred.
     * @param aSuccessfulOps is the collection of operations that need to be propagated.
     */
    private void notifyOtherSystemsAfterUpdates(DeferredOperations aSuccessfulOps) {

        Iterator opIter = aSuccessfulOps.getOps().iterator();

        while (opIter.hasNext()) {

            DeferredOperations.Operation op = (DeferredOperations.Operation) opIter.next();

            if (op instanceof DeferredOperations.DeleteInstance) {

                DeferredOperations.DeleteInstance deleteOp = (DeferredOperations.DeleteInstance) op;
                ClipboardPage instancePage = deleteOp.getInstance();
                noteChange(instancePage, true);

            } else if (op instanceof DeferredOperations.InsertInstance) {

                DeferredOperations.InsertInstance insertOp = (DeferredOperations.InsertInstance) op;
                ClipboardPage instancePage = insertOp.getInstance();
                noteChange(instancePage, false);

            } else if (op instanceof DeferredOperations.UpdateInstance) {

                DeferredOperations.UpdateInstance insertOp = (DeferredOperations.UpdateInstance) op;
                ClipboardPage instancePage = insertOp.getInstance();
                noteChange(instancePage, false);


            } else if (op instanceof DeferredOperations.InsertSystemPulseMessage) {
                DeferredOperations.InsertSystemPulseMessage sPmRef = (DeferredOperations.InsertSystemPulseMessage) op;
                String sMessageType = sPmRef.getMessageType();
                String sParmeters = sPmRef.getParameters();

                if (sMessageType != null && sMessageType.equals("CLDEC") && sParmeters != null) {
                    // This is the one branch that uses mThread without a null check.
                    mThread.getInfEngUtils().noteClassChange(sParmeters);
                }
            }
        }
    }

    /**
     * Release any that will need releasing on the next commit.
     * @param aAllLocksToBeUnlocked all locks to release
     * @param aUnlockedLocks the locks already released; released locks are added to it
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    private void releaseReleaseOnCommitLocks(Set aAllLocksToBeUnlocked, Set aUnlockedLocks) throws DatabaseException {
        // Do we have any locks yet to release???
        if (aAllLocksToBeUnlocked.size() > aUnlockedLocks.size()) {
            // Note that since we have locks we must have a lock manager
            DatabaseConnection lockConnection = getLockManagerConnection();
            Iterator locksIter = aAllLocksToBeUnlocked.iterator();
            while (locksIter.hasNext()) {
                // Have we unlocked this one yet?
                String lockName = (String) locksIter.next();
                if (!aUnlockedLocks.contains(lockName)) {
                    // Unlock and add to unlocked set
                    if (oLog.isDebugEnabled()) {
                        oLog.debug(new StringBuffer().append("\tReleasing lock ").append(lockName).toString());
                    }
                    mLockManager.releaseKey(lockName, false, true, lockConnection);
                    aUnlockedLocks.add(lockName);
                }
            }
        }
    }
    
}
