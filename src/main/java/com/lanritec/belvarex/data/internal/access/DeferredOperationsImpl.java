/*
 * Queues pending database work for one database (instance saves and deletes, index maintenance,
 * change records, rule summary and updates cache rows, pulse messages, class migrations and native
 * SQL batches). Each new operation is merged with those already queued, so the list keeps only the
 * net effect. Operations are inner classes bound to the list that builds them, and they share its
 * database and class storage cache. Two static helpers choose which companion operations go with
 * an instance save or delete. getSerializedForm flattens the queue into maps, and
 * restoreSerializedForm rebuilds it through add(); index deletes stay in a front block whose end
 * mLastIndexOperationIdx tracks.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DeferredOperations;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.RuleSummaryUtils;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLBatchExecutor;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DeferredOperation;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the list of deferred, buffered operations due to be passed to the database.
 */

public final class DeferredOperationsImpl implements DeferredOperations
  {
    
    private static final String VERSION = ModuleVersion.register("$Id: DeferredOperationsImpl.java 191442 2016-05-06 13:18:56Z builduser $");
    
    protected static final LogHelper oLog = new LogHelper( DeferredOperationsImpl.class );

    /**
     * A separate logger category, so concurrency diagnostics can be switched on without turning on
     * debug for the main logger. The static block and setLogAccessingThread both consult it.
     */
    protected static final LogHelper oLogConcurrencyDiagnostic = new LogHelper("com.lanritec.belvarex.data.internal.access.DeferredOperationsImpl.ConcurrencyDiagnostic");
    
    /**
     * Runs once at class load and announces that diagnostics are active, so a log reader knows the
     * per-call thread reports that follow are expected.
     */
    static
      {
        if (oLogConcurrencyDiagnostic.isDebugEnabled())
          oLogConcurrencyDiagnostic.debug("Deferred Operation List concurrency diagnostics enabled");
      }

    public boolean getLogAccessingThread()
    {
      return logAccessingThread;
    }

    /**
     * The flag is stored only while the diagnostic logger has debug enabled. Otherwise the call is
     * ignored and logAccessingThread keeps its previous value, which also means turning it off is
     * ignored while debug is off.
     */
    public void setLogAccessingThread(boolean setting)
    {
      if (oLogConcurrencyDiagnostic.isDebugEnabled())
        logAccessingThread = setting;
    }

    /**
     * Database the queued operations belong to. Inner operations read it for the lock manager, for
     * handle computation and as the target of class storage lookups.
     */
    protected final EngineDatabase mDB;

    /**
     * Read once at class load from the engine settings, defaulting to true. When false,
     * canUpdateRuleSummary answers false for every class, so no rule summary operations are ever
     * queued.
     */
    private static boolean gEnableEngineUpdatesForRuleSummary = PREngineProvider.getExec().getSettings().getAsBoolean("database/enableEngineUpdatesForRuleSummary", true);

    /**
     * Read once at class load, defaulting to true. When false, canUpdateSysCache answers false, so
     * the helpers never queue updates cache operations.
     */
    private static boolean gEnableEngineUpdatesForUpdatesCache = PREngineProvider.getExec().getSettings().getAsBoolean("database/enableEngineUpdatesForUpdatesCache", true);

    /**
     * Cache from class name to ClassStorageInformation, filled by OperationImpl.getClassInfo and
     * its overrides. The same map object is passed to copies made by the copy constructor and
     * createEmptyCopy, so they share lookups and clear() on any of them empties it for all.
     */
    private final Map mClassInfo;

    // List containing the list of abstracted, buffered operations.
    
    final List<DeferredOperations.Operation> mEntries = new ArrayList<DeferredOperations.Operation>();
    
    /**
     * Position in mEntries where the next index delete is inserted, i.e. the end of the front
     * block. Example: with [purposeDelete1, purposeDelete2, save] it is 2, so a new purpose delete
     * lands before the save. getModifiableOps sets it to -1 to mark an iteration in progress.
     */
    private int mLastIndexOperationIdx = 0;
    
    /**
     * When true, each list method that checks it reports the call through logConcurrencyIssue,
     * whichever thread makes it.
     */
    private boolean logAccessingThread = false;

    /**
     * Starts with an empty queue and a fresh class cache owned by this list.
     */
    DeferredOperationsImpl ( EngineDatabase aDB )
      { this(aDB, new HashMap()); }

    /**
     * Copies the entry references and the front-block position. The operations themselves and the
     * class cache are shared with aOriginal, not duplicated, and each copied operation stays bound
     * to the list that created it.
     */
    DeferredOperationsImpl ( DeferredOperationsImpl aOriginal )
      {
        this(aOriginal.mDB, aOriginal.mClassInfo);
        mEntries.addAll(aOriginal.mEntries);
        mLastIndexOperationIdx = aOriginal.mLastIndexOperationIdx;
      }
    
    private DeferredOperationsImpl( EngineDatabase aDB, Map aClassInfo)
      {
        mDB = aDB;
        mClassInfo = aClassInfo;
      }

    /**
     * Same database and the same shared class cache, but no queued operations and the front-block
     * position at 0.
     */
    DeferredOperationsImpl createEmptyCopy()
    {
      return new DeferredOperationsImpl(mDB, mClassInfo);
    }

    /**
     * Exact string equality on pxObjClass, so only these five class names count as configuration;
     * a subclass of any of them does not match.
     */
    protected static boolean isConfigInstance(ClipboardPage aInstancePage)
    {
      String className = aInstancePage.getString("pxObjClass");
      return
        className.equals("Rule-Obj-Class") ||
        className.equals("Data-Admin-DB-ClassGroup") ||
        className.equals("Data-Admin-DB-Table") ||
        className.equals("Rule-Obj-Property") ||
        className.equals("Data-Admin-DB-Name");
    }
    
    /**
     * Public factories, so callers outside this class can build operations bound to this list. The
     * returned operation still has to be passed to add() to be queued.
     */
    public DeleteChangesForInstance ctorDeleteChangesForInstance( String aInstanceHandle )
    throws DatabaseException
    { return new DeleteChangesForInstance( aInstanceHandle ); }
    
    public InsertDeclareChange ctorInsertDeclareChange( ClipboardPage aIndex ) 
    throws DatabaseException 
    { return new InsertDeclareChange( aIndex ); }
    
    public InsertSystemPulseMessage ctorInsertSystemPulseMessage(
        String aMessageType,
        String aObjClass,
        String aInsKey, 
        String aParameters, 
        boolean aOnThisNode, 
        boolean aOnAllSystems ) 
    throws DatabaseException
    { return new InsertSystemPulseMessage( aMessageType, aObjClass, aInsKey, aParameters, aOnThisNode, aOnAllSystems ); }
    
    /**
     * Queues aOp after merging it with the existing entries. An entry with the same key is
     * overwritten in place; some type pairings drop the new op, or remove an older one instead.
     * Purpose and whole-instance index deletes go into the front block, and everything else is
     * appended. aOp must be one of the OperationImpl types of this class, since it is cast without
     * a check.
     */
    public void add( DeferredOperations.Operation aOp )
      {
        if(logAccessingThread)
          logConcurrencyIssue("add");

        // Set to false when aOp is absorbed, either by replacing an entry with the same key or
        // because a queued purpose delete already covers it.
        boolean addOp = true;
        OperationImpl op = (OperationImpl)aOp;
        
        // See if there is an identical op in the list
        for (int opIdx = mEntries.size() - 1; opIdx >= 0; opIdx--)
            {
              // Walking from the end finds the newest related entry first. Removing the entry at
              // opIdx only shifts entries that have already been visited, so the scan does not
              // skip anything.
              OperationImpl deferredOp = (OperationImpl) mEntries.get(opIdx);
              // A DeleteIndex for a purpose and instance that a queued DeletePurposeForInstance
              // already covers is dropped. The purpose delete already removes those rows.
              if (aOp instanceof DeleteIndex && deferredOp instanceof DeletePurposeForInstance) // This requires special handling
                {
                  DeleteIndex newOp = (DeleteIndex)aOp;
                  DeletePurposeForInstance oldOp = (DeletePurposeForInstance)deferredOp;
                  // Both purpose and indexed instance must match. Example: DeleteIndex(purpose P,
                  // instance I) meets a queued DeletePurposeForInstance with key "P I", so the new
                  // op is not queued at all.
                  if (newOp.getPurpose().equals(oldOp.getPurpose()) && newOp.getSourceInstanceKey().equals(oldOp.getSourceInstanceKey()))
                    {
                      addOp = false;
                      if (oLog.isDebugEnabled())
                        oLog.debug("Not adding operation " + aOp + " to list because the list already contains operation " + deferredOp);
                      break;
                    }
                }
              else if (op.getKey().equals(deferredOp.getKey()))
                { // replace the older op with the newer one
                  // Equal keys mean the same target, for example an InsertInstance followed by an
                  // UpdateInstance or DeleteInstance for one pzInsKey. The newer op takes over the
                  // older one's position, so the queue order of the first request is kept.
                  mEntries.set(opIdx, aOp);
                  if (oLog.isDebugEnabled())
                    oLog.debug("Replacing existing operation in list with " + aOp);
                  addOp = false;
                  if (aOp instanceof DeleteChangesForInstance || aOp instanceof DeleteIndexesForInstance)
                    ; // we need to handle the previous operation for this same key so don't break
                  else
                    break;
                }
              else
              { // update the DeferredOps list to reflect the net effect of the new Op
                // If Insert Change/ Assoc followed by Delete set for the instance
                //   remove the previous Insert Change/ Assoc
                if (deferredOp instanceof InsertDeclareChange && aOp instanceof DeleteChangesForInstance)
                  {
                    // For InsertDeclareChange the source key is the page's pxRuleKey; for
                    // DeleteChangesForInstance it is the handle the op was built with. Equal
                    // values mean the pending change record is superseded by the delete.
                    if (((DerivedOperation)aOp).getSourceInstanceKey().equals(((DerivedOperation)deferredOp).getSourceInstanceKey()))
                      {
                        mEntries.remove(opIdx);
                        if (deferredOp instanceof DeletePurposeForInstance)
                          mLastIndexOperationIdx--;
                        if (oLog.isDebugEnabled())
                          oLog.debug("Removing operation " + deferredOp + " from list as it will be replaced with " + aOp);
                      }
                  }
                else
                // If insert/update followed by delete set for the instance, 
                //   remove the previous insert/update
                if ((deferredOp instanceof DeferredOperation.SaveIndex || deferredOp instanceof DeleteIndex ||
                      deferredOp instanceof DeletePurposeForInstance)&&
                    aOp instanceof DeleteIndexesForInstance)
                  {
                    // The source key is the indexed instance handle for SaveIndex and DeleteIndex,
                    // and the instance handle for DeletePurposeForInstance. Any of these for the
                    // instance is made redundant by deleting all of that instance's indexes.
                    if (((DerivedOperation)aOp).getSourceInstanceKey().equals(((DerivedOperation)deferredOp).getSourceInstanceKey())) 
                      {
                        mEntries.remove(opIdx);
                        // A purpose delete leaving the front block moves the insertion point back
                        // by one, so later index deletes still land right after the remaining
                        // block.
                        if (deferredOp instanceof DeletePurposeForInstance)
                          mLastIndexOperationIdx--;
                        if (oLog.isDebugEnabled())
                          oLog.debug("Removing operation " + deferredOp + " from list as it will be replaced with " + aOp);
                      }
                  }
                else // If a Delete with Purpose followed by a Save Index for the same purpose and handle, delete the Save Index
                if (aOp instanceof DeletePurposeForInstance && deferredOp instanceof DeferredOperation.SaveIndex)
                  {
                    DeletePurposeForInstance newOp = (DeletePurposeForInstance)aOp;
                    DeferredOperation.SaveIndex oldOp = (DeferredOperation.SaveIndex)deferredOp;
                    if (newOp.getPurpose().equals(oldOp.getPurpose()) && newOp.getHandle().equals(oldOp.getIndexedInstanceHandle()))
                    {
                      mEntries.remove(opIdx);
                      if (oLog.isDebugEnabled())
                        oLog.debug("Removing operation " + deferredOp + " from list as it will be replaced with " + aOp);
                    }
                   }
              }
            }
        
        // Add the op if necessary
            
        if (addOp)
        {
          // Index deletes are inserted at mLastIndexOperationIdx, which then advances, so they
          // keep arrival order among themselves and stay ahead of other work. Example: [Save A]
          // with position 0, then a purpose delete X gives [X, Save A] and 1, then a
          // whole-instance delete Y gives [X, Y, Save A] and 2.
          if (aOp instanceof DeletePurposeForInstance || aOp instanceof DeleteIndexesForInstance)
          { // index deletes are kept ahead of the other operations in the list
            if( mLastIndexOperationIdx < 0 )
              // the list is being iterated through getModifiableOps()
              throw new RuntimeException( "Programming error: Attempt to add a new deferred operation while " +
                                          "iterating the deferred operation list" );

            mEntries.add( mLastIndexOperationIdx++, aOp );

            if( oLog.isDebugEnabled() )
              oLog.debug( "Added operation " + aOp + " to list at position " + mLastIndexOperationIdx);
          }
          else
          { // just add onto the end of the list
            // Operations other than index deletes keep arrival order at the tail.
            mEntries.add(aOp);

            if( oLog.isDebugEnabled() )
              oLog.debug( "Added operation " + aOp + " to end of list" );
          }
        }
      }
    
    /**
     * Read-only view over the live list, so it reflects later add or cancel calls. Callers that
     * must remove entries while walking use getModifiableOps instead.
     */
    Collection getOps()
      {
        if(logAccessingThread)
          logConcurrencyIssue("getOps");

        return Collections.unmodifiableCollection( mEntries );
      }
    
    /**
     * Hands out the live list itself so the caller can iterate and remove entries.
     */
    Collection getModifiableOps()
      {
        if(logAccessingThread)
          logConcurrencyIssue("getModifiableOps");

        // marks the list as being iterated so that add() rejects index operations
        mLastIndexOperationIdx = -1;
        // Only clear() and rollback() reset the position from -1 back to 0. Until then, adding
        // another purpose or whole-instance index delete throws the RuntimeException in add().
        return mEntries;
      } 

    /**
     * Linear scan from the front that returns the first entry whose key equals aHandle, or null.
     * Updates cache and rule summary operations have prefixed keys, so a bare instance handle does
     * not find them.
     */
    public OperationImpl get( String aHandle )
      {
        for( Iterator opIter = mEntries.iterator(); opIter.hasNext(); )
          {
            OperationImpl deferredOp = (OperationImpl)opIter.next();

            if( aHandle.equals( deferredOp.getKey() ) )
              return deferredOp;
          }

        return null;
      }

    /**
     * Removes every entry whose key equals aHandle, not just the first one.
     */
    boolean cancel( String aHandle )
      {
        if(logAccessingThread)
          logConcurrencyIssue("cancel");

        boolean result = false;

        // An explicit iterator is used so that opIter.remove() can drop entries without breaking
        // the scan, which a removal by index inside a for-each loop would.
        Iterator opIter = mEntries.iterator();
        while( opIter.hasNext() )
         {
           OperationImpl deferredOp = (OperationImpl)opIter.next();

           if( aHandle.equals( deferredOp.getKey() ) )
           {
             opIter.remove();
             result = true;
             // Removing a purpose delete shrinks the front block, so the insertion point moves
             // back with it.
             if (deferredOp instanceof DeletePurposeForInstance)
               mLastIndexOperationIdx--;
           }
         }

        return result; // true if any operation with this key was removed
       }

    /**
     * Full reset. Besides emptying the queue it drops the class storage cache, which copies share,
     * so the next operation built on any of them looks its class information up again.
     */
    void clear()
    {
        if(logAccessingThread)
          logConcurrencyIssue("clear");

        mClassInfo.clear();
        mEntries.clear();
        mLastIndexOperationIdx = 0;
    }

    /**
     * Discards the queued operations but keeps the class cache, so operations queued afterwards
     * reuse storage information that was already looked up.
     */
    void rollback()
      {
        if(logAccessingThread)
          logConcurrencyIssue("rollback");

        mEntries.clear();
        mLastIndexOperationIdx = 0;
      }

    boolean isEmpty()
      { return mEntries.isEmpty(); }

    int size()
      { return mEntries.size(); }

    /**
     * Looks up the storage information for a class, including its class SQL.
     */

    static ClassStorageInformation lookupClassInfo(
        String          aClassName,
        DatabaseImpl    aDB
    )
      throws BadClassDefinitionException, ConfigurationException, DatabaseException
    { 
        // Delegates with aSkipClassSQL false, so the full class SQL is fetched.
        return lookupClassInfo( aClassName, aDB, false );
    }
    
    /**
     * Looks up the storage information for a class. When aSkipClassSQL is set the class SQL is not
     * looked up; for the updates cache class a minimal insert-only SQL is built instead.
     */

    static ClassStorageInformation lookupClassInfo(
        String          aClassName,
        DatabaseImpl    aDB,
        boolean aSkipClassSQL)
      throws BadClassDefinitionException, ConfigurationException, DatabaseException
    { 
      // Class definition from the class map. Its table and SQL below are resolved separately for
      // the given database.
      EngineClassDefinition.I  instanceClass                = DataProviderBridge.get().getClassMap().getDef(aClassName);
                               instanceClass                . isConsideredInvocation();
      // The table name depends on aDB as well as the class. Its column metadata is then fetched
      // through a DataStoreTableKey, and it is needed even when SQL is skipped, because the
      // updates cache branch and SaveUpdatesCache read its columns.
      EngineDatabaseTable      tableName                    = DataProviderBridge.get().getClassMap().getDataStoreTableName( aClassName, aDB );
      DataStoreTableKey        tableKey                     = new DataStoreTableKey(tableName);
      DataStoreTableInformation tableInfo                   = TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo( tableKey, aDB, null );
      ClassSQL                 storage                      = null;

      // With aSkipClassSQL false, the full class SQL comes from the class map for the database's
      // thread. With it true, only System-Updates-Cache gets a built SQL; for any other class,
      // storage stays null.
      if(!aSkipClassSQL)
        storage = DataProviderBridge.get().getClassMap().getSQL( aClassName, aDB.getThread() );
      else if(aClassName.equals("System-Updates-Cache"))
        storage = new ClassSQLImpl.Builder().setClassName(aClassName).
        setOpenSql(null, null, null, null, null).
        setInsertSql(UpdatesCacheUtils.getInsertQueryForSysCache((TableInformationImpl)tableInfo), null).           setInsertFromSharedSql(null, null).        setUpdateSql(null, null).                  setMergeSql(null, null).
          setDeleteSql(null).                  setTable(null).
                                             setExternal(tableInfo.isExternal()).
                                             setHandleSizeAndType(-1, tableInfo.getColumn("pzInsKey") != null && tableInfo.getColumn("pzInsKey").getType() == -9).
        setHasTenantColumn(tableInfo.getColumn("pzTenantId") != null).
                   setHasRoundedOffKeys(false).build();

      // Bundles the class definition, table name, SQL (possibly null) and table metadata that
      // operations read through getClassStorageInfo.
      ClassStorageInformation  classInfo                    = new ClassStorageInformation( instanceClass, tableName, storage, tableInfo );

      return classInfo;
    }
    
    public Object getSerializedForm()
      {
        // The result is one element longer than the queue: element 0 is that total length as a
        // string, which restoreSerializedForm checks. Example: three queued operations give a
        // four-element list that starts with "4", followed by the three maps.
        int size = mEntries.size() + 1;
        List list = new ArrayList( size );

        list.add( Integer.toString( size ) ); // entry 0 == size

        for( Iterator itr = mEntries.iterator(); itr.hasNext(); )
          {
            OperationImpl op = (OperationImpl)itr.next();
            // Each operation builds its own map. The pzOpClass entry in that map is what
            // restoreSerializedForm dispatches on.
            Object sf = op.serializedForm();

            list.add( sf );
          }

        return list;
      }

    /**
     * Rebuilds operations from a list produced by getSerializedForm and queues each one with
     * add(), so the usual merging rules apply again during the restore. It returns true when the
     * recorded length disagrees with the list's actual length.
     */
    boolean restoreSerializedForm( Object aSerializedForm )
      {
        boolean broken = false;
        // A null form queues nothing and reports no inconsistency.
        if( aSerializedForm == null )
          return broken;

        if(logAccessingThread)
          logConcurrencyIssue("restoreSerializedForm");

        List list = (List)aSerializedForm;
        int   size = list.size();
        for( Iterator itr = list.iterator(); itr.hasNext(); )
          {
            Object o = itr.next();
            // The String element is the length header. For a four-element list it must read "4";
            // any other value marks the form as broken.
            if( o instanceof String )
            {
              int sz = Integer.parseInt( (String)o );
              if( size != sz )
              {
                oLog.error( "Error deserializing deferred operations list: expected list size=" + sz + ", actual=" + size + ", aborting deserialization" );
                oLog.debug( "Inconsistent deferred operations list:\"" + list + "\"" );
                broken = true;
              }
              continue;
            }

            // Every element that is not the header must be one operation's map; a different type
            // throws ClassCastException.
            Map sf = (Map)o;

            try
              {
                OperationImpl op = null;
                // DeleteIndexesForInstance serializes under the DeletePurposeForInstance name
                // without a pzPurpose entry, so the absence of that key tells the two apart. That
                // test must therefore come before the plain DeletePurposeForInstance test in the
                // chain below.
                String theClass = (String)sf.get( "pzOpClass" );
                if( "DeleteIndex".equals( theClass ) )
                  op = new DeleteIndex( sf );
                else if( "DeleteInstance".equals( theClass ) )
                  op = new DeleteInstance( sf );
                else if( "DeletePurposeForInstance".equals( theClass ) && !sf.containsKey( "pzPurpose" ) )
                  op = new DeleteIndexesForInstance( sf );
                else if( "DeletePurposeForInstance".equals( theClass ) )
                  op = new DeletePurposeForInstance( sf );
                else if( "InsertIndex".equals( theClass ) )
                  op = new InsertIndex( sf );
                else if( "InsertInstance".equals( theClass ) )
                  op = new InsertInstance( sf );
                else if( "UpdateIndex".equals( theClass ) )
                  op = new UpdateIndex( sf );
                else if( "UpdateInstance".equals( theClass ) )
                  op = new UpdateInstance( sf );
                else if( "InsertDeclareChange".equals( theClass ) )
                  op = new InsertDeclareChange( sf );
                else if( "DeleteChangesForInstance".equals( theClass ) )
                  op = new DeleteChangesForInstance( sf );
                else if( "InsertSystemPulseMessage".equals( theClass ) )
                  op = new InsertSystemPulseMessage( sf );
                else if( "MigrateClassInstances".equals( theClass ) )
                  op = new MigrateClassInstances( sf );
                else if( "InsertRuleSummary".equals( theClass ) )
                  op = new InsertRuleSummary( sf );
                else if( "UpdateRuleSummary".equals( theClass ) )
                  op = new UpdateRuleSummary( sf );
                else if( "DeleteRuleSummary".equals( theClass ) )
                  op = new DeleteRuleSummary( sf );
                else if( "InsertUpdatesCache".equals( theClass ) )
                  op = new InsertUpdatesCache(sf);
                else if( "UpdateUpdatesCache".equals( theClass ) )
                  op = new UpdateUpdatesCache(sf);
                else if( "DeleteUpdatesCache".equals( theClass ) )
                  op = new DeleteUpdatesCache(sf);
                else if( "NativeSQLBatchOperation".equals( theClass ) )
                  op = new NativeSQLBatchOperation( sf );
                else 
                  oLog.error( "Unknown Operation subclass: " + theClass );

                // op stays null for an unrecognised pzOpClass, so that entry is logged and skipped
                // while the others are still queued.
                if( op != null )
                  add( op );
              }
            catch( DatabaseException de )
              {
                // A DatabaseException from rebuilding one operation, for example during a class
                // storage lookup, is logged, and the remaining entries are still restored.
                oLog.error( "Exception while restoring deferred operations", de );
              }
          }
        return broken;
      }

   @Override
   public String toString()
     { return mEntries.toString(); }

   /**
    * Base of every queued operation. As a non-static inner class, each instance is tied to the
    * list it was created from and reaches that list's mDB and mClassInfo. Subclasses supply
    * getKey, which add(), get() and cancel() use for identity, and serializedForm, which must
    * write the pzOpClass name restoreSerializedForm expects.
    */
   abstract class OperationImpl implements Comparable, DeferredOperations.Operation
     {
       protected final ClassStorageInformation mClassStorageInfo;

       /**
        * Byte form held for callers through setStreamForm and getStreamForm; nothing else in this
        * class reads or writes it.
        */
       protected byte[]                 mStreamForm;

       /**
        * Storage information is resolved through getClassInfo, which subclasses may override. The
        * override runs before the subclass's own fields are set, so it may only use the enclosing
        * list's state.
        */
       protected OperationImpl( String aClassName )
         throws DatabaseException
         {
           mClassStorageInfo = getClassInfo( aClassName );
         }

       /**
        * Returns the cached entry for aClassName, or looks it up with full class SQL and caches
        * it. Index-CircumstanceDefinition, compared ignoring case, is looked up again on every
        * call and its cache entry is overwritten each time.
        */
       protected ClassStorageInformation getClassInfo(String aClassName) throws DatabaseException
       {
         ClassStorageInformation classInfo = (ClassStorageInformation)mClassInfo.get( aClassName );
         if(classInfo == null || aClassName.equalsIgnoreCase( "Index-CircumstanceDefinition" ))
         {
           classInfo = DeferredOperationsImpl.lookupClassInfo( aClassName, (DatabaseImpl)mDB );
           mClassInfo.put( aClassName, classInfo );
         }
         return classInfo;
       }
       
       final ClassStorageInformation getClassStorageInfo()
         { return mClassStorageInfo; }
       
       /**
        * Name of the class whose storage information the constructor resolved, which the
        * serialized forms record as pzClass.
        */
       protected String getClassName()
         { return mClassStorageInfo.getClassDef().getName(); }
       
       /**
        * Identity used by add() for replacement and by get() and cancel() for lookup, so two
        * operations with equal keys are treated as the same pending change.
        */
       abstract protected String getKey();

       @Override
       public String toString()
         { return StringUtils.concat( 0, getClass().getName(), ": ", getKey() ); }

       abstract public Object serializedForm();
       
       /**
        * Purpose deletes sort before every other kind of operation. Ties are then broken by
        * ClassStorageInformation's own ordering and finally by the key string. Example: two
        * InsertInstance ops in the same storage with keys "A" and "B" order A first.
        */
       public int compareTo( Object aOther)
         {
           OperationImpl other = (OperationImpl)aOther;

           int opSequenceCompare;
           if( this instanceof DeletePurposeForInstance )
             if( aOther instanceof DeletePurposeForInstance )
               opSequenceCompare = 0;
             else
               opSequenceCompare = -1; // purpose deletes sort before everything else
           else
             if( aOther instanceof DeletePurposeForInstance )
               opSequenceCompare = 1;
             else
               opSequenceCompare = 0;

           if( opSequenceCompare == 0 )
             {
               // When either side has no storage information, storage counts as equal and the key
               // comparison decides.
               int storageCompare = ( mClassStorageInfo==null || other.mClassStorageInfo==null ? 0 : mClassStorageInfo.compareTo( other.mClassStorageInfo ));

               if( storageCompare == 0 )
                 return getKey().compareTo( other.getKey() );
               
               return storageCompare; 
             }
           
           return opSequenceCompare;
         }
       
       public void setStreamForm( byte[] streamBytes )
       { mStreamForm = streamBytes; }

       public byte[] getStreamForm()
       { return mStreamForm; }
       
     }

   /**
    * Deletes every index row of one instance in the index class's table. Two such ops for the same
    * table and instance share a key and merge in add(), and add() places this op in the front
    * block.
    */
   class DeleteIndexesForInstance extends OperationImpl
     implements DerivedOperation, DeferredOperation.DeleteIndexesForInstance
     {
       private final String mInstanceHandle;

       public String getSourceInstanceKey()
         { return mInstanceHandle; }

       private final String mKey;

       private static final String OP_PREFIX = "DeleteIndexesForInstance ";

       DeleteIndexesForInstance( String aInstanceHandle, String aIndexClass )
         throws DatabaseException
         {
           super( aIndexClass );

           mInstanceHandle = aInstanceHandle;

           // The key needs the table, so it can only be built after the super constructor has
           // resolved the storage information.
           DatabaseTable dbTable   = getClassStorageInfo().getDBTable();
           String tableName = dbTable.getFullyQualifiedTableName();
           String dbname    = dbTable.getDBName();

           // Example: database D, table T and handle H give key "D.T.H".
           mKey  = StringUtils.concat( 0, dbname, ".", tableName, ".", mInstanceHandle );
         }

       /**
        * Rebuilt from the pzInstanceHandle and pzClass entries that serializedForm writes.
        */
       DeleteIndexesForInstance( Map aSerializedForm )
         throws DatabaseException
         {
           this( (String)aSerializedForm.get( "pzInstanceHandle" ), (String)aSerializedForm.get( "pzClass" ) );
         }

       @Override
       protected String getKey()
         { return mKey; }

       @Override
       public String toString()
         { return "<delete indexes for instance " + mKey + ">"; }

       @Override
       public Object serializedForm()
         {
           Map sf = new HashMap();
           // Written under the DeletePurposeForInstance name with no pzPurpose entry.
           // restoreSerializedForm relies on that absence to rebuild this class rather than
           // DeletePurposeForInstance.
           sf.put( "pzOpClass",  "DeletePurposeForInstance" );
           sf.put( "pzClass",           getClassName() );
           sf.put( "pzInstanceHandle",  mInstanceHandle );

           return sf;
         }
     }

   /**
    * Deletes one purpose's index rows for one instance. add() keeps it in the front block, and
    * compareTo sorts it before every other operation.
    */
   class DeletePurposeForInstance extends OperationImpl
     implements DerivedOperation, DeferredOperation.DeletePurposeForInstance
     {
       private final String mInstanceHandle;

       /**
        * The instance handle. add() matches it when a later whole-instance index delete supersedes
        * this op.
        */
       public String getSourceInstanceKey()
         { return getHandle(); }

       private final String mPurpose;

       private final String mKey;

       DeletePurposeForInstance( String aInstanceHandle, String aIndexClass, String aPurpose )
         throws DatabaseException
         {
           super( aIndexClass );

           mInstanceHandle = aInstanceHandle;
           mPurpose = aPurpose;
           // Example: purpose P and handle H give key "P H".
           mKey     = StringUtils.concat( 0, mPurpose, " ", mInstanceHandle );
         }

       /**
        * Restored from pzClass, pzInstanceHandle and pzPurpose; the key is recomputed rather than
        * stored.
        */
       DeletePurposeForInstance( Map aSerializedForm )
         throws DatabaseException
         {
           super( (String)aSerializedForm.get( "pzClass") );

           mInstanceHandle    = (String)aSerializedForm.get( "pzInstanceHandle" );
           mPurpose           = (String)aSerializedForm.get( "pzPurpose" );
           mKey               = StringUtils.concat( 0, mPurpose, " ", mInstanceHandle );
         }

         public String getHandle()
           { return mInstanceHandle; }

         public String getPurpose()
           { return mPurpose; }

       // Key combines purpose and handle so a later operation for the same purpose and instance replaces this one

       @Override
       protected String getKey()
         { return mKey; }

       @Override
       public String toString()
         { return "<delete indexes for purpose " + mPurpose + ", instance " + mInstanceHandle + ">"; }

       @Override
       public Object serializedForm()
         {
           Map sf = new HashMap();
           sf.put( "pzOpClass",  "DeletePurposeForInstance" );
           sf.put( "pzClass",           getClassName() );
           sf.put( "pzInstanceHandle",  mInstanceHandle );
           sf.put( "pzPurpose",         mPurpose );

           return sf;
         }
     }

   /**
    * Deletes the change records of one instance. Two deletes for the same instance share a key and
    * merge, and in add() this op also removes queued InsertDeclareChange entries whose pxRuleKey
    * equals its handle.
    */
   public class DeleteChangesForInstance extends OperationImpl
     implements DerivedOperation, DeferredOperation.DeleteChangesForDeclarative
     {
       private final String mInstanceHandle;

       public String getSourceInstanceKey()
         { return getHandle(); }

       private final String mKey;

       private static final String OP_PREFIX = "DeclareChanges ";
       
       /**
        * Storage is always resolved for System-Declare-Changes, whatever the handle refers to.
        */
       public DeleteChangesForInstance( String aInstanceHandle )
       throws DatabaseException
       {
           super( "System-Declare-Changes" );

           mInstanceHandle = aInstanceHandle;

           // Example: handle H gives key "DeclareChanges H".
           mKey  = StringUtils.concat( 0, OP_PREFIX, mInstanceHandle );
       }
       
       /**
        * Storage is resolved from pzClass, which serializedForm fills with the resolved class
        * name.
        */
       DeleteChangesForInstance( Map aSerializedForm )
         throws DatabaseException
         {
           super( (String)aSerializedForm.get( "pzClass") );

           mInstanceHandle = (String)aSerializedForm.get( "pzInstanceHandle" );

           mKey  = StringUtils.concat( 0, OP_PREFIX, mInstanceHandle );
         }
       
       @Override
       public String getKey()
         { return mKey; }

       public String getHandle()
         { return mInstanceHandle; }

       @Override
       public String toString()
         { return "<delete change information for " + mInstanceHandle + ">"; }

       @Override
       public Object serializedForm()
         {
           Map sf = new HashMap();
           sf.put( "pzOpClass",  "DeleteChangesForInstance" );
           sf.put( "pzClass",           getClassName() );
           sf.put( "pzInstanceHandle",  mInstanceHandle );

           return sf;
         }
     }
  
  /**
   * Deletes one instance page. Its key is the bare pzInsKey, the same one InsertInstance and
   * UpdateInstance use, so queuing it replaces a pending save of that instance in place. The lock
   * handle is computed from the page when the op is built.
   */
  class DeleteInstance extends OperationImpl
      implements Lockable, PrincipalUpdate, DeferredOperation.DeleteInstance
    {
      private final ClipboardPage  mInstance;
      private final String         mHandle;
      private final String         mErrorMsg;
      private final Throwable      mException;
      private String               mLockKey;

      DeleteInstance( ClipboardPage aInstance )
        throws DatabaseException
        {
          super( aInstance.getString( "pxObjClass" ) );

          mInstance = aInstance;
          mHandle  = mInstance.getString( "pzInsKey" );
          mErrorMsg = null;
          mException = null;
          mLockKey = mDB.getLockManager().getLockHandle( aInstance );
        }

      /**
       * Variant that carries an error message and an exception. The message is serialized; the
       * exception is not.
       */
      DeleteInstance( ClipboardPage aInstance, String aErrorMsg, Throwable aException )
          throws DatabaseException
          {
            super( aInstance.getString( "pxObjClass" ) );

            mInstance = aInstance;
            mHandle  = mInstance.getString( "pzInsKey" );
            mErrorMsg = aErrorMsg;
            mException = aException;
            mLockKey = mDB.getLockManager().getLockHandle( aInstance );
          }
      
      /**
       * The page is rebuilt from the pzInstance bytes into a freshly acquired page. If the bytes
       * are invalid, the error is logged and the page is used as acquired.
       */
      DeleteInstance( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          mHandle = (String)aSerializedForm.get( "pzHandle" );

          // A missing or empty pzErrorMsg is restored as null, so toString prints the ERROR marker
          // only when a real message was saved.
          String errorMsg = (String)aSerializedForm.get( "pzErrorMsg" );
          if( errorMsg == null || errorMsg.length() == 0 )
            mErrorMsg = null;
          else
            mErrorMsg = errorMsg;
          mException = null;
          byte [] pageData = (byte[])aSerializedForm.get( "pzInstance" );

          ClipboardPageAPI thePage = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();

          try
            { thePage.adoptStreamForm( pageData ); }
          catch( InvalidStreamError e )
            { oLog.error( "Error restoring instance data -- invalid stream", e ); }

          mInstance = thePage;
          // The lock handle is recomputed from the rebuilt page, not read from the form.
          mLockKey = mDB.getLockManager().getLockHandle( mInstance );
        }
      
      public ClipboardPage getInstance()
        { return mInstance; }

      public ClipboardPage getInstanceToLock()
        { return mInstance; }

      public boolean isConfig()
        { return isConfigInstance(mInstance); }

      @Override
      protected String getKey()
        { return mHandle; }

      public String getLockKey()
        { return mLockKey; }

      @Override
      public String toString()
        {
          // Builder is taken from the factory and handed back through exchangeForString, which
          // produces the result string.
          StringBuilder rep = StringBuilderFactory.acquire( 512 );
          
          rep.append( "<delete instance " );
          rep.append( mHandle );
          if( mErrorMsg != null )
            rep.append( " ERROR " );
          rep.append( ">" );
          
          return StringBuilderFactory.exchangeForString( rep );
        }

      @Override
      public Object serializedForm()
        {
          Map sf = new HashMap();
          sf.put( "pzOpClass",         "DeleteInstance" );
          sf.put( "pzClass",           getClassName() );
          sf.put( "pzHandle",          mHandle );

          // Omitted when null, which restoration turns back into null.
          if( mErrorMsg != null )
            sf.put( "pzErrorMsg", mErrorMsg );
          
          // If the page cannot be streamed, the error is logged and pzInstance is left out of the
          // map.
          try
          {
            byte[] pageData = ((ClipboardPageAPI)mInstance).getStreamForm();
            
            sf.put( "pzInstance", pageData );
          }
          catch( InvalidStreamError ise )
          { oLog.error( "Problem serializing instance data", ise ); }

          return sf;
        }

        public String getErrorMsg() { return mErrorMsg; }        
        
        public Throwable getException() { return mException; }
    }
    
  /**
   * Deletes a single index row identified by index class, indexed instance, purpose and index
   * number. add() drops it when a DeletePurposeForInstance for the same purpose and instance is
   * already queued.
   */
  class DeleteIndex extends OperationImpl
      implements DerivedOperation, DeferredOperation.DeleteIndex
    {
      private final String mIndexHandle;
      private final String mPurpose;
      private final int    mIndexID;
      private final String mIndexedInstanceHandle;

      @Override
      public String toString()
        { return "<delete index with purpose " + mIndexHandle + ">"; }

      public String getSourceInstanceKey()
        { return mIndexedInstanceHandle; }

      DeleteIndex( String aIndexClass, String aInstanceHandle, String aPurpose, int aIndexID )
        throws DatabaseException
        {
          super( aIndexClass );

          mPurpose               = aPurpose;
          mIndexID               = aIndexID;
          mIndexedInstanceHandle = aInstanceHandle;
          
          // The handle is computed from the same properties an index page carries, with the index
          // number written as a decimal string; for example, ID 3 becomes "3". The handle is also
          // the key.
          StringMap indexKeys = new HashStringMap();
          indexKeys.putString( "pxObjClass",   aIndexClass );
          indexKeys.putString( "pxInsIndexedKey", aInstanceHandle );
          indexKeys.putString( "pxIndexCount",    String.valueOf( aIndexID ) );
          indexKeys.putString( "pxIndexPurpose",  aPurpose );

          mIndexHandle = InstanceName.getInstance().getHandle( indexKeys, mClassStorageInfo.mClassDef, mDB );
        }

      /**
       * Restored from stored fields; the handle is read back rather than recomputed.
       */
      DeleteIndex( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          mIndexedInstanceHandle = (String)aSerializedForm.get( "pzIndexedInstanceHandle" );
          mIndexHandle           = (String)aSerializedForm.get( "pzIndexHandle" );
          // pzIndexID must be an Integer, as serializedForm writes it.
          mIndexID               = ((Integer)aSerializedForm.get( "pzIndexID" ) ).intValue();
          mPurpose               = (String)aSerializedForm.get( "pzPurpose" );
        }

      public String getHandle() { return mIndexHandle; }
      public String getPurpose() { return mPurpose; }
      public int    getIndexID() { return mIndexID; }

      @Override
      protected String getKey()
        { return mIndexHandle; }

      @Override
      public Object serializedForm()
        {
          Map sf = new HashMap();
          sf.put( "pzOpClass",      "DeleteIndex" );
          sf.put( "pzClass",           getClassName() );
          sf.put( "pzIndexedInstanceHandle", mIndexedInstanceHandle );
          sf.put( "pzIndexHandle",           mIndexHandle );
          // Boxed through IntegerPool and read back in the map constructor with intValue().
          sf.put( "pzIndexID",    IntegerPool.get( mIndexID ) );
          sf.put( "pzPurpose",       mPurpose );

          return sf;
        }
      }
  
  /**
   * Common base for instance inserts and updates, including updates cache rows. The key is the
   * page's pzInsKey unless setHandle changes it. Subclasses pass their pzOpClass name to
   * serializedForm(String) and a verb to toString(String).
   */
  abstract class SaveOperation extends OperationImpl
   implements Lockable, PrincipalUpdate, DeferredOperation.SaveInstance
    {
      private final ClipboardPageAPI     mInstance;
      private       String               mHandle;
      private final boolean              mOnlyIfNew;
      private final boolean              mIsConfig;
      private final String               mErrorMsg;      
      private final Throwable            mException;
      private String                     mLockKey;
      
      /**
       * Storage information comes from the page's own class.
       */
      SaveOperation( ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig )
        throws DatabaseException
        { this( aInstance, aInstance.getString( "pxObjClass" ), aOnlyIfNew, aIsConfig ); }

      /**
       * aClassNameForStorageInformation lets storage come from a class other than the page's own;
       * the updates cache operations pass System-Updates-Cache. The lock handle is computed only
       * when the database has a lock manager; otherwise it stays null.
       */
      SaveOperation( ClipboardPage aInstance, String aClassNameForStorageInformation, boolean aOnlyIfNew, boolean aIsConfig )
        throws DatabaseException
        {
          super( aClassNameForStorageInformation );

          mInstance  = (ClipboardPageAPI)aInstance;
          mHandle   = mInstance.getString( "pzInsKey" );
          mOnlyIfNew = aOnlyIfNew;
          mIsConfig  = aIsConfig;
          mErrorMsg  = null; 
          mException = null;
          
          if( mDB.getLockManager() != null )
            mLockKey = mDB.getLockManager().getLockHandle( aInstance );
        }
      
      SaveOperation( ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig, String aErrorMsg, Throwable aException )
          throws DatabaseException
          {
            super( aInstance.getString( "pxObjClass" ) );

            mInstance  = (ClipboardPageAPI)aInstance;
            mHandle   = mInstance.getString( "pzInsKey" );
            mOnlyIfNew = aOnlyIfNew;
            mIsConfig  = aIsConfig;
            mErrorMsg  = aErrorMsg; 
            mException = aException;
            
            if( mDB.getLockManager() != null )
              mLockKey = mDB.getLockManager().getLockHandle( aInstance );
          }

      
      /**
       * Restores a save from its map; pzOnlyIfNew and pzIsConfig must be Boolean values, as
       * serializedForm writes them.
       */
      SaveOperation( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          mHandle = (String)aSerializedForm.get( "pzHandle" );
          mOnlyIfNew = ((Boolean)aSerializedForm.get( "pzOnlyIfNew" )).booleanValue();
          mIsConfig  = ((Boolean)aSerializedForm.get( "pzIsConfig" )).booleanValue(); 

          String errorMsg = (String)aSerializedForm.get( "pzErrorMsg" );
          if( errorMsg == null || errorMsg.length() == 0 )
            mErrorMsg = null;
          else
            mErrorMsg = errorMsg;
          mException = null;

          // Page bytes are adopted into a freshly acquired page. An invalid stream is logged, and
          // the page is still used.
          byte [] pageData = (byte[])aSerializedForm.get( "pzInstance" );

          ClipboardPageAPI thePage = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();

          try
            { thePage.adoptStreamForm( pageData ); }
          catch( InvalidStreamError e )
            { oLog.error( "Error restoring instance data -- invalid stream", e ); }

          // The database open time is put back on the rebuilt page, so the restored page carries
          // the same open time it had when the op was serialized.
          Date timeStamp = (Date)aSerializedForm.get("pzDBOpenTime");
          thePage.setDBOpenTime(timeStamp);
          mInstance = thePage;
          if( mDB.getLockManager() != null )
            mLockKey = mDB.getLockManager().getLockHandle( mInstance );
        }
      
      public ClipboardPage getInstance()
        { return mInstance; }

      public boolean onlyIfNew()
        { return mOnlyIfNew; }

      public ClipboardPage getInstanceToLock()
        { return mInstance; }

      /**
       * Both the flag given at construction and the class-name test must hold.
       */
      public boolean isConfig()
        { return mIsConfig && isConfigInstance(mInstance); }

      @Override
      protected String getKey()
        { return mHandle; }

      
      /**
       * Shared serializer; pzOpClass comes from the caller so each subclass is rebuilt as its own
       * type.
       */
      public Object serializedForm( String pzOpClass )
        {
          Map sf = new HashMap();

          sf.put( "pzOpClass",         pzOpClass );
          sf.put( "pzClass",           getClassName() );
          sf.put( "pzHandle",          mHandle );
          sf.put( "pzIsConfig",        Boolean.valueOf( mIsConfig ) );
          sf.put( "pzOnlyIfNew",       Boolean.valueOf( mOnlyIfNew ) );
          // May be null for pages that addInsertUpdateOpsToDeferredOpsList treats as new.
          sf.put( "pzDBOpenTime",      mInstance.getDBOpenTime() );
          if( mErrorMsg != null )
            sf.put( "pzErrorMsg", mErrorMsg );
          
          try
          {
            byte[] pageData = mInstance.getStreamForm();
            sf.put( "pzInstance", pageData );
          }
          catch( InvalidStreamError ise )
          { oLog.error( "Problem serializing instance data", ise ); }

          return sf;
        }

      /**
       * Example: toString("update") for handle H with no error gives "<update instance H not only
       * if new>".
       */
      public String toString( String opType )
        {
          StringBuilder rep = StringBuilderFactory.acquire( 512 );
          
          rep.append( "<" );
            rep.append( opType );
            rep.append( " instance " );
          rep.append( mHandle );
          if( mErrorMsg != null )
            rep.append( " ERROR " );
          rep.append( mOnlyIfNew ? " only if new>" : " not only if new>" );
          
          return StringBuilderFactory.exchangeForString( rep );
        }

      /**
       * Replaces the lock handle with one computed from aInstance, which need not be the page this
       * op saves.
       */
      void computeLockKeyFromInstance( ClipboardPage aInstance )
        throws DatabaseException
        { mLockKey = mDB.getLockManager().getLockHandle( aInstance ); }
      
      public String getLockKey()
        { return mLockKey; }

      public String getErrorMsg() { return mErrorMsg; }

      public Throwable getException() { return mException; }

      /**
       * Changes the key used by add(), get() and cancel(). Changing it after the op is queued
       * changes which later operations merge with it.
       */
      public void setHandle( String aHandle )
      {
          mHandle = aHandle;
      }
    }
  
  /**
   * Base for deletes whose storage information may come from a class other than the page's own.
   * DeleteUpdatesCache is the one subclass in this class, and serializedForm(String) takes the
   * pzOpClass name from it.
   */
  abstract class DeleteOperation extends OperationImpl
  implements Lockable, PrincipalUpdate, DeferredOperation.DeleteInstance
{
      private final ClipboardPage  mInstance;
      private final String         mHandle;
      private final String         mErrorMsg;
      private final Throwable      mException;
      private String               mLockKey;

      DeleteOperation( ClipboardPage aInstance )
      throws DatabaseException
      { this( aInstance, aInstance.getString( "pxObjClass" ) ); }
      
      /**
       * The lock handle is computed whenever the op is built.
       */
      DeleteOperation( ClipboardPage aInstance, String aClassNameForStorageInformation)
        throws DatabaseException
        {
          super( aClassNameForStorageInformation );

          mInstance = aInstance;
          mHandle  = mInstance.getString( "pzInsKey" );
          mErrorMsg = null;
          mException = null;
          mLockKey = mDB.getLockManager().getLockHandle( aInstance );
        }
      
      DeleteOperation( ClipboardPage aInstance, String aErrorMsg, Throwable aException )
      throws DatabaseException
      {
        super( aInstance.getString( "pxObjClass" ) );
          
          mInstance = aInstance;
          mHandle  = mInstance.getString( "pzInsKey" );
          mErrorMsg = aErrorMsg;
          mException = aException;
          mLockKey = mDB.getLockManager().getLockHandle( aInstance );
        }
      
      /**
       * Restoration mirrors DeleteInstance: empty error messages become null, the exception is
       * dropped and the page is rebuilt from bytes.
       */
      DeleteOperation( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          mHandle = (String)aSerializedForm.get( "pzHandle" );

          String errorMsg = (String)aSerializedForm.get( "pzErrorMsg" );
          if( errorMsg == null || errorMsg.length() == 0 )
            mErrorMsg = null;
          else
            mErrorMsg = errorMsg;
          mException = null;
          byte [] pageData = (byte[])aSerializedForm.get( "pzInstance" );

          ClipboardPageAPI thePage = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();

          try
            { thePage.adoptStreamForm( pageData ); }
          catch( InvalidStreamError e )
            { oLog.error( "Error restoring instance data -- invalid stream", e ); }

          mInstance = thePage;
          mLockKey = mDB.getLockManager().getLockHandle( mInstance );
        }
      
      public ClipboardPage getInstance()
        { return mInstance; }

      public ClipboardPage getInstanceToLock()
        { return mInstance; }

      public boolean isConfig()
        { return isConfigInstance(mInstance); }

      @Override
      protected String getKey()
        { return mHandle; }

      public String getLockKey()
        { return mLockKey; }

      @Override
      public String toString()
        {
          StringBuilder rep = StringBuilderFactory.acquire( 512 );
          
          rep.append( "<delete instance " );
          rep.append( mHandle );
          if( mErrorMsg != null )
            rep.append( " ERROR " );
          rep.append( ">" );
          
          return StringBuilderFactory.exchangeForString( rep );
        }

      public Object serializedForm( String pzOpClass )
        {
          Map sf = new HashMap();
          sf.put( "pzOpClass",         pzOpClass );
          sf.put( "pzClass",           getClassName() );
          sf.put( "pzHandle",          mHandle );

          if( mErrorMsg != null )
            sf.put( "pzErrorMsg", mErrorMsg );
          
          try
          {
            byte[] pageData = ((ClipboardPageAPI)mInstance).getStreamForm();
            
            sf.put( "pzInstance", pageData );
          }
          catch( InvalidStreamError ise )
          { oLog.error( "Problem serializing instance data", ise ); }

          return sf;
        }

        public String getErrorMsg() { return mErrorMsg; }        
        
        public Throwable getException() { return mException; }
  }  
 
  /**
   * Save of an updates cache row for an instance, with storage for System-Updates-Cache that holds
   * only insert SQL. Its key is prefixed "System-Updates-Cache!", so it never collides with the
   * instance save of the same page. Insert, update and delete cache ops for one handle do replace
   * each other.
   */
  abstract class SaveUpdatesCache extends SaveOperation
  {
    /**
     * Records whether the instance's own table, not the updates cache table, has a
     * pxInstanceLockedBy column.
     */
    private final boolean lockedByColumnPresentOnInstanceClass;

    SaveUpdatesCache(ClipboardPage aInstance)
      throws DatabaseException
    {
        super( aInstance, "System-Updates-Cache", false, false);
      // Looks up the instance's class with SQL skipped, only to read its table columns.
      ClassStorageInformation classInfo = DeferredOperationsImpl.lookupClassInfo( aInstance.getClassName(), (DatabaseImpl)mDB, true );
      lockedByColumnPresentOnInstanceClass = classInfo.getTableInfo().getColumn("pxInstanceLockedBy") != null;
    }

    SaveUpdatesCache(Map aSerializedForm)
         throws DatabaseException
    {
        super( aSerializedForm );
        // On restore, the lookup uses the pzClass recorded in the form.
        ClassStorageInformation classInfo = DeferredOperationsImpl.lookupClassInfo( (String)aSerializedForm.get( "pzClass" ), (DatabaseImpl)mDB, true );
        lockedByColumnPresentOnInstanceClass = classInfo.getTableInfo().getColumn("pxInstanceLockedBy") != null;
    }

    /**
     * Example: handle H gives key "System-Updates-Cache!H".
     */
    @Override
    protected String getKey()
    {
      return "System-Updates-Cache!" + super.getKey();
    }

    public boolean getIfLockedByColumnPresentOnInstanceClass()
    { return lockedByColumnPresentOnInstanceClass; }

    /**
     * Same caching as the base method, but it skips class SQL, so System-Updates-Cache gets the
     * insert-only SQL built in lookupClassInfo. It is called from the base constructor.
     */
    @Override
    protected ClassStorageInformation getClassInfo(String aClassName) throws DatabaseException
    {
        ClassStorageInformation classInfo = (ClassStorageInformation)mClassInfo.get( aClassName );
        if(classInfo == null || aClassName.equalsIgnoreCase( "Index-CircumstanceDefinition" ))
        {
            classInfo = DeferredOperationsImpl.lookupClassInfo( aClassName, (DatabaseImpl)mDB, true );
            mClassInfo.put( aClassName, classInfo );
        }
        return classInfo;
    }
  }

   /**
    * Insert of an updates cache row; serialized as InsertUpdatesCache.
    */
   class InsertUpdatesCache extends SaveUpdatesCache
   {
      InsertUpdatesCache( ClipboardPage aInstance )
        throws DatabaseException
        {
          super( aInstance );
        }

      InsertUpdatesCache(Map aSerializedForm)
          throws DatabaseException
          {
            super( aSerializedForm);
          }

      @Override
      public Object serializedForm()
      {
        return serializedForm("InsertUpdatesCache");
      }
      
      @Override
      public String toString()
      {
        return toString("insert updatesCache");
      }
   }
   
   /**
    * Update of an updates cache row; it shares its key with InsertUpdatesCache, so a later update
    * replaces a pending insert for the same handle.
    */
   class UpdateUpdatesCache extends SaveUpdatesCache
   {
       UpdateUpdatesCache( ClipboardPage aInstance )
         throws DatabaseException
         {
           super( aInstance );
         }

       UpdateUpdatesCache(Map aSerializedForm)
           throws DatabaseException
           {
            super( aSerializedForm);
           }

       @Override
       public Object serializedForm()
       {
         return serializedForm("UpdateUpdatesCache");
       }
       
       @Override
       public String toString()
       {
         return toString("update updatesCache");
       }
   }     
  
   /**
    * Delete of an updates cache row. Its prefixed key matches the insert and update cache ops for
    * the same handle, so queuing it replaces them.
    */
   class DeleteUpdatesCache extends DeleteOperation
   {
       DeleteUpdatesCache(ClipboardPage aInstance)
        throws DatabaseException
        {
          super( aInstance, "System-Updates-Cache" );
        }

       DeleteUpdatesCache(Map aSerializedForm)
           throws DatabaseException
           {
            super( aSerializedForm );
           }

       public Object serializedForm()
       {
         return serializedForm("DeleteUpdatesCache");
       }
       
       /**
        * Same prefix as SaveUpdatesCache, which makes the cross-replacement in add() work.
        */
       @Override
       protected String getKey()
       {
         return "System-Updates-Cache!" + super.getKey();
       }

       @Override
       protected ClassStorageInformation getClassInfo(String aClassName) throws DatabaseException
       {
           ClassStorageInformation classInfo = (ClassStorageInformation)mClassInfo.get( aClassName );
           if(classInfo == null || aClassName.equalsIgnoreCase( "Index-CircumstanceDefinition" ))
           {
               classInfo = DeferredOperationsImpl.lookupClassInfo( aClassName, (DatabaseImpl)mDB, true );
               mClassInfo.put( aClassName, classInfo );
           }
           return classInfo;
       }
   }
  
  /**
   * Insert of a Data-Rule-Summary row built from a StringMap rather than a page. Its key,
   * "Data-Rule-Summary!" plus pzInsKey, is shared with UpdateRuleSummary and DeleteRuleSummary, so
   * the latest of them for one rule takes the slot.
   */
  class InsertRuleSummary extends OperationImpl
    implements DeferredOperation.SaveRuleSummaryInstance
    {
      private final StringMap   mInstanceMap;
      private final String      mKey;

      InsertRuleSummary( StringMap aInstance, boolean aOnlyIfNew )
        throws DatabaseException
        {
          // Storage always comes from Data-Rule-Summary.
          super( "Data-Rule-Summary" );

          mInstanceMap = aInstance;
          mKey = mInstanceMap.getString("pzInsKey");
        }
      
      InsertRuleSummary( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          // pzBytes are deserialized by RuleSummaryUtils into a plain map and then turned back
          // into a StringMap, reversing serializedForm.
          Map map = RuleSummaryUtils.deserialize ( (byte [])aSerializedForm.get( "pzBytes" ) );
          mInstanceMap = RuleSummaryUtils.convertMapToStringMap( map );
          mKey = mInstanceMap.getString( "pzInsKey" );

        }

      /**
       * Example: pzInsKey K gives "Data-Rule-Summary!K".
       */
      @Override
      protected String getKey()
        { return "Data-Rule-Summary!" + mKey; }

      @Override
      public String toString()
        { return "<insert data rule summary [pzInsKey: " + mKey + "]>"; }
      
      public Object serializedForm()
        {
          HashMap hmSerializable = new HashMap();

          hmSerializable.put( "pzOpClass"       , "InsertRuleSummary" );
          hmSerializable.put( "pzClass"         , getClassName() );

          // The StringMap is converted to a plain map and then to bytes, so the form holds bytes
          // under pzBytes instead of the map.
          Map map = RuleSummaryUtils.convertStringMapToMap( mInstanceMap );
          byte[] bytes = RuleSummaryUtils.serialize(map);
          hmSerializable.put( "pzBytes", bytes );
          return hmSerializable;
        }
      
      public final StringMap getInstanceMap() { return mInstanceMap; }
    }

  /**
   * Update of a Data-Rule-Summary row. It shares its key with the insert and delete variants, so a
   * pending insert for the same pzInsKey is replaced in place.
   */
  class UpdateRuleSummary extends OperationImpl
    implements DeferredOperation.SaveRuleSummaryInstance
    {
      private final StringMap   mInstanceMap;
      private final String      mKey;
      private String deserializedOutput;
      private byte [] bytes;

      UpdateRuleSummary( StringMap aInstance, boolean aOnlyIfNew )
        throws DatabaseException
        {
          super( "Data-Rule-Summary" );

          mInstanceMap = aInstance;
          mKey = mInstanceMap.getString("pzInsKey");
        }
      
      UpdateRuleSummary( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          // Rebuilt the same way as InsertRuleSummary, from pzBytes.
          Map map = RuleSummaryUtils.deserialize ( (byte [])aSerializedForm.get( "pzBytes" ) );
          mInstanceMap = RuleSummaryUtils.convertMapToStringMap( map );
          mKey = mInstanceMap.getString( "pzInsKey" );

        }

      @Override
      protected String getKey()
        { return "Data-Rule-Summary!" + mKey; }

      @Override
      public String toString()
        { return "<update data rule summary [pzInsKey: " + mKey + "]>"; }
      
      public Object serializedForm()
        {
          HashMap hmSerializable = new HashMap();

          hmSerializable.put( "pzOpClass"       , "UpdateRuleSummary" );
          hmSerializable.put( "pzClass"         , getClassName() );
          Map map = RuleSummaryUtils.convertStringMapToMap( mInstanceMap );
          bytes = RuleSummaryUtils.serialize(map);
          hmSerializable.put( "pzBytes", bytes );
          return hmSerializable;
        }
      
      public final StringMap getInstanceMap() { return mInstanceMap; }
    }

  /**
   * Delete of a Data-Rule-Summary row, built from the map that populateDeleteDataRuleSummary
   * produces. It replaces any pending insert or update with the same pzInsKey.
   */
  class DeleteRuleSummary extends OperationImpl
    implements DeferredOperation.DeleteRuleSummaryInstance
    {
      private final StringMap   mInstanceMap;
      private final String      mKey;
      private String deserializedOutput;
      private byte [] bytes;

      DeleteRuleSummary( StringMap aInstance )
        throws DatabaseException
        {
          super( "Data-Rule-Summary" );

          mInstanceMap = aInstance;
          mKey = mInstanceMap.getString("pzInsKey");
        }
      
      DeleteRuleSummary( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          Map map = RuleSummaryUtils.deserialize ( (byte [])aSerializedForm.get( "pzBytes" ) );
          mInstanceMap = RuleSummaryUtils.convertMapToStringMap( map );
          mKey = mInstanceMap.getString( "pzInsKey" );

        }

      @Override
      protected String getKey()
        { return "Data-Rule-Summary!" + mKey; }

      @Override
      public String toString()
        { return "<delete data rule summary [pzInsKey: " + mKey + "]>"; }
      
      public Object serializedForm()
        {
          HashMap hmSerializable = new HashMap();
                    
          hmSerializable.put( "pzOpClass"       , "DeleteRuleSummary" );
          hmSerializable.put( "pzClass"         , getClassName() );

          Map map = RuleSummaryUtils.convertStringMapToMap( mInstanceMap );
          bytes = RuleSummaryUtils.serialize(map);
          hmSerializable.put( "pzBytes", bytes );
          
          return hmSerializable;
        }
      
      public final StringMap getInstanceMap() { return mInstanceMap; }
    }
    
// Carries the old and new class SQL so the class instances can be migrated between mappings
    class MigrateClassInstances extends OperationImpl
    implements DerivedOperation
    {

      /**
       * The class mapping handle doubles as the source instance key and as part of the operation's
       * key.
       */
      private String classMappingHandle;
      private ClassSQL oldSQL;
      private ClassSQL newSQL;

      protected MigrateClassInstances(String aClassName, ClassSQL oldSQL, ClassSQL aNewSQL, String aClassMappingHandle)
        throws DatabaseException
      {
        super(aClassName);
        classMappingHandle = aClassMappingHandle;
        this.oldSQL = oldSQL;
        newSQL = aNewSQL;
      }
      
      public String getSourceInstanceKey()
      {
        return classMappingHandle;
      }
      
      public ClassSQL getOldSQL()
      {
        return oldSQL;
      }

      public ClassSQL getNewSQL()
      {
        return newSQL;
      }
      

      /**
       * Example: class C migrated because of mapping M gives key "MIGRATE C due to M", so repeated
       * requests for the same pair merge.
       */
      protected String getKey()
      {
         return StringUtils.concat( 0, "MIGRATE ", getClassStorageInfo().getClassDef().getName(), " due to ", classMappingHandle );
      }
      
       public Object serializedForm()
       {
         Map sf = new HashMap();
         sf.put( "pzOpClass",         "MigrateClassInstances" );
         sf.put( "pzClass",            getClassName() );
         sf.put( "pzInstanceHandle",   classMappingHandle );
         // The ClassSQL objects are put into the map as they are, not converted to bytes.
         sf.put( "pzOldSQL",           oldSQL );
         sf.put( "pzNewSQL",           newSQL );
         return sf;
       }

       public MigrateClassInstances(Map aSf) throws DatabaseException
       {
         // toString() is called on the entries, so a missing pzClass or pzInstanceHandle throws
         // NullPointerException.
         super (aSf.get("pzClass").toString());
         classMappingHandle = aSf.get("pzInstanceHandle").toString();
         oldSQL = (ClassSQL)aSf.get("pzOldSQL");
         newSQL = (ClassSQL)aSf.get("pzNewSQL");
       }
    }
  
  /**
   * Insert of the instance page. Its key matches UpdateInstance and DeleteInstance for the same
   * pzInsKey.
   */
  class InsertInstance extends SaveOperation
    {
    InsertInstance( ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig )
    throws DatabaseException
    { super( aInstance, aOnlyIfNew, aIsConfig ); }

    InsertInstance( ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig, String aErrorMsg, Throwable aException )
    throws DatabaseException
    { super( aInstance, aOnlyIfNew, aIsConfig, aErrorMsg, aException ); }

      InsertInstance( Map aSerializedForm )
      throws DatabaseException
      { super( aSerializedForm ); }
      
      @Override
      public String toString()
      { return toString("insert"); }

      public Object serializedForm()
      { return serializedForm("InsertInstance"); }
    }
  
  /**
   * Update of the instance page. It replaces a pending insert or update with the same key in
   * place.
   */
  class UpdateInstance extends SaveOperation
    {
    UpdateInstance( ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig )
    throws DatabaseException
    { super( aInstance, aOnlyIfNew, aIsConfig ); }

    UpdateInstance( ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig, String aErrorMsg, Throwable aException )
    throws DatabaseException
    { 
        super( aInstance, aOnlyIfNew, aIsConfig, aErrorMsg, aException);
        
        // When an error message is given, the key is recomputed through the database's getHandle
        // for the page rather than taken from pzInsKey.
        if (aErrorMsg != null)
        {
            setHandle( mDB.getHandle( getInstance() ));
        }
        
    }      

      UpdateInstance( Map aSerializedForm )
      throws DatabaseException
      { super( aSerializedForm ); }
      
      @Override
      public String toString()
      { return toString("update");      }

      public Object serializedForm()
      { return serializedForm("UpdateInstance"); }
    }
  
  /**
   * Saves one index page keyed by its pzInsKey. Purpose and indexed instance are kept so add() can
   * drop it for a later DeletePurposeForInstance or DeleteIndexesForInstance on the same instance.
   */
  class InsertIndex extends OperationImpl
    implements DerivedOperation, DeferredOperation.SaveIndex
    {
      private final ClipboardPage    mIndex;
      private final String           mHandle;
      private final String           mPurpose;
      private final String           mIndexedInstance;

      InsertIndex( ClipboardPage aIndex )
        throws DatabaseException
        {
          super( aIndex.getString( "pxObjClass" ) );

          mIndex = aIndex;
          mHandle = aIndex.getString( "pzInsKey" );
          mPurpose = aIndex.getString( "pxIndexPurpose" );
          mIndexedInstance = aIndex.getString( "pxInsIndexedKey" );
        }

      InsertIndex( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          mHandle = (String)aSerializedForm.get( "pzHandle" );

          byte [] pageData = (byte[])aSerializedForm.get( "pzInstance" );

          ClipboardPage thePage = ClipboardPageFactoryImpl.acquire();

          try
            { ((ClipboardPageAPI)thePage).adoptStreamForm( pageData ); }
          catch( InvalidStreamError e )
            { oLog.error( "Error restoring instance data -- invalid stream", e ); }

          // Purpose and indexed instance are read from the rebuilt page, so an invalid stream
          // leaves them as the acquired page reports them.
          mPurpose = thePage.getString( "pxIndexPurpose" );
          mIndexedInstance = thePage.getString( "pxInsIndexedKey" );
          mIndex = thePage;
        }

      /**
       * Reads the page each time, while getIndexedInstanceHandle returns the value captured at
       * construction.
       */
      public String getSourceInstanceKey()
        { return mIndex.getString( "pxInsIndexedKey" ); }

      public ClipboardPage getInstance()
        { return mIndex; }

      @Override
      protected String getKey()
        { return mHandle; }

      public String getPurpose()
        { return mPurpose; }

      public String getIndexedInstanceHandle()
        { return mIndexedInstance; }

      @Override
      public String toString()
        { return "<insert index " + mHandle + ">"; }

      @Override
      public Object serializedForm()
        {
          Map sf = new HashMap();

          sf.put( "pzOpClass",      "InsertIndex" );
          sf.put( "pzClass",           getClassName() );
          sf.put( "pzHandle",          mHandle );

          try
          {
            byte [] pageData = ((ClipboardPageAPI)mIndex).getStreamForm();

            sf.put( "pzInstance", pageData );
          }
          catch( InvalidStreamError ise )
          {
            oLog.error( "Problem serializing instance data", ise );            
          }

          return sf;
        }
    }
  
  /**
   * Saves a change record page keyed by its pzInsKey. add() drops it when a
   * DeleteChangesForInstance for its pxRuleKey arrives.
   */
  public class InsertDeclareChange extends OperationImpl
  implements DerivedOperation, DeferredOperation.SaveChangeForDeclarative 
  {
    private final ClipboardPage     mIndex;
    private final String            mHandle;
    
      public InsertDeclareChange( ClipboardPage aIndex ) 
      throws DatabaseException 
      {
          super( aIndex.getString( "pxObjClass" ) );

          mIndex = aIndex;
          mHandle = aIndex.getString( "pzInsKey" );
      }

      InsertDeclareChange( Map aSerializedForm ) throws DatabaseException 
      {
        super( (String)aSerializedForm.get( "pzClass" ) );

        mHandle = (String)aSerializedForm.get( "pzHandle" );

        byte [] bPageData = (byte[])aSerializedForm.get( "pzInstance" );

        ClipboardPage cpPage = ClipboardPageFactoryImpl.acquire();

        try
            { ((ClipboardPageAPI)cpPage).adoptStreamForm( bPageData ); }
        catch( InvalidStreamError isErr )
          { oLog.error( "Error restoring instance data -- invalid stream", isErr ); }

        mIndex = cpPage;
      }

      public ClipboardPage getInstance() { return mIndex; }

      @Override
      protected String getKey() { return mHandle; }

      /**
       * pxRuleKey is what add() compares with DeleteChangesForInstance's handle.
       */
      public String getSourceInstanceKey() { return mIndex.getString( "pxRuleKey" ); }

      @Override
      public String toString() { return "<insert declare change " + mHandle + ">"; }

      @Override
      public Object serializedForm()
      {
        Map sf = new HashMap();

        sf.put( "pzOpClass",      "InsertDeclareChange" );
        sf.put( "pzClass",           getClassName() );
        sf.put( "pzHandle",          mHandle );

        try
        {
          byte [] pageData = ((ClipboardPageAPI)mIndex).getStreamForm();

          sf.put( "pzInstance", pageData );
        }
        catch( InvalidStreamError ise ) { oLog.error( "Problem serializing instance data", ise ); }

        return sf;
      }
  }
  
  /**
   * Queues a system pulse event described by plain strings and two flags, with no page attached.
   */
  public class InsertSystemPulseMessage extends OperationImpl
  {
    private final String mMessageType;
    private final String mObjClass;
    private final String mInsKey;
    private final String mParameters;  
    private final String mKey;
    private final boolean mOnThisNode;
    private final boolean mOnAllSystems;
    
    public InsertSystemPulseMessage( String aMessageType, String aObjClass, String aInsKey, String aParameters, boolean aOnThisNode, boolean aOnAllSystems )
    throws DatabaseException
    {          
      // Storage is resolved for Rule-Obj-Class whatever the event's class is.
      super( "Rule-Obj-Class" );
      mMessageType = aMessageType;
      mObjClass = aObjClass;
      mInsKey = aInsKey;
      mParameters = aParameters;
      mOnThisNode = aOnThisNode;
      mOnAllSystems = aOnAllSystems;
      
      // Example: type T, class C, key K, parameters P, on this node and not on all systems give
      // "T|C|K|P|true|false". Identical messages therefore collapse into one queued entry.
      mKey = mMessageType + "|" + mObjClass + "|" + mInsKey + "|" + mParameters + "|" + mOnThisNode + "|" + mOnAllSystems;
    }
    
    public InsertSystemPulseMessage( Map aSerializedForm )
    throws DatabaseException
    {
      super( (String)aSerializedForm.get( "pzClass") );

      mMessageType = (String)aSerializedForm.get( "pzMessageType" );
      mObjClass = (String)aSerializedForm.get( "pzEventObjClass" );
      mInsKey = (String)aSerializedForm.get( "pzEventInsKey" );
      mParameters = (String)aSerializedForm.get( "pzParameters" );      
      // Both flags must be present as Boolean values, as serializedForm writes them.
      mOnThisNode = ((Boolean)aSerializedForm.get( "pzOnThisNode")).booleanValue();
      mOnAllSystems = ((Boolean)aSerializedForm.get( "pzOnAllSystems" )).booleanValue();
      
      mKey = mMessageType + "|" + mObjClass + "|" + mInsKey + "|" + mParameters + "|" + mOnThisNode + "|" + mOnAllSystems;
    }
    
    public String getMessageType()
      { return mMessageType; }
    
    public String getEventObjectClass()
      { return mObjClass; }
    
    public String getEventInsKey()
      { return mInsKey; }
    
    public String getParameters()
      { return mParameters; }
    
    public boolean getOnThisNode()
      { return mOnThisNode; }
    
    public boolean getOnAllSystems()
      { return mOnAllSystems; }
    
    public String toString()
      { 
        return "<insert system pulse event [message type: " + mMessageType + 
               ", obj class = " + mObjClass + ", ins key = " + mInsKey + ", params: " + mParameters + " " +
               (mOnThisNode ? "on all nodes, including this one " : "on all nodes, except for this one") + 
               (mOnAllSystems ? " on all systems " : " on just this system")+ "]>";
      }
    
    public Object serializedForm()
      {
        HashMap hmSerializable = new HashMap();

        hmSerializable.put( "pzOpClass"       , "InsertSystemPulseMessage" );
        hmSerializable.put( "pzClass"         , getClassName() );
        hmSerializable.put( "pzMessageType"   , mMessageType );
        hmSerializable.put( "pzEventObjClass" , mObjClass );
        hmSerializable.put( "pzEventInsKey"   , mInsKey );
        hmSerializable.put( "pzParameters"    , mParameters );
        hmSerializable.put( "pzOnThisNode"    , mOnThisNode ? Boolean.TRUE : Boolean.FALSE );
        hmSerializable.put( "pzOnAllSystems"  , mOnAllSystems ? Boolean.TRUE : Boolean.FALSE );

        return hmSerializable;
      }
    
    protected String getKey()
      { return mKey; }
  }

  /**
   * Wraps a native SQL batch executor so its batch is queued with the other operations. Storage
   * comes from the executor's class name.
   */
  class NativeSQLBatchOperation extends OperationImpl
  implements DeferredOperation.INativeSQLBatchOperations
  {
    private NativeSQLBatchExecutor mNativeSQLBatchexecutor;

    NativeSQLBatchOperation( INativeSQLBatchExecutor aBatchExecutor )
      throws DatabaseException
      {
        super( aBatchExecutor.getClassName() );

        // The cast means that only NativeSQLBatchExecutor implementations are accepted; any other
        // implementation throws ClassCastException.
        mNativeSQLBatchexecutor = (NativeSQLBatchExecutor)aBatchExecutor;
      }

    @SuppressWarnings("unchecked")
    NativeSQLBatchOperation( Map aSerializedForm )
      throws DatabaseException
      {
        // Rebuilds a new executor from the stored SQL, class name, prepared values and value list.
        super((String) aSerializedForm.get("pzBatchClassName"));

        String mSql = (String) aSerializedForm.get("pzSql");

        String className = (String) aSerializedForm.get("pzBatchClassName");
        List<Map<String, String>> mListOfPreparedValues = (List<Map<String, String>>) aSerializedForm.get("pzMapList");

        Map<String,Value> mPreparedValues = (Map<String,Value>) aSerializedForm.get("pzPrepValMap");

        mNativeSQLBatchexecutor = new NativeSQLBatchExecutor( mSql, className, mPreparedValues, mListOfPreparedValues);

      }

    @Override
    public Object serializedForm()
      {
        Map sf = new HashMap();

        sf.put( "pzOpClass",           "NativeSQLBatchOperation" );
        sf.put( "pzBatchClassName",    mNativeSQLBatchexecutor.getClassName() );
        sf.put( "pzSql",               mNativeSQLBatchexecutor.getSql() );
        sf.put( "pzMapList",           mNativeSQLBatchexecutor.getMapList() );
        sf.put( "pzPrepValMap",        mNativeSQLBatchexecutor.getPreparedValues() );

        return sf;
      }

    /**
     * Drops the executor's prepared values.
     */
    void clearBatch() { mNativeSQLBatchexecutor.clearPreparedValues(); }
        
    /**
     * Runs the batch on the given connection for aDB.
     */
    void executeBatch( DataStoreConnection connection, DatabaseImpl aDB ) throws DatabaseException
      { mNativeSQLBatchexecutor.executeBatch(connection, aDB); }

    /**
     * Return the key for the NativeSQLBatchOperation which is built from
     * the classname, the sql, the batched values and the prepared values
     */
    @Override
    protected String getKey() {
        // The list and map are appended through their toString forms, so two batches merge in
        // add() only when all four parts print identically.
        return  mNativeSQLBatchexecutor.getClassName() + 
                mNativeSQLBatchexecutor.getSql() + 
                mNativeSQLBatchexecutor.getMapList() +
                mNativeSQLBatchexecutor.getPreparedValues();
    } 
  }

  /**
   * Same shape as InsertIndex. Its key is also pzInsKey, so an update replaces a pending insert of
   * the same index page in place.
   */
  class UpdateIndex extends OperationImpl
    implements DerivedOperation, DeferredOperation.SaveIndex
    {
      private final ClipboardPage    mIndex;
      private final String           mHandle;
      private final String           mPurpose;
      private final String           mIndexedInstance;

      UpdateIndex( ClipboardPage aIndex )
        throws DatabaseException
        {
          super( aIndex.getString( "pxObjClass" ) );

          mIndex = aIndex;
          mHandle = aIndex.getString( "pzInsKey" );
          mPurpose = aIndex.getString( "pxIndexPurpose" );
          mIndexedInstance = aIndex.getString( "pxInsIndexedKey" );
        }

      UpdateIndex( Map aSerializedForm )
        throws DatabaseException
        {
          super( (String)aSerializedForm.get( "pzClass") );

          mHandle = (String)aSerializedForm.get( "pzHandle" );

          byte [] pageData = (byte[])aSerializedForm.get( "pzInstance" );

          ClipboardPage thePage = ClipboardPageFactoryImpl.acquire();

          try
            { ((ClipboardPageAPI)thePage).adoptStreamForm( pageData ); }
          catch( InvalidStreamError e )
            { oLog.error( "Error restoring instance data -- invalid stream", e ); }

          mPurpose = thePage.getString( "pxIndexPurpose" );
          mIndexedInstance = thePage.getString( "pxInsIndexedKey" );
          mIndex   = thePage;
        }

        public ClipboardPage getInstance()
          { return mIndex; }

        public String getSourceInstanceKey()
          { return mIndex.getString( "pxInsIndexedKey" ); }

        @Override
        protected String getKey()
          { return mHandle; }

        public String getPurpose()
          { return mPurpose; }

        public String getIndexedInstanceHandle()
          { return mIndexedInstance; }

        @Override
        public String toString()
          { return "<update index " + mHandle + ">"; }

        @Override
        public Object serializedForm()
          {
            Map sf = new HashMap();

            sf.put( "pzOpClass",      "UpdateIndex" );
            sf.put( "pzClass",           getClassName() );
            sf.put( "pzHandle",          mHandle );

            try
            {
              byte [] pageData = ((ClipboardPageAPI)mIndex).getStreamForm();

              sf.put( "pzInstance", pageData );
            }
            catch( InvalidStreamError ise )
            { 
              oLog.error( "Problem serializing instance data", ise );
            }

            return sf;
          }

     
      }
  
  /**
   * Operations whose page must be locked before they are applied.
   */
  interface Lockable
    {
      ClipboardPage getInstanceToLock();
    }

  /**
   * Operations that act on a main instance page rather than on derived rows such as indexes; they
   * carry the config flag and any error details.
   */
  interface PrincipalUpdate
    {
      boolean isConfig();
      ClipboardPage getInstance();
      String getErrorMsg();
      Throwable getException();
    }

  /**
   * Operations tied to another instance. add() compares source instance keys when deciding which
   * queued entries a new delete supersedes.
   */
  interface DerivedOperation
    {
      String getSourceInstanceKey();
    }

  /**
   * Logs the calling thread's id and name with the operation name, attaching a new Throwable so
   * the log shows the caller's stack.
   */
  private void logConcurrencyIssue(String aOperationName)
  {
    Thread currentThread = Thread.currentThread();
    oLogConcurrencyDiagnostic.debug(String.format("Thread %d (\"%s\") invoked operation \"%s\" on a Deferred Operation List while another thread is performing a Commit", 
                                                  currentThread.getId(), currentThread.getName(), aOperationName), new Throwable());
  }
  /**
   * Front-end function to add operations to the deferred operations list.
   * Populate the lists based up on whether the instance to be saved is or is not new.
   * @param aInstancePage instance to be saved
   * @param aOnlyIfNew whether the save should only happen if the instance is new
   * @param aIsConfig whether the instance is a configuration instance
   * @param aIgnoreSystemUpdatesCache whether to skip the updates cache operation
   * @param defOps the DeferredOperationsImpl to add to
   * @param aDB database being operated on.
   */
  static void addInsertUpdateOpsToDeferredOpsList(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aIsConfig, 
      boolean aIgnoreSystemUpdatesCache,
  DeferredOperationsImpl defOps, EngineDatabase aDB) throws DatabaseException
  {

    OperationImpl op;
    OperationImpl vwTriggerOp = null;
    OperationImpl cacheTriggerOp = null;
    // check if Rule Summary table has to be populated; return ops based on the timestamp in the page

    boolean enableRuleSummaryTrigger = canUpdateRuleSummary(aInstancePage.getClassName());

    // The updates cache decision takes the rule summary decision as input; see canUpdateSysCache.
    boolean enableSysUpdatesTrigger = canUpdateSysCache(aInstancePage.getClassName(), enableRuleSummaryTrigger, aIgnoreSystemUpdatesCache);

    // A page with no database open time is treated as new and gets InsertInstance plus insert
    // companions. Otherwise it gets UpdateInstance plus update companions.
    if (((ClipboardPageAPI)aInstancePage).getDBOpenTime() == null)
    {
      op = defOps.new InsertInstance(aInstancePage, aOnlyIfNew, aIsConfig);
      if(enableRuleSummaryTrigger) {
        vwTriggerOp = defOps.new InsertRuleSummary(RuleSummaryUtils.populateDataRuleSummary(aInstancePage, aDB), aOnlyIfNew);
      }
      if(enableSysUpdatesTrigger) {
          cacheTriggerOp = defOps.new InsertUpdatesCache(aInstancePage);
      }
    }
    else
    {
      op = defOps.new UpdateInstance(aInstancePage, aOnlyIfNew, aIsConfig);
      if(enableRuleSummaryTrigger) {
        vwTriggerOp = defOps.new UpdateRuleSummary(RuleSummaryUtils.populateDataRuleSummary(aInstancePage, aDB), aOnlyIfNew);
      }
      if(enableSysUpdatesTrigger) {
          cacheTriggerOp = defOps.new UpdateUpdatesCache(aInstancePage);
      }     
    }
    // The main op is queued first, then the rule summary op, then the updates cache op. Each goes
    // through add(), so each may replace a queued op with the same key.
    defOps.add(op);
    if(enableRuleSummaryTrigger)
      defOps.add(vwTriggerOp);
    if(enableSysUpdatesTrigger)
        defOps.add(cacheTriggerOp);

  }
  
  static void addDeleteOpsToDeferredOpsList(ClipboardPage aInstancePage, boolean aIgnoreSystemUpdatesCache, 
                                            DeferredOperationsImpl opsCurrent)
  throws DatabaseException
    {
      // Queues the instance delete, then the updates cache delete, then the rule summary delete.
      // Each add() may replace a pending save with the same key, so an insert followed by a delete
      // leaves only the delete.
      opsCurrent.add(opsCurrent.new DeleteInstance( aInstancePage ));
      
      boolean enableRuleSummaryTrigger = canUpdateRuleSummary(aInstancePage.getClassName());

      boolean enableSysUpdatesTrigger = canUpdateSysCache(aInstancePage.getClassName(), enableRuleSummaryTrigger, aIgnoreSystemUpdatesCache);
      
      if(enableSysUpdatesTrigger)
      {
          opsCurrent.add(opsCurrent.new DeleteUpdatesCache(aInstancePage));
      }            
      if(enableRuleSummaryTrigger)
      {
        opsCurrent.add(opsCurrent.new DeleteRuleSummary( RuleSummaryUtils.populateDeleteDataRuleSummary( aInstancePage ) ));
      }

    }

  /**
   * Checks if the class is a base rule class or is a subclass of Rule-
   *
   * @param className - class to check
   * @return true if can update rule summary
   */
  private static boolean canUpdateRuleSummary(String className) {

    // With the setting off, no class gets rule summary operations.
    if(!gEnableEngineUpdatesForRuleSummary)
      return false;

    // True when Rule- is an ancestor of the class according to isAncestorOf.
    ClassDefinition baseRuleClass = (ClassDefinitionImpl)DataProviderBridge.get().getClass("Rule-");
    return baseRuleClass.isAncestorOf(className);
  }

  /**
   * Checks if the updates cache table should be updated for a given class.
   * Rule instances other than Rule-File- ones, and data instances, trigger an updates cache entry.
   *
   * @param className - class to check
   * @param aTableRuleIsUpdated - true if the rule summary is updated for this class
   * @param aIgnoreSystemUpdatesCache - true to skip the updates cache
   * @return true if can update updates cache
   */
  private static boolean canUpdateSysCache(String className, boolean aTableRuleIsUpdated, boolean aIgnoreSystemUpdatesCache)
  {
    // The global switch or the caller's request can each turn the updates cache off.
    if(!gEnableEngineUpdatesForUpdatesCache || aIgnoreSystemUpdatesCache)
      return false;

    // Example: for Rule-File-X with rule summary enabled, this test fails and the answer comes
    // from isDataInstance; for any other class with rule summary enabled, it is true.
    if (!className.startsWith("Rule-File-") && aTableRuleIsUpdated)
        return true;
   
    // Classes without a rule summary update qualify only when UpdatesCacheUtils treats them as
    // data instances.
    return UpdatesCacheUtils.isDataInstance(className);
  }
  
  /**
   * Get test functions
   */
  public JUnit junit = new JUnit();
  /**
   * Test hook that exposes the shared class storage cache.
   */
  class JUnit
  {
    /**
     * True once getClassInfo or one of its overrides has cached aClassName in the shared map.
     */
    protected boolean checkClassInClassInfoMap(String aClassName)
    {
      return mClassInfo.containsKey(aClassName);
    }
  }
}
