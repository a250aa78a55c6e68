/*
 * Commits a batch of deferred database operations for a requestor thread and passes saved or
 * deleted pages on to caches. preprocessInstancesBeforeCriticalCommitSection runs first. It
 * reports invocations, serializes pages into their stream form and flags deletes for reindexing.
 * performOps then sends each operation, by its type, to the deleter, saver, indexer or
 * declare-change helper, using the connection for its table's database, and releases requested
 * locks as instance rows are written or deleted. The thread's auto-chaining and rule messages are
 * switched off for the write loop and reset afterwards. noteChange passes a changed page to the
 * node and to the rule, dictionary, declarative and authorization caches.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.authorization.context.AuthorizationContextManager;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.ConclusionCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.infengine.EditedDeclarativeRuleCache;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.search.RuleIndexer;
import com.lanritec.belvarex.license.InvocationTracker;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockFailureException;
import com.lanritec.belvarex.util.LibraryUtil;
import com.lanritec.belvarex.util.RulesetList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements PegaDatabase for one requestor thread. mThread may be null: performOps then skips its
 * statistics and thread flags, and noteChange skips every cache notification after resetting the
 * page.
 */
public final class DatabaseImpl
  implements PegaDatabase
{
  /**
   * The requestor thread whose PAL statistics, chaining flags and message evaluator performOps
   * changes during a commit. It is final and may be null.
   */
  private final PRThreadImpl mThread;
  
  
  
  /**
   * When null, performOps releases no locks and adds nothing to aUnlockedLocks.
   */
  private LockManagerImpl mLockManager;
  
  
  /**
   * Supplies a DatabaseConnection by database name. Each operation looks up the connection for its
   * own class's table database, so one batch can span several databases.
   */
  private ThreadConnectionStore mConnectionStore;
  
  /**
   * Applies the operations of aOps in list order. Returns a map from database name to an Integer
   * count of instance inserts, updates and successful deletes on that database. Index, purpose,
   * declare-change and pulse operations are not counted. The first operation that throws stops the
   * loop, so later operations in the batch are not applied.
   */
  private Map performOps(DeferredOperations aOps, Set aLocksToBeUnlocked, Collection aUnlockedLocks)
    throws DatabaseException, InvalidStreamError
  {
    // Index inserts and updates increment this PAL counter. It stays null without a thread, and
    // then the index branches skip counting.
    PALCount indexCounter = (mThread == null) ? null :
      (PALCount)((PALImpl)mThread.getPAL()).getStatVal(PALStatistic.oIndexCount);
    
    Map dbOpCounts = new HashMap();
    
    // Runs before the thread flags change and before any write in this method. A serialization or
    // invocation failure therefore throws before any operation of the batch is performed.
    preprocessInstancesBeforeCriticalCommitSection(aOps);
    
    
    // Resolved once per batch. Every lock release below uses a connection to the database that
    // holds the System-Locks table.
    String lockManagerDBName = ClassMap.getClassMap().getTableName(
      "System-Locks", this).getDBName();

    // Saved so the finally block can restore the caller's own chaining setting. The rule-message
    // flag is instead set back to false, whatever it was before.
    boolean bOrigAutoChainSetting = false;
    if (mThread != null) {
      bOrigAutoChainSetting = mThread.getDisableAutoChaining();
      mThread.setIsProcessingDeferredOperations(true);
      mThread.setDisableAutoChaining(true);
      mThread.getMessageEvaluator().setDisableRuleMessage(true);
    }

    

    Iterator opIter = aOps.getOps().iterator();
    
    try {
      while (opIter.hasNext()) {
        DeferredOperations.Operation op = (DeferredOperations.Operation) opIter.next();
        try {
          if (oLog.isDebugEnabled())
            oLog.debug("\tPerforming operation " + op);
          
          // Removes the index rows stored for one purpose of an instance from its class's table.
          if (op instanceof DeferredOperations.DeletePurposeForInstance) {
            DeferredOperations.DeletePurposeForInstance deletePurposeOp =
              (DeferredOperations.DeletePurposeForInstance) op;
            String handle = deletePurposeOp.getHandle();
            String purpose = deletePurposeOp.getPurpose();
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tDeleting indexes for purpose " + purpose
                         + ", instance " + handle);
            Indexer.clearIndexesForPurpose(handle, purpose, deletePurposeOp.getClassStorageInfo().
                                           getDBTable(), this);
            
          } else if (op instanceof DeferredOperations.DeleteInstance) {
            DeferredOperations.DeleteInstance deleteOp = (DeferredOperations.DeleteInstance) op;

            ClipboardPage instancePage = deleteOp.getInstance();
            ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)
              deleteOp.getClassStorageInfo().
              getClassDef();
            ClassSQL storage = deleteOp.getClassStorageInfo().getSQL();
            String db = deleteOp.getClassStorageInfo().getDBTable().getDBName();
            // The connection is chosen by the database of this instance's table, not by a
            // batch-wide default.
            DatabaseConnection connection = mConnectionStore.getConnection(db);
            
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tDeleting instance " + instancePage.getString("pzInsKey"));

            
            // The delete is counted only when deleteInstance returns true, so a delete that
            // reports nothing removed adds nothing to dbOpCounts.
            if (Deleter.deleteInstance(instancePage, instanceClass, storage,
                                       connection, this))
              
              incrementOpCountForDB(db, dbOpCounts);

            if (mLockManager != null) {
              String lockKey = deleteOp.getLockKey();
              // Only keys that the caller listed are released here; other lock keys stay held.
              if (aLocksToBeUnlocked.contains(lockKey)) {
                if (oLog.isDebugEnabled())
                  oLog.debug("\t\tReleasing lock " + lockKey);
                try {
                  // A LockFailureException from releaseKey is ignored. The key is still added to
                  // aUnlockedLocks, so the caller sees it as released either way.
                  mLockManager.releaseKey(lockKey, false, true, getConnection(lockManagerDBName));
                }
                catch (LockFailureException e) {} 
                aUnlockedLocks.add(lockKey);
              }
              
            }
            
          } else if (op instanceof DeferredOperations.DeleteIndex) {
            DeferredOperations.DeleteIndex deleteIndexOp = (DeferredOperations.DeleteIndex) op;

            String indexHandle = deleteIndexOp.getHandle();
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tDeleting index " + indexHandle);
            Indexer.deleteIndex(indexHandle, deleteIndexOp.getPurpose(), deleteIndexOp.getIndexID(),
                                deleteIndexOp.
                                getClassStorageInfo().getDBTable(), this);
            
          } else if (op instanceof DeferredOperations.InsertInstance) {
            DeferredOperations.InsertInstance saveOp = (DeferredOperations.InsertInstance) op;

            ClipboardPage instancePage = saveOp.getInstance();
            ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)
              saveOp.getClassStorageInfo().
              getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DatabaseConnection connection = mConnectionStore.getConnection(db);

            if (oLog.isDebugEnabled())
              oLog.debug("\t\tInserting instance " + instancePage.getString("pzInsKey"));

            
            // onlyIfNew comes from the operation. The fifth argument, false, marks this as an
            // insert, unlike the update branch below, and the stream form is whatever the
            // operation carries.
            Saver.saveInstance(instancePage, saveOp.getStreamForm(), instanceClass,
                               saveOp.onlyIfNew(), false, storage, tableInfo, connection, this, op);
            
            incrementOpCountForDB(db, dbOpCounts);

            if (mLockManager != null) {
              String lockKey = saveOp.getLockKey();
              if (aLocksToBeUnlocked.contains(lockKey)) {
                if (oLog.isDebugEnabled())
                  oLog.debug("\t\tReleasing lock " + lockKey);
                try {
                  mLockManager.releaseKey(lockKey, false, true, getConnection(lockManagerDBName));
                }
                catch (LockFailureException e) {} 
                aUnlockedLocks.add(lockKey);
              }
              
            }
            
          } else if (op instanceof DeferredOperations.UpdateInstance) {
            DeferredOperations.UpdateInstance saveOp = (DeferredOperations.UpdateInstance) op;

            ClipboardPage instancePage = saveOp.getInstance();
            ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)
              saveOp.getClassStorageInfo().
              getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DatabaseConnection connection = mConnectionStore.getConnection(db);
            
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tUpdating instance " + instancePage.getString("pzInsKey"));
            
            // Same call as the insert branch, but the update flag is true.
            Saver.saveInstance(instancePage, saveOp.getStreamForm(), instanceClass,
                               saveOp.onlyIfNew(), true, storage, tableInfo, connection, this, op);
            
            incrementOpCountForDB(db, dbOpCounts);

            if (mLockManager != null) {
              String lockKey = saveOp.getLockKey();
              if (aLocksToBeUnlocked.contains(lockKey)) {
                if (oLog.isDebugEnabled())
                  oLog.debug("\t\tReleasing lock " + lockKey);
                try {
                  mLockManager.releaseKey(lockKey, false, true, getConnection(lockManagerDBName));
                }
                catch (LockFailureException e) {} 
                aUnlockedLocks.add(lockKey);
              }
              
            }
            
          } else if (op instanceof DeferredOperations.InsertIndex) {
            DeferredOperations.InsertIndex saveOp = (DeferredOperations.InsertIndex) op;

            ClipboardPage instancePage = saveOp.getInstance();
            ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)
              saveOp.getClassStorageInfo().
              getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DatabaseConnection connection = mConnectionStore.getConnection(db);
            
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tInserting index " + instancePage.getString("pzInsKey"));

            // Index rows always pass onlyIfNew as false. Only the update flag separates this
            // branch from the UpdateIndex branch.
            Saver.saveInstance(instancePage, saveOp.getStreamForm(), instanceClass,
                               false, false, storage, tableInfo, connection, this, op);
            // Index writes add to the PAL index count instead of the per-database counts.
            if (indexCounter != null)
              indexCounter.increment();
            
          } else if (op instanceof DeferredOperations.UpdateIndex) {
            DeferredOperations.UpdateIndex saveOp = (DeferredOperations.UpdateIndex) op;

            ClipboardPage instancePage = saveOp.getInstance();
            ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)
              saveOp.getClassStorageInfo().
              getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DatabaseConnection connection = mConnectionStore.getConnection(db);
            
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tUpdating index " + instancePage.getString("pzInsKey"));

            Saver.saveInstance(instancePage, saveOp.getStreamForm(), instanceClass,
                               false, true, storage, tableInfo, connection, this, op);
            if (indexCounter != null)
              indexCounter.increment();
            
          } else if (op instanceof DeferredOperations.InsertDeclareChange) {
            DeferredOperations.InsertDeclareChange saveOp =
              (DeferredOperations.InsertDeclareChange) op;

            ClipboardPage instancePage = saveOp.getInstance();
            ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)
              saveOp.getClassStorageInfo().
              getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DatabaseConnection connection = mConnectionStore.getConnection(db);
            
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tInserting declare change " + instancePage.getString("pzInsKey"));

            // Declare-change rows pass onlyIfNew as true and update as false. They add to neither
            // the per-database counts nor the index counter.
            Saver.saveInstance(instancePage, saveOp.getStreamForm(), instanceClass,
                               true, false, storage, tableInfo, connection, this, op);
            
          } else if (op instanceof DeferredOperations.DeleteChangesForInstance) {
            DeferredOperations.DeleteChangesForInstance deleteChangesOp =
              (DeferredOperations.DeleteChangesForInstance) op;

            String sRuleKey = deleteChangesOp.getHandle();
            if (oLog.isDebugEnabled())
              oLog.debug("\t\tDeleting declare changes for rule " + sRuleKey);
            // Deletes the stored declare changes keyed by this rule handle from the operation's
            // table.
            DeclareChangesHelper.performDelete(sRuleKey, deleteChangesOp.getClassStorageInfo().
                                               getDBTable(), this);
            
          } else if (op instanceof DeferredOperations.InsertSystemPulseMessage) {
            DeferredOperations.InsertSystemPulseMessage spmRef =
              (DeferredOperations.InsertSystemPulseMessage) op;

            // Queues a system pulse message instead of writing a row here, so this branch opens no
            // connection.
            addToUpdatesCache(spmRef.getMessageType(), spmRef.getEventObjectClass(),
                              spmRef.getEventInsKey(), spmRef.getParameters(),
                              spmRef.getOnThisNode(), spmRef.getOnAllSystems());
          }
          
        } catch (PRRuntimeException ex) {
          
          // Only PRRuntimeException is wrapped, adding the failing operation to the message.
          // DatabaseException and InvalidStreamError pass through unchanged.
          throw new PRRuntimeException(
            "Encountered database exception when committing operation "
            + op, ex);
        }
      }
      
    } finally {
      // Runs on success and on any exception, so the thread does not stay in deferred-processing
      // mode. Auto-chaining returns to its saved value.
      if (mThread != null) {
        mThread.setIsProcessingDeferredOperations(false);
        mThread.setDisableAutoChaining(bOrigAutoChainSetting);
        mThread.getMessageEvaluator().setDisableRuleMessage(false);
      }
    }

    // Databases with no counted operation are absent from the map rather than mapped to zero.
    return dbOpCounts;
  }

  
  
  /**
   * Makes a first pass over the same operations ahead of the write loop. It reports invocation
   * classes to the InvocationTracker, serializes pages into stream form for tables that have a
   * stream, and marks pages being deleted for reindexing. A PRRuntimeException is wrapped with the
   * operation that caused it.
   */
  private void preprocessInstancesBeforeCriticalCommitSection(DeferredOperations aOps)
    throws InvalidStreamError, DatabaseException
  {
    // False for the first invocation reported and true for each later one. For example, three
    // invocation operations pass false, true, true to noteDBInvocation.
    boolean haveInvocation = false;
    
    Iterator opIter = aOps.getOps().iterator();
    while (opIter.hasNext()) {
      DeferredOperations.Operation op = (DeferredOperations.Operation) opIter.next();
      
      try {

        // Every operation's class definition is checked, whatever its kind, before the branches
        // below.
        ClassDefinitionImpl cd = (ClassDefinitionImpl) op.getClassStorageInfo().getClassDef();
        if (cd.isConsideredInvocation()) {
          
          boolean isRule = cd.isRule();
          InvocationTracker.getInstance().noteDBInvocation(mThread, op.getClassName(), op.getKey(), haveInvocation, isRule);
          haveInvocation = true;
        }
        
        // SaveOperation is tested first, so an operation that is a SaveOperation always takes this
        // branch, even if it would also match a later type.
        if (op instanceof DeferredOperations.SaveOperation) {
          DeferredOperations.SaveOperation saveOp = (DeferredOperations.SaveOperation) op;
          
          TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
          ClipboardPage instancePage = saveOp.getInstance();
          
          if (tableInfo.hasStream()) {
            
            // Serialized here, before the write loop, so Saver later receives ready bytes through
            // getStreamForm.
            byte[] streamBytes = PageDatabaseMapper.getStreamFormOfPage(instancePage, mThread);
            saveOp.setStreamForm(streamBytes);
          }
          
          // Read each exposed column value up front, ahead of the commit itself
          ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
          List exposedColumns = storage.getInsertColumnList();
          Iterator exposedColumnsItr = exposedColumns.iterator();
          while(exposedColumnsItr.hasNext()) {
            String columnName = ((Column) exposedColumnsItr.next()).getName();
            instancePage.getStringIfPresent(columnName);
          }
          
          
        } else if (op instanceof DeferredOperations.DeleteInstance) {
          DeferredOperations.DeleteInstance deleteOp = (DeferredOperations.DeleteInstance) op;
          ClipboardPage instancePage = deleteOp.getInstance();
          
          // Sets pzReindex to "true" on the page before the write loop deletes it.
          instancePage.putString("pzReindex", "true");
          
        } else if (op instanceof DeferredOperations.InsertIndex) {
          DeferredOperations.InsertIndex indexOp = (DeferredOperations.InsertIndex) op;
          TableInformation tableInfo = indexOp.getClassStorageInfo().getTableInfo();

          // Index operations get a stream form only when their table has a stream column;
          // otherwise none is set.
          if (tableInfo.hasStream()) {
            ClipboardPage instancePage = indexOp.getInstance();
            byte[] streamBytes = PageDatabaseMapper.getStreamFormOfPage(instancePage, mThread);
            indexOp.setStreamForm(streamBytes);
          }
          
        } else if (op instanceof DeferredOperations.UpdateIndex) {
          DeferredOperations.UpdateIndex indexOp = (DeferredOperations.UpdateIndex) op;
          TableInformation tableInfo = indexOp.getClassStorageInfo().getTableInfo();

          if (tableInfo.hasStream()) {
            ClipboardPage instancePage = indexOp.getInstance();
            byte[] streamBytes = PageDatabaseMapper.getStreamFormOfPage(instancePage, mThread);
            indexOp.setStreamForm(streamBytes);
          }
          
        } else if (op instanceof DeferredOperations.InsertDeclareChange) {
          
        } else if (op instanceof DeferredOperations.DeleteChangesForInstance) {
          
        } else if (op instanceof DeferredOperations.InsertSystemPulseMessage) {
          
        }
      } catch (PRRuntimeException ex) {
        
        // Adds the operation to the message so the failing operation can be identified.
        throw new PRRuntimeException(
          "Encountered database exception when preprocessing deferred operations "
          + op, ex);
      }
    }
    
    // Checked once after all operations, and only if at least one invocation was noted.
    if (haveInvocation) {
      
      InvocationTracker.getInstance().checkFlowInvocation(mThread);
    }
  }
  
  /**
   * Adds one to the count for aDBName, boxing through IntegerPool. For example, an empty map gets
   * db→1 on the first call and db→2 on the second.
   */
  private static void incrementOpCountForDB(String aDBName, Map aDBOpCountMap)
  {
    Integer currentCount = (Integer) aDBOpCountMap.get(aDBName);
    if (currentCount == null)
      aDBOpCountMap.put(aDBName, IntegerPool.get(1));
    else
      aDBOpCountMap.put(aDBName, IntegerPool.get(currentCount.intValue() + 1));
  }
  

  
  /**
   * Passes on a committed save or delete of aPage. It clears the page's commit-scope index changes
   * and sets its DB open time to now, or to null for a delete. Then, only when a thread exists, it
   * notifies the node and each cache below, passing the page and, where a cache takes them, the
   * delete flag and the thread.
   */
  private void noteChange(ClipboardPage aPage, boolean aIsDelete)
  {
    Indexer.clearCommitScopeChanges(aPage);
    
    ((ClipboardPageAPI) aPage).setDBOpenTime(aIsDelete ? null : new Date());
    if (mThread != null) {
      
      ((PRNodeImpl) mThread.getRequestor().getNode()).
        noteChange(aPage.getClassName(), aPage);
      
      FUACache.noteChange(aPage);
      
      EditedDeclarativeRuleCache.noteChange(aPage);
      
      // The inference engine receives the delete flag and the thread as well as the page.
      InferenceEngine.noteChange(aPage, aIsDelete, mThread);
      
      DeclarativeCacheManager.noteLocalChange(mThread, aPage);

      ConclusionCache.noteChange(aPage, true);

      DictionaryCache.noteChange(aPage); 
      DictionaryImpl.noteChange(aPage); 

      PropertyInfoImpl.noteChange(aPage); 
      
      // Declarative page definitions are notified only when the gEnabled flag is set, with the
      // page's class and instance key.
      if (DeclarativePageConstants.gEnabled)
        DeclarativePageDefinitionCache.noteChange(aPage,
          aPage.getString("pxObjClass"), aPage.getString("pzInsKey"), mThread);

      // Ruleset lists and dependent ruleset list pools are keyed by the page's pxObjClass. The
      // first also takes pzInsKey.
      RulesetList.noteChange(this, aPage.getString("pxObjClass"), aPage.getString("pzInsKey"));
      DependentRuleSetListPool.noteChange(aPage.getString("pxObjClass"));

      // Authorization caches receive the page and the delete flag.
      noteAuthorizationChange(aPage, aIsDelete);

      RuleIndexer.getInstance().noteChange(aPage, aIsDelete);
      
      // Library handling runs only when a Rule-Utility-Library page is deleted. Saves of that
      // class get only the general notifications above.
      if ("Rule-Utility-Library".equals(aPage.getString("pxObjClass")) && aIsDelete) {
        new LibraryUtil(mThread).noteLibraryDeleted(aPage);
      }
    }
  }

  
  /**
   * Dispatches on the exact class name. Access groups and applications are refreshed in
   * AuthorizationContextManager by instance key, access role and deny objects have their cached
   * roles removed, and any other class is ignored. Names are compared with equals, so only these
   * exact names match and a subclass name does not.
   */
  private void noteAuthorizationChange(ClassDefinition aObjClass, String aInsKey)
  {
    String sClassName = aObjClass.getName();
    
    if (sClassName.equals("Data-Admin-Operator-AccessGroup")) {
      AuthorizationContextManager.updateAccessGroup(mThread, aInsKey);
    }
    else if (sClassName.equals("Rule-Application")) {
      AuthorizationContextManager.updateApplication(mThread, aInsKey);
    }
    else if ((sClassName.equals("Rule-Access-Role-Obj")) || (sClassName.equals("Rule-Access-Deny-Obj"))) {
      AuthorizationContextManager.removeCachedAccessRoles(aInsKey);
    }
  }
}
