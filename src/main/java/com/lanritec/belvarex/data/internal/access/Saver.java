/*
 * Validates clipboard pages and writes them as database rows, either by queuing insert/update
 * operations to run at commit or by running them at once. Both save paths resolve and check the
 * class, validate the page and stamp save properties. They check authorization when asked, then
 * run declare-change hooks, indexing, triggers and history. Only then do they add the page's
 * insert/update to the database's deferred-operation list. The immediate path installs a fresh
 * list, runs an UpdateProcessor over it and restores the caller's list afterwards. The
 * saveInstance overloads write one row, batching through the held Transaction or falling back
 * between insert and update. saveRDB routes a save through a SQL rule, and SaveOptionsParser turns
 * option varargs into the flags the option-based save uses.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.PRDataProviderImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.lock.LockManagerImpl;
import com.lanritec.belvarex.data.internal.store.ConnectionStatementStore;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.ManagedTransaction;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase.PegaSaveOption;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ILockInformation;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/**
 *  Saves page(s) to the database.
 */
public final class Saver
{
  private static final String VERSION = ModuleVersion.register("$Id: Saver.java 207177 2016-08-05 15:57:06Z devuser $");

  private static final LogHelper oLog = new LogHelper(Saver.class);

  /**
   * Strings used only by saveRDB: the two rule class names it looks up and fragments of its log
   * and exception messages.
   */
  private static final String RULE_CONNECT_SQLRULE = "Rule-Connect-SQL rule ";

  private static final String NOTFOUND_LOOKUP_IN_RULE_RDBSQL = " not found.  Will look up instance in Rule-RDB-SQL class.";

  private static final String RULE_RDBSQL = "Rule-RDB-SQL";

  private static final String RULE_RDB_SQLRULE = "Rule-RDB-SQL rule ";

  private static final String NOTFOUND = " not found.";

  private static final String CANNOT_FIND_RDBRULE = "could not find RDB rule ";

  private static final String RDBOPEN_ON_BADCLASS = "Trying to perform an RDB open on a bad class ";

  private static final String PROBLEM_TOOPEN_RDBRULE = "Problem trying to open an RDB rule ";

  /**
   * Property read from the found SQL rule page; its value is passed to executeRDB as the handler
   * flow.
   */
  private static final String PYHANDLER_FLOW = "pyHandlerFlow";

  /**
   * Format taking the two names of an option pair; used when an option or its opposite is given
   * twice.
   */
  private static final String SAVE_OPTION_MSG = "Only one of the SaveOption members %s or %s can be used at once.";

  /**
   * Action label passed to the deploy service each time history is saved for a page.
   */
  private static final String DEFAULT_HISTORY_ACTION = "Save";

  /**
   * Target of the batched merge and insert paths in saveInstance; set once by the constructor and
   * never reassigned.
   */
  private Transaction transaction;

  
  /**
   * Runs once at class load: the database/savemodel setting is only tested for presence to log a
   * warning, and its value is never used.
   */
  static 
  {
    String setting = PREngineProvider.getExec().getSettings().getSetting("database/savemodel");
    if(setting != null)
      oLog.warn("The database/saveModel preference is obsolete--it will be ignored");
  }

  /**
   * Package-private; the given transaction receives every batched merge or insert this Saver
   * performs.
   */
  Saver(Transaction aTransaction)
  {
    transaction = aTransaction;
  }

  /**
   * Called only when the caller turned security checking off. It refuses the four named
   * encryption-key classes, compared case-insensitively, so those classes can be saved only
   * through the path that runs checkSecurity.
   */
  private static void checkInstanceSecurity(String className)
  {
    if ("System-DataEncryption-Keys".equalsIgnoreCase(className)
        || "System-DataEncryption-CDK".equalsIgnoreCase(className)
        || "System-SysDataEncryption-CDK".equalsIgnoreCase(className)
        || "System-SysDataEncryption-CMK".equalsIgnoreCase(className)) 
    {
      throw new PRRuntimeException("Not allowed to save " + className + " instance when aCheckSecurity set to false");
    }
  }

  /**
   *  Check class, perform pre-validation, security, prep page for save, add information about save to
   *  aDB.deferredOperations.
   */
  static void saveDeferred(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors,
        boolean aIgnoreSystemUpdatesCache, boolean aSetPxSaveDateTime, Boolean skipHistorySaving, DatabaseImpl aDB) throws DatabaseException
  {
    // Declared outside the try so the catch handlers can pass it on; it stays null when
    // checkClassForSave fails, and addErrorToDeferredList then queues nothing.
    EngineClassDefinition.I instanceClass = null;
    try
    {
      // checkClassForSave rejects an empty, undefined or non-writable class, adding a message to
      // the page before throwing.
      instanceClass = checkClassForSave(aInstancePage.getString("pxObjClass"), aInstancePage);
      checkInstanceForSave(aInstancePage, instanceClass);

      if (!aCheckSecurity) 
      {
        checkInstanceSecurity(instanceClass.getName());
      }
      // The ClassSQL decides whether the class maps to an external table; external classes get no
      // internal save properties, no key-size check and no indexing.
      ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(instanceClass.getName(), aDB.getThread());

      // Unless saving with errors is allowed, validate throws BadInputException for an invalid
      // page, so nothing below runs.
      if (!aWithErrors)
        validate(aInstancePage, aDB);

      // The third argument is true only for internal tables; properties are stamped before
      // authorization and before the key-length check, which reads pzInsKey and pxInsName from the
      // page.
      setPropertiesOnSave(instanceClass, aInstancePage, !sql.isExternal(), aSetPxSaveDateTime, aDB);

      // When security is not checked, checkInstanceSecurity above has already refused the
      // encryption-key classes.
      if (aCheckSecurity)
        checkSecurity(aInstancePage, instanceClass, aDB);

      // Key properties are measured against the mapped table's column lengths before anything is
      // queued, so an oversized key is reported on the page here.
      if (!sql.isExternal())
        makeSureNoCriticalPropertiesAreTooBigForTheirColumns(aInstancePage, aDB);

      PALDuration timer;
      // Statistics are kept only when a thread exists: one other-I/O count is added, and a
      // recursive timer starts that the inner finally always stops.
      if (aDB.getThread() == null)
        timer = null;
      else
      {
        IPAL pal = (IPAL)aDB.getThread().getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        ((PALCount)pal.getStatVal(psf.getOtherIOCount())).increment();
        timer = (PALDuration)pal.getStatVal(psf.getOtherIOElapsed());
        timer.startRecursiveTiming();
      }

      try
      {
        // Verifies that a lock needed for this deferred save is still held; throws
        // LockGoneException otherwise.
        checkRequiredLock(aInstancePage, instanceClass, aDB);

        // Declare-change hooks get the same deferred list that this page's own operation is added
        // to below.
        PREngineProvider.getExec().getDeclareChangesHelper().onSave(aDB.getThread(), aInstancePage, aDB.getDeferredOperationsForUpdate());
        ((InfEngUtilsAPI) aDB.getThread().getInfEngUtils()).getDeclarativeReporterListener()
            .notePageSave(aInstancePage.getClassName(), "SAVED", aInstancePage.getName(), () -> aInstancePage.getString("pzInsKey", true));

        // Indexing updates go into the deferred list; only internal tables are indexed.
        if (!sql.isExternal())
          doIndexing(aInstancePage, sql, aDB);

        // In the deferred path triggers need a thread; the immediate save calls them
        // unconditionally.
        if (aDB.getThread() != null)
          performTriggers(aInstancePage, aDB);

        // skipHistorySaving is tri-state. Null saves history if required without forcing it; FALSE
        // saves with forceHistory true; TRUE skips history entirely.
        if (skipHistorySaving == null)
          saveHistoryIfRequired(aInstancePage, aCheckSecurity, aWithErrors, aDB, instanceClass, false);
        else if (Boolean.FALSE.equals(skipHistorySaving))
          saveHistoryIfRequired(aInstancePage, aCheckSecurity, aWithErrors, aDB, instanceClass, true);

        ClipboardPage pageCopy;
        try
        {
          // The deferred operation receives this copy, not the caller's page, and the copy keeps
          // the original's dictionary-lookup setting. A copy failure is recorded as a
          // Database-General message on the original page and then rethrown.
          pageCopy = aInstancePage.copy(false, true);
          ((ClipboardPageAPI)pageCopy).setUseDictionaryLookup(((ClipboardPageAPI)aInstancePage).useDictionaryLookup());
        }
        catch (PRRuntimeException e)
        {
          aInstancePage.addMessage("Database-General\tinternal error while copying page: " + e.getMessage() + "\t\t\t");
          throw e;
        }

        // event evaluation runs on the copy that is queued for the deferred save
        PREngineProvider.getSession().getCEPCacheInfo().performEventEvaluation(pageCopy, aDB.getThread());
        // Event handling runs on the caller's page with true here; the immediate save passes false
        // and calls it only after the writes.
        PREngineProvider.getSession().getCEPCacheInfo().handleEventProcessing(aInstancePage, aDB.getThread(), true);
        
        String eventPageCreated = null;
        // When event evaluation on the copy created an event, the pyCEPEventCreated value is
        // copied back so the caller's page also carries it.
        if((eventPageCreated = pageCopy.getStringIfPresent("pyCEPEventCreated")) != null)
        {
          aInstancePage.putString("pyCEPEventCreated", eventPageCreated);
        }
        
        // Queues the insert/update for the copy; aOnlyIfNew later decides whether an existing row
        // is an error or gets updated.
        DeferredOperationsImpl.addInsertUpdateOpsToDeferredOpsList(pageCopy, aOnlyIfNew, true, aIgnoreSystemUpdatesCache,
            aDB.getDeferredOperationsForUpdate(), aDB);
      }
      finally
      {
        if (timer != null)
          timer.stopTiming();
      }
    }
    catch (DatabaseException ex)
    {
      // Any failure, checked or unchecked, is recorded as a failed deferred entry when locks are
      // required for commit and the class resolved. The same exception is then rethrown unchanged;
      // the other two handlers do the same for RuntimeException and Error.
      addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, ex, aDB);

      throw ex;
    }
    catch (RuntimeException ex)
    {
      addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, ex, aDB);

      throw ex;
    }
    catch (Error ex)
    {
      addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, ex, aDB);

      throw ex;
    }
  }

  /**
   * Rejects a read-only page with BadInputException, and a shortcut page with a tab-separated
   * message on the page plus a shortcut exception; both checks run before any save work.
   */
  static void checkInstanceForSave(ClipboardPage aInstancePage, ClassDefinition aClass) throws BadInputException
  {
      if (aInstancePage.isReadOnly())
      {
        throw new BadInputException(null, "Database-BadInput-ReadOnly", new String[]{aClass.getName()}, 30, null, null); 
      }
        
    if (((ClipboardPageAPI)aInstancePage).isShortcut())
    {
        String pageName = aInstancePage.getName();
        // A null name or pzInsKey is replaced by an empty string so the tab-separated message
        // keeps its field count.
        if (pageName == null) pageName = "";
        String handle = aInstancePage.getString("pzInsKey");
        if (handle == null) handle = "";
        aInstancePage.addMessage(StringUtils.concat(0, "Database-BadInput-Shortcut", "\t", pageName, "\t", handle));
        throw BadInputException.createShortcutException(aInstancePage,
                "Cannot save a page marked as a shortcut");
    }
    
  }
  
  /**
   * Returns the engine definition for aClassName, or throws. An empty name, an undefined class and
   * a class that cannot have instances each add a message to the page and throw their own
   * exception type.
   */
  static EngineClassDefinition.I checkClassForSave(String aClassName, ClipboardPage aInstancePage) 
  throws BadInputException, BadClassDefinitionException
  {
    if (aClassName.equals("")) {
      aInstancePage.addMessage("Database-BadInput\tpage does not have a pxObjClass property");
      throw new BadInputException(null, "Database-BadInput", new String[]{"Page has no pxObjClass property"}, 30, null, null);
    }

    EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClass(aClassName);

    if (instanceClass == null) {
      // For these two checks the page may be null; the message is added only when a page is
      // present.
      if (aInstancePage!= null)
      aInstancePage.addMessage(StringUtils.concat(0, "Database-BadClassDef", "\t", aClassName));
      throw new BadClassDefinitionException(aClassName, "trying to write a page with an undefined class: " + aClassName);
    }

    // A class that exists but does not allow writing instances is refused with the
    // class-cannot-have-instances exception.
    if (!instanceClass.canWriteInstances()) {
      if (aInstancePage!= null)
      aInstancePage.addMessage("Database-BadInput-ClassCannotHaveInstances" + "\t" + aClassName);
      throw BadInputException.createClassCannotHaveInstancesException(aClassName, "Cannot save instances of class " + aClassName);
    }
    return instanceClass;
  }
  
  /**
   *  Saves a page to the database without waiting until commit.
   */
  static void save(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors,
        boolean aIgnoreSystemUpdatesCache, boolean aSetPxSaveDateTime, boolean aPerformIncrementalIndexing, Boolean skipHistorySaving, DatabaseImpl aDB) throws DatabaseException 
  {
    // Immediate saves are refused in batch mode before any check runs.
    if (aDB.getIsBatchMode())
      throw new DatabaseException("This feature-saving immediate in batch saver mode-is not supported yet");

    // Same class, page, validation, property and security steps as saveDeferred; this path does
    // not run the key-column length check or the required-lock check.
    ClassDefinition instanceClass = checkClassForSave(aInstancePage.getString("pxObjClass"), aInstancePage);
    checkInstanceForSave(aInstancePage, instanceClass);

    if (!aCheckSecurity) 
    {
      checkInstanceSecurity(instanceClass.getName());
    }
    ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(instanceClass.getName(), aDB.getThread());

    if (!aWithErrors)
      validate(aInstancePage, aDB);

    setPropertiesOnSave(instanceClass, aInstancePage, !sql.isExternal(), aSetPxSaveDateTime , aDB);

    if (aCheckSecurity)
      checkSecurity(aInstancePage, instanceClass, aDB);

    PALDuration timer;
    if (aDB.getThread() == null)
      timer = null;
    else
    {
      IPAL pal = (IPAL)aDB.getThread().getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      ((PALCount)pal.getStatVal(psf.getOtherIOCount())).increment();
      timer = (PALDuration)pal.getStatVal(psf.getOtherIOElapsed());
      timer.startRecursiveTiming();
    }

    try
    {
      // The caller's pending deferred list is set aside and a fresh one installed, so the
      // UpdateProcessor below runs only what this call queues. The caller's list is restored in
      // the finally, even on failure.
      DeferredOperationsImpl oldDeferredOps = aDB.getDeferredOperationsForUpdate();
      aDB.setDeferredOperations(new DeferredOperationsImpl(aDB));

      try
      {
        PREngineProvider.getExec().getDeclareChangesHelper().onSave(aDB.getThread(), aInstancePage
            , aDB.getDeferredOperationsForUpdate());
        ((InfEngUtilsAPI) aDB.getThread().getInfEngUtils()).getDeclarativeReporterListener()
              .notePageSave(aInstancePage.getClassName(), "SAVED", aInstancePage.getName(), () -> aInstancePage.getString("pzInsKey", true));

        if (!sql.isExternal())
          doIndexing(aInstancePage, sql, aDB);

        performTriggers(aInstancePage, aDB);

        if (skipHistorySaving == null)
          saveHistoryIfRequired(aInstancePage, aCheckSecurity, aWithErrors, aDB, instanceClass, false);
        else if(Boolean.FALSE.equals(skipHistorySaving))
          saveHistoryIfRequired(aInstancePage, aCheckSecurity, aWithErrors, aDB, instanceClass, true);

        // Event evaluation runs on the live page here because no copy is queued in this path.
        PREngineProvider.getSession().getCEPCacheInfo().performEventEvaluation(aInstancePage, aDB.getThread());

        // The page itself, not a copy, is queued, and the queue is processed before this method
        // returns.
        DeferredOperationsImpl.addInsertUpdateOpsToDeferredOpsList(aInstancePage, aOnlyIfNew, true, aIgnoreSystemUpdatesCache,
                                                                   aDB.getDeferredOperationsForUpdate(), aDB);

        // processUpdates executes the operations on the fresh list now instead of at commit;
        // aPerformIncrementalIndexing is passed through.
        UpdateProcessor processUpd = new UpdateProcessor(aDB.getDeferredOperationsForUpdate(), new HashSet<>(), false, aPerformIncrementalIndexing, aDB);
        processUpd.processUpdates();
        // Event handling runs only after the writes succeed, with false where the deferred path
        // passes true.
        PREngineProvider.getSession().getCEPCacheInfo().handleEventProcessing(aInstancePage, aDB.getThread(), false);
      }
      finally
      {
        // Must run before the timer stops so later saves go to the caller's original list.
        aDB.setDeferredOperations(oldDeferredOps);
      }
    }
    finally
    {
      if (timer != null)
        timer.stopTiming();
    }
  }

  /**
   * Delegates to the deploy service with the "Save" action; forceHistory is true only when the
   * caller explicitly chose not to skip history.
   */
  private static void saveHistoryIfRequired(ClipboardPage aInstancePage, boolean aCheckSecurity, boolean aWithErrors, DatabaseImpl aDB,
      ClassDefinition instanceClass, boolean forceHistory) {
    PREngineProvider.getDeploy().saveHistoryIfRequired(aDB.getThread(), aInstancePage, instanceClass,
        DEFAULT_HISTORY_ACTION, aCheckSecurity, aWithErrors, forceHistory);    
  }

  static void performTriggers(ClipboardPage aInstancePage, DatabaseImpl aDB)
  {
    // Hands the page to the database's trigger handling with the code "s".
    aDB.performTriggers("s", aInstancePage);
  }

  /**
   *  Perform security checks on page being saved.
   */
  static void checkSecurity(ClipboardPage aInstancePage, ClassDefinition instanceClass, EngineDatabase aDB)
      throws DatabaseException
  {
    // Three checks in order: class-level modify access for this page, then ruleset update
    // permission for rule classes, then ruleset version permission for rule-resolved classes. Each
    // failure adds a tab-separated message carrying the instance handle and throws an
    // AuthorizationException.
    if (!((IAuthorization)aDB.getThread().getAuthorization()).haveAccessWithFrame(aDB.getThread(), 
      instanceClass.getName(),
      1,
      aInstancePage))
    {
      String handle = aDB.getHandle(aInstancePage);
      aInstancePage.addMessage(StringUtils.concat(0, "Database-Authorization-NoModifyAccess","\t", handle));
      oLog.error("You are not authorized to save instance " + handle + ", of class " + instanceClass.getName());
      throw AuthorizationException.createCannotModifyException(handle);
    }

    // Only rule classes reach the ruleset checks; pyRuleSet comes straight from the page being
    // saved.
    if (instanceClass.isRule())
    {
      String rsName = aInstancePage.getString("pyRuleSet");
      if (!aDB.getThread().getAuthorization().canUpdateRuleSet(rsName, instanceClass))
      {
        String handle = aDB.getHandle(aInstancePage);
        aInstancePage.addMessage(StringUtils.concat(0, "Database-Authorization-SaveToSharedRuleSet"
            , "\t", handle, "\t", rsName));
        throw AuthorizationException.createCannotSaveToSharedRuleSetException(handle, rsName);
      }

      // The version check applies only to classes using rule resolution, with pyRuleSetVersion
      // taken from the page.
      if (instanceClass.usesRuleResolution())
      {
        String rsVersion = aInstancePage.getString("pyRuleSetVersion");
        if (!aDB.getThread().getAuthorization().canUpdateRuleSet(rsName, rsVersion))
        {
          String handle = aDB.getHandle(aInstancePage);
          aInstancePage.addMessage(StringUtils.concat(0,
            "Database-Authorization-SaveToSecureRuleSetVersion", "\t", handle, "\t", rsName, "\t", rsVersion));
          throw AuthorizationException.createCannotSaveToLockedRuleSetException(handle, rsName, rsVersion);
        }
      }
    }
  }

  /**
   *  Writes aInstancePage to the database, batching through the transaction when possible.
   */
  void saveInstance(ClipboardPage aInstancePage, byte[] aInstanceStreamForm, EngineClassDefinition.I aInstanceClass,
      boolean aOnlyIfNew, boolean aInstanceFromDB, ClassSQL aSQL, DataStoreTableInformation aTableInfo,
      DataStoreConnection aConnection, DatabaseImpl aDB, boolean aShouldBatch) throws DatabaseException, InvalidStreamError  {
    // Delegates to the full overload with aTriggerOp false.
    saveInstance(aInstancePage, aInstanceStreamForm, aInstanceClass, aOnlyIfNew, aInstanceFromDB, aSQL, aTableInfo,
        aConnection,  aDB,  false,  aShouldBatch);
 }

  /**
   *  Writes aInstancePage to the database, batching through the transaction when possible.
   */
  void saveInstance(StringMap aInstancePage, byte[] aInstanceStreamForm, EngineClassDefinition.I aInstanceClass,
      boolean aOnlyIfNew, boolean aInstanceFromDB, ClassSQL aSQL, DataStoreTableInformation aTableInfo,
      DataStoreConnection aConnection, DatabaseImpl aDB, boolean aTriggerOp, boolean aShouldBatch) throws DatabaseException, InvalidStreamError
  {
    // Branch choice. With batching and a merge statement, a normal save batches a merge and an
    // only-if-new save batches a plain insert. Without batching, a page read from the database
    // tries update then insert; any other page tries insert then, unless only-if-new, update. For
    // example, a non-batched new page whose insert hits a duplicate key falls back to update.
    if (aShouldBatch && aSQL.getMergeStatement() != null && !aOnlyIfNew)
    {
      try
      {
        transaction.performUpdate(aSQL.getMergeStatement(),
            DatabasePreparedStatementImpl.sSQLMerge, aSQL.getMergeColumnList(), aInstancePage,
            aInstanceStreamForm, aInstanceClass, aSQL, aTableInfo, aConnection, aDB, aTriggerOp);
      }
      catch (IntegrityConstraintViolationException icve)
      {
        // The integrity violation is tagged with the merge operation so its report names the
        // statement kind that failed.
        icve.setOperation(DatabasePreparedStatementImpl.sSQLMerge);
        
        throw icve;
      }
    }
    else if(aShouldBatch && aSQL.getMergeStatement() != null && aOnlyIfNew){
    	// The insert is batched only when a merge statement exists too; with no merge statement an
    	// only-if-new save takes the non-batched insert branch.
    	transaction.performUpdate(aSQL.getInsertStatement(),
            DatabasePreparedStatementImpl.sSQLInsert, aSQL.getInsertColumnList(), aInstancePage,
            aInstanceStreamForm, aInstanceClass, aSQL, aTableInfo, aConnection, aDB, aTriggerOp);
    }
    else if (!aOnlyIfNew && aInstanceFromDB)
    {
      // Update first because the row is expected to exist. A result other than exactly one row
      // modified is a failure, not an exception, which lets the insert be tried.
      DeferredOperationResult updateResult = updateInstance(aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL,
          (TableInformationImpl) aTableInfo, aConnection, aDB, aTriggerOp);

      if (!updateResult.isSuccess())
      {
        DeferredOperationResult insertResult = insertInstance(aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL,
            aTableInfo, aConnection, aDB, aTriggerOp);

        // Both failure results are reported together only when update and insert each failed.
        if (!insertResult.isSuccess())
          DeferredOperationResult.throwUpdateInsertfailException(updateResult, insertResult);
      }
    }
    else
    {
      // New pages, and every only-if-new save, insert first; an integrity-constraint violation
      // comes back as a failure result instead of an exception.
      DeferredOperationResult insertResult = insertInstance(aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL,
          aTableInfo, aConnection, aDB, aTriggerOp);

      if (!insertResult.isSuccess())
      {
        // With only-if-new, an existing row is an error: a warning is logged and no update is
        // attempted.
        if (aOnlyIfNew)
        {
          if (oLog.isWarnEnabled())
            oLog.warn("Insertion failed as 'only if new' is specified and instance already exists");

          DeferredOperationResult.throwInsertfailException(insertResult);
        }
        else
        {
          // Insert failed without only-if-new, so the row is treated as existing and updated; if
          // that also fails, both results are reported.
          DeferredOperationResult updateResult = updateInstance(aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL,
              (TableInformationImpl) aTableInfo, aConnection, aDB, aTriggerOp);

          if (!updateResult.isSuccess())
            DeferredOperationResult.throwInsertUpdatefailException(insertResult, updateResult);
        }
      }
    }
  }

  /**
   * Returns success, or a failure result for integrity-constraint violations. Any other
   * SQLException is logged with the instance handle and thrown as a DatabaseException.
   */
  private static DeferredOperationResult insertInstance(StringMap aInstancePage, byte[] aInstanceStreamForm,
      ClassDefinition aInstanceClass, ClassSQL aSQL, DataStoreTableInformation aTableInfo,
      DataStoreConnection aConnection, DatabaseImpl aDB, boolean aTriggerOp)
      throws DatabaseException, InvalidStreamError
  {
    DatabasePreparedStatement stmt = null;

    try
    {
      String insertStmt;
      List<Column> insertCols;

      // The shared-insert statement is used only when it exists and there is no thread or the
      // requestor's tenant identifier is the default shared one, compared by reference. A thread
      // of any other tenant uses the plain insert statement and columns.
      if (aSQL.getInsertFromSharedStatement() == null)
      {
        insertStmt = aSQL.getInsertStatement();
        insertCols = aSQL.getInsertColumnList();
      }
      else
      {
        // the shared insert is used without a thread or for the default shared tenant
        if (aDB.getThread() == null
            || aDB.getThread().getRequestor().getTenantIdentifier() == TenantIdentifier.oDefaultShared)
        {
          insertStmt = aSQL.getInsertFromSharedStatement();
          insertCols = aSQL.getInsertFromSharedColumnList();
        }
        else
        {
          insertStmt = aSQL.getInsertStatement();
          insertCols = aSQL.getInsertColumnList();
        }
      }

      stmt = getStatementWithPrepValues(insertStmt, DatabasePreparedStatementImpl.sSQLInsert,
          insertCols, aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL,
          (TableInformationImpl) aTableInfo, aConnection, aDB, aTriggerOp);

      // executeUpdate wraps the statement in a savepoint, so a failed insert is rolled back alone
      // before saveInstance may try an update.
      executeUpdate(stmt, aDB);

      return DeferredOperationResult.success();
    }
    catch (SQLException sqlEx)
    {
      // Constraint violations such as a duplicate key become a result so saveInstance can fall
      // back to update instead of failing.
      if (ExceptionInformation.isIntegrityConstraintViolationException(sqlEx))
      {
        return DeferredOperationResult.integrityConstraintFailure(sqlEx, aInstanceClass.getName(),
            stmt == null ? null : stmt.getPreparedStatementSQL(), stmt == null ? null : stmt.getInserts(),
            stmt.getConnection().getDBName());
      }

      // The handle only labels the log line; a blank handle is logged as "<unknown>".
      String handle = aInstancePage.getString("pzInsKey");

      oLog.error(sqlEx, "Encountered an error when saving instance \"%s\" of class %s",
          StringUtils.isBlank(handle) ? "<unknown>" : handle, aInstanceClass.getName());

      throw ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30,
          "Problem writing an instance to the database",
          aConnection.getDBName(),
          stmt == null ? null : stmt.getPreparedStatementSQL(),
          stmt == null ? null : stmt.getInserts());
    }
  }

  /**
   * Binds the update statement and succeeds only when exactly one row changed. Zero rows, for
   * example when the row was deleted since it was read, gives noRowsUpdatedFailure; any
   * SQLException is logged and thrown without integrity classification.
   */
  private static DeferredOperationResult updateInstance(StringMap aInstancePage, byte[] aInstanceStreamForm, ClassDefinition aInstanceClass,
      ClassSQL aSQL, TableInformation aTableInfo, DataStoreConnection aConnection, DatabaseImpl aDB, boolean aTriggerOp)
    throws DatabaseException, InvalidStreamError
  {
    DatabasePreparedStatement stmt = null;

    try
    {
      stmt = getStatementWithPrepValues(aSQL.getUpdateStatement(),  DatabasePreparedStatementImpl.sSQLUpdate, 
          aSQL.getUpdateColumnList(), aInstancePage, aInstanceStreamForm,
          aInstanceClass, aSQL, aTableInfo, aConnection, aDB, aTriggerOp);

      int rowsModified = executeUpdate(stmt, aDB);

      // Any count other than one, including more than one, counts as failure.
      if (rowsModified == 1)
        return DeferredOperationResult.success();
      else
      {
        return DeferredOperationResult.noRowsUpdatedFailure(aInstanceClass.getName(), stmt == null ? null : stmt.getPreparedStatementSQL(),
            stmt == null ? null : stmt.getInserts(),
            stmt.getConnection().getDBName());
      }
    }
    catch (SQLException sqlEx)
    {
      String handle = aInstancePage.getString("pzInsKey");

      oLog.error(sqlEx, "Encountered an error when saving instance \"%s\" of class %s",
          StringUtils.isBlank(handle) ? "<unknown>" : handle, aInstanceClass.getName());

      throw ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30,
          "Problem writing an instance to the database",
          aConnection.getDBName(),
          stmt == null ? null : stmt.getPreparedStatementSQL(),
          stmt == null ? null : stmt.getInserts());
    }
  }

   /**
   * Perform data class specific validation on the page
   */
  static void validate(ClipboardPage aInstancePage, EngineDatabase aDB) throws BadInputException
  {
    boolean pageValid = true;
    // Properties are expanded with messages first, so the message checks below see the expanded
    // page.
    aInstancePage.expandPropertiesWithMessages();

    // Without instance validation, any existing message makes the page invalid.
    if (!aDB.areInstancesValidated())
    {
      // we're not validating instance data, but we shouldn't let users save anything with messages on it:

      if (aInstancePage.hasMessages())
        pageValid = false;
    }
    else
    {
      // Dictionary validation runs only when the page has no messages yet; validity is then read
      // from isValid either way.
      if (!aInstancePage.hasMessages())
        aDB.getThread().getDictionary().validate(aInstancePage, true);

      pageValid = aInstancePage.isValid();
    }

    if (! pageValid) 
    {
      // The generic invalid-page message is added before throwing so the page carries it for the
      // caller.
      aInstancePage.addMessage("Database-BadInput-InvalidPage\tpage is not valid");
      throw new BadInputException(aInstancePage, "Trying to do a save of an invalid page");
    }
  }

  /**
   * During commit, we need to re-verify that any lock required for a saved page is still held.
   * @param aInstancePage - the page being saved.
   * @param aInstanceClass - the class of aInstancePage.
   * @param aDB - the database performing the save
   * @throws DatabaseException - a problem accessing the database
   * @throws LockGoneException - a required lock is no longer held.
   */
  private static void checkRequiredLock(ClipboardPage aInstancePage, EngineClassDefinition.I aInstanceClass, EngineDatabase aDB)
  throws DatabaseException, LockGoneException
  {
    // All three must hold: the database requires locks for commit, the class allows locking, and
    // the page has a database open time. A page never opened from the database skips the check.
    if (aDB.requireLocksForCommit() && aInstanceClass.allowsLocking() && ((ClipboardPageAPI)(aInstancePage)).getDBOpenTime() != null)
    {
      String lockKey = aDB.getLockManager().getLockHandle(aInstancePage);

      if (oLog.isDebugEnabled())
        oLog.debug("Verifying that we still hold lock \"" + lockKey +
                   " for deferred save of instance " + aInstancePage.getString("pzInsKey"));

      // holdsLock returns null when this lock is not held, which fails the save with
      // LockGoneException.
      ILockInformation lockInfo = ((LockManagerImpl)(aDB.getLockManager())).holdsLock(lockKey);

      if (lockInfo == null)
      {
        String msg = StringUtils.concat(0, "The lock \"", lockKey, "\", required for this deferred save, is not held");

        throw new LockGoneException(lockKey, null, 30, msg, null, null);
      }
    }
  }

  public static void setPropertiesOnSave(ClassDefinition aInstanceClass, StringMap aInstancePage, boolean aIsInternal, 
      boolean aSetPxSaveDateTime, EngineDatabase aDB) throws DatabaseException
  {
    // Delegates to the shared utility singleton; aIsInternal is true when the class's table is not
    // external.
    DatabaseUtilsCommonImpl.getInstance().setPropertiesOnSave(aInstanceClass, aInstancePage, aIsInternal, aSetPxSaveDateTime, aDB);
  }

  /**
   * Adds index updates to the deferred list for internal tables, then clears the page's
   * commit-scope changes in every case.
   */
  private static void doIndexing(ClipboardPage aInstancePage, ClassSQL aSQL, EngineDatabase aDB) throws DatabaseException
  {
    if (!aSQL.isExternal())
      Indexer.updateIndexes(aInstancePage, ((DeferredOperationsImpl)aDB.getDeferredOperationsForUpdate()), aDB);

    Indexer.clearCommitScopeChanges(aInstancePage);
  }

  /**
   * Checks that the key properties fit their columns; when one is too long, a message is added
   * to that property and an exception is thrown.
   */
  static void makeSureNoCriticalPropertiesAreTooBigForTheirColumns(ClipboardPage aInstancePage, EngineDatabase aDB)
  throws DatabaseException
  {
    // The table and its column metadata are resolved from the class name so each key property can
    // be checked against its column.
    String instanceClass = aInstancePage.getString("pxObjClass");
    PRDataProviderImpl bridge = DataProviderBridge.get();
    ClassMapImpl map = bridge.getClassMap();

    // Determine the fully qualified table name.
    EngineDatabaseTable table = map.getDataStoreTableName(instanceClass, aDB);
    DataStoreTableKey tableKey = new DataStoreTableKey(table);

    DataStoreTableInformation tableInfo = TableInformationMapImpl.getDBTableMap()
        .getDataStoreTableInfo(tableKey, aDB, null);

    String handle = aInstancePage.getString("pzInsKey");

    // key columns
    Column column = tableInfo.getColumn("pxObjClass");
    // The pxObjClass column must exist in the mapped table; its absence is a configuration error.
    if (column == null)
      throw ConfigurationException.createMissingColumnException(instanceClass, table.getFullyQualifiedTableName(), 
        table.getDBName(), "pxObjClass", "Cannot save instance " + handle);
    String val = instanceClass;
    // A column length of zero or less skips the check. For example, a 70-character class name
    // against a 64-character column adds a tab-separated message on pxObjClass and throws.
    if (column.getLength() > 0 && val.length() > column.getLength())
    {
      aInstancePage.getProperty("pxObjClass").addMessage(
          "Database-BadTableMapping-KeyPropertyTooBig" + "\t" + 
          column.getName() + "\t" + 
          table.getDBName() + "\t" + 
          table.getTableName() + "\t" + 
          column.getLength() + "\t" +
          val.length() + "\t" +
          val + "\t" +
          instanceClass + "\t" + 
          null
      );

      throw BadTableMappingException.createKeyPropertyTooBigException(
          table.getDBName(), 
          table.getTableName(),
          column.getName(), 
          column.getLength(), 
          val.length(), 
          val,
          instanceClass,                                                                   
          "Cannot save instance " + handle,
          null,
          null);
    } 

    ClassDefinition classDef = map.getDef(instanceClass);

    // pyClassName is checked only for classes using inheritance, and only when the page has that
    // property.
    if (classDef.usesInheritance())
    {
      //pyClassName 
      ClipboardProperty objectClassProperty = aInstancePage.getIfPresent("pyClassName");
      if (objectClassProperty != null)
      {
        column = tableInfo.getColumn("pyClassName");
        if (column == null)
          throw ConfigurationException.createMissingColumnException(instanceClass, table.getFullyQualifiedTableName(),
            table.getDBName(), "pyClassName", "Cannot save instance " + handle);
        val = objectClassProperty.getStringValue();
        if (column.getLength() > 0 && val.length() > column.getLength())
        {
          objectClassProperty.addMessage(
              "Database-BadTableMapping-KeyPropertyTooBig" + "\t" + 
              column.getName() + "\t" + 
              table.getDBName() + "\t" + 
              table.getTableName() + "\t" + 
              column.getLength() + "\t" +
              val.length() + "\t" +
              val + "\t" +
              instanceClass + "\t" + 
              null
          );

          throw BadTableMappingException.createKeyPropertyTooBigException(
              table.getDBName(), 
              table.getTableName(),
              column.getName(), 
              column.getLength(), 
              val.length(), 
              val,
              instanceClass,                                                                   
              "Cannot save instance " + handle,
              null,
              null);
        } 
      }
    }

    //pzInsKey
    column = tableInfo.getColumn("pzInsKey");
    // A missing pzInsKey column is an error only when the table supports pzInsKey.
    if (column == null && tableInfo.supportsPzInsKey())
      throw ConfigurationException.createMissingColumnException(instanceClass, table.getFullyQualifiedTableName(), 
        table.getDBName(), "pzInsKey", "Cannot save instance " + handle);
    val = handle;
    // Don't check against the size of the pzInsKey column if the DB does not support it
    if (tableInfo.supportsPzInsKey() && column.getLength() > 0 && val.length() > column.getLength())
    {
      aInstancePage.getProperty("pzInsKey").addMessage(
          "Database-BadTableMapping-KeyPropertyTooBig" + "\t" + 
          column.getName() + "\t" + 
          table.getDBName() + "\t" + 
          table.getTableName() + "\t" + 
          column.getLength() + "\t" +
          val.length() + "\t" +
          val + "\t" +
          instanceClass + "\t" + 
          null
      );

      throw BadTableMappingException.createKeyPropertyTooBigException(
          table.getDBName(), 
          table.getTableName(),
          column.getName(), 
          column.getLength(), 
          val.length(), 
          val,
          instanceClass,                                                                   
          "Cannot save instance " + handle,
          null,
          null);
    }

      
    //pxInsName
    column = tableInfo.getColumn("pxInsName");
    // Unlike pzInsKey, a missing pxInsName column is always a configuration error.
    if (column == null)
      throw ConfigurationException.createMissingColumnException(instanceClass, table.getFullyQualifiedTableName(), 
        table.getDBName(), "pxInsName", "Cannot save instance " + handle);
    val = aInstancePage.getString("pxInsName"); 
    // Same rule as the other keys: a positive column length that the page's pxInsName exceeds adds
    // a message to that property and throws.
    if (column.getLength() > 0 && val.length() > column.getLength())
    {
      aInstancePage.getProperty("pxInsName").addMessage(
          "Database-BadTableMapping-KeyPropertyTooBig" + "\t" + 
          column.getName() + "\t" + 
          table.getDBName() + "\t" + 
          table.getTableName() + "\t" + 
          column.getLength() + "\t" +
          val.length() + "\t" +
          val + "\t" +
          instanceClass + "\t" + 
          null
      );

      throw BadTableMappingException.createKeyPropertyTooBigException(
          table.getDBName(), 
          table.getTableName(),
          column.getName(), 
          column.getLength(), 
          val.length(), 
          val,
          instanceClass,                                                                   
          "Cannot save instance " + handle,
          null,
          null);
    }
  }

  private static void addErrorToDeferredList(ClipboardPage aInstancePage, ClassDefinition aClass, boolean aOnlyIfNew, Throwable aEx, EngineDatabase aDB)
  throws DatabaseException
  {
    // Failures are recorded only when locks are required for commit and the class resolved. The
    // entry holds a copy of the page, the only-if-new flag, the message and the exception itself.
    if (aDB.requireLocksForCommit() && aClass != null)
    {
      ClipboardPage copy = aInstancePage.copy(false, true);

      aDB.getDeferredOperationsForUpdate().add(((DatabaseImpl)aDB).getDeferredOperationsForUpdate().new UpdateInstance(copy, aOnlyIfNew, true, aEx.getMessage(), aEx));
    }
  }

  private static int executeUpdate(DatabasePreparedStatement aStmt, DatabaseImpl aDb) throws SQLException, DatabaseException
  {
    int resultCount = 0;

    // The savepoint is set through the SQL generator chosen from the database information for the
    // statement's connection.
    DatabaseConnectionImpl conn = (DatabaseConnectionImpl)aStmt.getConnection();
    String dbName = conn.getDBName();
    SQLGenerator sqlGenerator = SQLSelector.getSQLGenerator((DatabaseInformationImpl)aDb.getDBInfo(dbName));
    Savepoint savePoint = sqlGenerator.setSavepoint(conn);

    try
    {
      // Returns the driver's affected-row count, which updateInstance compares with one.
      resultCount = aStmt.executeUpdate();
    }
    catch (SQLException ex)
    {
      // In debug mode only, a DatabaseException is built solely to log the statement SQL and bound
      // values; it is never thrown.
      if (oLog.isDebugEnabled())
      {
        DatabaseException sqlEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 0,
            "Received an operational exception when trying to save a record", dbName,
            aStmt.getPreparedStatementSQL(),
            aStmt.getInserts());

        oLog.debug("Received operational exception when saving a record", sqlEx);
      }

      // Rolling back to the savepoint undoes just this statement, so earlier work on the same
      // connection survives; the original SQLException is rethrown.
      if (savePoint != null)
        conn.rollback(savePoint);

      throw ex;
    }
    finally
    {
      // The savepoint is released on both success and failure, and only when one was created.
      if ((savePoint != null) && (conn != null))
        sqlGenerator.releaseSavepoint(conn, savePoint);
    }

    return resultCount;
  }

  private static DatabasePreparedStatement getStatementWithPrepValues(String aQuery, String aStmtType, List aColumns,
      StringMap aInstancePage, byte[] aInstanceStreamForm, ClassDefinition aInstanceClass,
      ClassSQL aSQL, TableInformation aTableInfo, DataStoreConnection aConnection, DatabaseImpl aDB,
      boolean aTriggerOp) throws DatabaseException, SQLException, InvalidStreamError
  {
    DatabasePreparedStatement stmt = null;

    // The statement is prepared through the statement store of the connection store for this
    // database name, with the class, statement kind and table passed along.
    ManagedTransaction connectionStore = (ManagedTransaction) aDB.getConnectionStore();
    ConnectionStatementStore connectStmtStore = connectionStore.getConnectionStatementStore(aConnection.getDBName());
    stmt = connectStmtStore.prepareStatement(aQuery, aInstanceClass.getName(), aStmtType,
        aSQL.getTableName(), aConnection, aDB);

    PageDatabaseMapperImpl pageDBMapper = PageDatabaseMapperImpl.getInstance();

    // Tables with a stream column and internal mapping bind values together with the serialized
    // form; all others bind column by column, passing true unless this is a trigger operation.
    if (aTableInfo.hasStream() && !aSQL.isExternal())    	
      pageDBMapper.fillInStatementFromPageWithStream((ClipboardPage) aInstancePage, aInstanceStreamForm,
          aInstanceClass, aColumns, aTableInfo, stmt, aDB.getThread());
    else
      pageDBMapper.fillInSaveStatementWithoutStream(aInstancePage, aColumns, stmt, !aTriggerOp,
          ((TableInformationImpl) aTableInfo).getKey(), aSQL, aDB.getThread());

    return stmt;
  }

  /**
   *  Use an Rule-Connect-SQL rule to save the RDB.
   */
  static void saveRDB(DatabaseImpl aDatabase, String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity)
      throws DatabaseException
  { 
    // A reporter entry names the class, request type and access method; it is popped in the
    // finally whatever happens.
    Reporter reporter = aDatabase.getReporterStack().push(
      StringUtils.concat(0, "save RDB: ", aObjectClass, " ", aRequestType, " ", aAccessMethod));

    // Starts false on every call, so the existence check below runs once per call.
    boolean ruleConnectSQLExists = false;
    try
    {
      ClipboardPage rdbRulePage = null;
      try 
      {
        StringMap rdbKeys = new HashStringMap();
        if(!ruleConnectSQLExists) 
        {
            ruleConnectSQLExists = DataProviderBridge.get().getClassMap().getDefOrNull("Rule-Connect-SQL") != null;
        }

        // First looks for a Rule-Connect-SQL rule keyed by class name, access method and request
        // type, without locking.
        if (ruleConnectSQLExists)
        {
          rdbKeys.putString("pxObjClass", "Rule-Connect-SQL");
	      rdbKeys.putString("pyClassName", aObjectClass);
	      rdbKeys.putString("pyRWAccess", aAccessMethod);
	      rdbKeys.putString("pyRequestType", aRequestType);
	      rdbRulePage = aDatabase.open(rdbKeys, false /*no lock*/);
        }
        // If that class is undefined or no rule matched, the same key map is reused with
        // pxObjClass overwritten to look up a Rule-RDB-SQL rule.
        if(rdbRulePage == null) 
        {
          debugLog(RULE_CONNECT_SQLRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod + NOTFOUND_LOOKUP_IN_RULE_RDBSQL);

	      rdbKeys.putString("pxObjClass", RULE_RDBSQL);
	      rdbKeys.putString("pyClassName", aObjectClass);
	      rdbKeys.putString("pyRWAccess", aAccessMethod);
	      rdbKeys.putString("pyRequestType", aRequestType);
	      rdbRulePage = aDatabase.open(rdbKeys, false /*no lock*/);

	      // If the rule is still not found, then just throw the exception.
          if(rdbRulePage == null)
          {
            oLog.error(RULE_RDB_SQLRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod + NOTFOUND);
            // Neither rule exists, so the save cannot proceed; the error log precedes the
            // exception.
            throw new BadInputException(CANNOT_FIND_RDBRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod);
          }
        }
	  
      }
      catch (BadClassDefinitionException ex)
      {
    	// Both handlers only log with context and rethrow the same exception.
    	oLog.error(RDBOPEN_ON_BADCLASS + aObjectClass, ex);
    	throw ex;  
      }
      catch (DatabaseException ex)
      {
    	oLog.error(PROBLEM_TOOPEN_RDBRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod + ": " + ex.getMessage(), ex);
    	throw ex;
      }

	      // The found rule supplies the handler flow and the pySaveSQL statement text.
	      String handlerFlow = rdbRulePage.getString(PYHANDLER_FLOW);
          String sql = rdbRulePage.getString("pySaveSQL");

          // A list page names pySaveSQL as its SQL source and records the target class before
          // executeRDB runs the statement.
          ClipboardPage listPage = ClipboardPageFactoryImpl.acquire();
          listPage.putString("pySQLSourcePropertyName", "pySaveSQL");
          listPage.putString("pxObjClass", "Code-Pega-List");
          listPage.putString("pyObjClass", aObjectClass);

          DBQueryExecutor.executeRDB(aDatabase, sql, listPage, handlerFlow, false, false, null);
    }
    finally
    {
      aDatabase.getReporterStack().pop(reporter);
    }
  }

  static void save(DatabaseImpl aDbimpl, ClipboardPage aInstancePage, PegaSaveOption ... aSaveOptions)
  throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException,
  DatabaseException
  {
    // Parsing throws IllegalArgumentException when an option and its opposite, or one option
    // twice, are given.
    SaveOptionsParser parsedOptions = new SaveOptionsParser(aInstancePage, aDbimpl, aSaveOptions);

    // Saving in shared needs oNotCheckSecurity explicitly, because checkSecurity defaults to true,
    // and a multi-tenant node.
    if (parsedOptions.saveInShared)
    {
      if (parsedOptions.checkSecurity)
        throw new IllegalArgumentException("Unable to have oSaveInShared and oNotCheckSecurity.  To use oSaveInShared, oNotCheckSecurity must be used");

      boolean isMultiTenantEnvironment = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment();

      if (!isMultiTenantEnvironment)
        throw new IllegalStateException("Unable to oSaveInShared since this is not a multi tenant "+
                                        "system");

      saveInShared(aDbimpl, aInstancePage, parsedOptions.onlyIfNew, parsedOptions.withErrors);
    }
    else
      save(aDbimpl, aInstancePage, parsedOptions.onlyIfNew, parsedOptions.checkSecurity, parsedOptions.withErrors,
           parsedOptions.ignoreSystemUpdatesCache, parsedOptions.setPxSaveDateTime, false, parsedOptions.skipHistorySaving);
  }

  static void saveInShared(DatabaseImpl aDbimpl, ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aoWithErrors)
  throws DatabaseException
  {
    // Requires a thread, since the requestor comes from it.
    IPRRequestor requestor = aDbimpl.getThread().getRequestor();
    String currentTenant = requestor.getTenantName();

    // Clearing the tenant name makes this save run with no tenant; the caller's tenant is restored
    // in the finally.
    requestor.setTenantName(null);

    try
    {
      // Shared saves never check security, always set pxSaveDateTime, keep the system-updates
      // cache, skip incremental indexing and pass TRUE so history is skipped.
      save(aDbimpl, aInstancePage, aOnlyIfNew, false, aoWithErrors, false, true, false, Boolean.TRUE);
    }
    finally
    {
      requestor.setTenantName(currentTenant);
    }
  }

  /**
   *  Saves a page to the database without waiting until commit.
   */
  static void save(DatabaseImpl aDbimpl, ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity,
		  boolean aWithErrors, boolean aIgnoreSystemUpdatesCache, boolean aSetPxSaveDateTime,
		  boolean aPerformIncrementalIndexing, Boolean skipHistorySaving)
  throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException,
  DatabaseException 
  {
    // The reporter entry names the saved class; it is popped even when the save throws.
    Reporter reporter = aDbimpl.getReporterStack().push(StringUtils.concat(0, "save instance of class ", aInstancePage.getString("pxObjClass")));
    try
    {
      save(aInstancePage, aOnlyIfNew, aCheckSecurity, aWithErrors, aIgnoreSystemUpdatesCache, aSetPxSaveDateTime, aPerformIncrementalIndexing, skipHistorySaving, aDbimpl);
    }
    finally
    {
      aDbimpl.getReporterStack().pop(reporter);
    }
  }

  private static void debugLog(String msg)
  {
    // Checks the level first so no debug call is made when debug logging is off.
    if (oLog.isDebugEnabled()) 
      oLog.debug(msg);
  }

  // ===========================================================================
  // Save Option Parsing
  // ===========================================================================

  static class SaveOptionsParser
  {
    /**
     * Resolved flags, fixed by the constructor and read directly by the option-based save.
     */
    final boolean onlyIfNew;
    final boolean checkSecurity;
    final boolean withErrors;
    final boolean saveInShared;
    final boolean setPxSaveDateTime;
    final boolean ignoreSystemUpdatesCache;
    // tri-state for historize the instance on save
    final Boolean skipHistorySaving;
      
    // Each option and its opposite may be given at most once
    SaveOptionsParser(ClipboardPage aInstancePage, DatabaseImpl aDatabaseImpl, PegaSaveOption ... options)
    throws DatabaseException
    {      
      // Each flag starts empty, meaning not given, so a second option of the same pair can be
      // detected.
      Optional<Boolean> onlyIfNewOptional = Optional.empty();
      Optional<Boolean> checkSecurityOptional = Optional.empty();
      Optional<Boolean> withErrorsOptional = Optional.empty();
      Optional<Boolean> saveInSharedOptional = Optional.empty();
      Optional<Boolean> setPxSaveDateTimeOptional = Optional.empty();
      Optional<Boolean> ignoreSystemUpdateCacheOptional = Optional.empty();
      Optional<Boolean> skipHistorySavingOptional = Optional.empty();
      
      // Options outside these pairs match no branch and are ignored.
      for(PegaSaveOption option: options )
      {
        // For example, oOnlyIfNew then oNotOnlyIfNew: the second call finds a value already
        // present and throws naming both options.
        if(option.equals(PegaSaveOption.oOnlyIfNew))
          onlyIfNewOptional = exceptionIfPresentOrElse(onlyIfNewOptional, PegaSaveOption.oOnlyIfNew, PegaSaveOption.oNotOnlyIfNew, Optional.of(true));
        else if(option.equals(PegaSaveOption.oNotOnlyIfNew))
          onlyIfNewOptional = exceptionIfPresentOrElse(onlyIfNewOptional, PegaSaveOption.oOnlyIfNew, PegaSaveOption.oNotOnlyIfNew, Optional.of(false));
        else if(option.equals(PegaSaveOption.oCheckSecurity))
          checkSecurityOptional = exceptionIfPresentOrElse(checkSecurityOptional, PegaSaveOption.oCheckSecurity, PegaSaveOption.oNotCheckSecurity, Optional.of(true));
        else if(option.equals(PegaSaveOption.oNotCheckSecurity))
          checkSecurityOptional = exceptionIfPresentOrElse(checkSecurityOptional, PegaSaveOption.oCheckSecurity, PegaSaveOption.oNotCheckSecurity, Optional.of(false));
        else if(option.equals(PegaSaveOption.oWithErrors))
          withErrorsOptional = exceptionIfPresentOrElse(withErrorsOptional, PegaSaveOption.oWithErrors, PegaSaveOption.oNotWithErrors, Optional.of(true));
        else if(option.equals(PegaSaveOption.oNotWithErrors))
          withErrorsOptional = exceptionIfPresentOrElse(withErrorsOptional, PegaSaveOption.oWithErrors, PegaSaveOption.oNotWithErrors, Optional.of(false));
        else if(option.equals(PegaSaveOption.oSaveInShared))
          saveInSharedOptional = exceptionIfPresentOrElse(saveInSharedOptional, PegaSaveOption.oSaveInShared, PegaSaveOption.oNotSaveInShared, Optional.of(true));
        else if(option.equals(PegaSaveOption.oNotSaveInShared))
          saveInSharedOptional = exceptionIfPresentOrElse(saveInSharedOptional, PegaSaveOption.oSaveInShared, PegaSaveOption.oNotSaveInShared, Optional.of(false));
        else if(option.equals(PegaSaveOption.oSetPxSaveDateTime))
          setPxSaveDateTimeOptional = exceptionIfPresentOrElse(setPxSaveDateTimeOptional, PegaSaveOption.oSetPxSaveDateTime, PegaSaveOption.oNotSetPxSaveDateTime, Optional.of(true));
        else if(option.equals(PegaSaveOption.oNotSetPxSaveDateTime))
          setPxSaveDateTimeOptional = exceptionIfPresentOrElse(setPxSaveDateTimeOptional, PegaSaveOption.oSetPxSaveDateTime, PegaSaveOption.oNotSetPxSaveDateTime, Optional.of(false));
        else if(option.equals(PegaSaveOption.oUpdateSystemUpdatesCache))
          ignoreSystemUpdateCacheOptional = exceptionIfPresentOrElse(ignoreSystemUpdateCacheOptional, PegaSaveOption.oUpdateSystemUpdatesCache, PegaSaveOption.oIgnoreSystemUpdatesCache, Optional.of(false));
        else if(option.equals(PegaSaveOption.oIgnoreSystemUpdatesCache))
          ignoreSystemUpdateCacheOptional = exceptionIfPresentOrElse(ignoreSystemUpdateCacheOptional, PegaSaveOption.oUpdateSystemUpdatesCache, PegaSaveOption.oIgnoreSystemUpdatesCache, Optional.of(true));
        else if (option.equals(PegaSaveOption.oSkipHistorySaving))
          skipHistorySavingOptional = exceptionIfPresentOrElse(skipHistorySavingOptional, PegaSaveOption.oSkipHistorySaving, PegaSaveOption.oNotSkipHistorySaving, Optional.of(true));
        else if (option.equals(PegaSaveOption.oNotSkipHistorySaving))
          skipHistorySavingOptional = exceptionIfPresentOrElse(skipHistorySavingOptional, PegaSaveOption.oSkipHistorySaving, PegaSaveOption.oNotSkipHistorySaving, Optional.of(false));
      }
      
      // Defaults when an option is absent: only-if-new false, check security true, with-errors
      // false, save-in-shared false, ignore-cache false.
      onlyIfNew = onlyIfNewOptional.orElse(false);
      checkSecurity = checkSecurityOptional.orElse(true);
      withErrors = withErrorsOptional.orElse(false);
      saveInShared = saveInSharedOptional.orElse(false);
      // Without an explicit option, pxSaveDateTime is set only for classes whose table is
      // internal; for example, an external class gets false.
      setPxSaveDateTime = setPxSaveDateTimeOptional.isPresent()?
                            setPxSaveDateTimeOptional.get():
                            isInternalTable(aInstancePage.getClassName(), aDatabaseImpl.getThread());
      ignoreSystemUpdatesCache = ignoreSystemUpdateCacheOptional.orElse(false);
      // Stays null when neither history option is given, which makes the save consult history
      // rules without forcing them.
      skipHistorySaving = skipHistorySavingOptional.orElse(null);
    }
    
    
    /**
     * Returns orElse the first time a pair is seen; any second occurrence throws with the pair's
     * names.
     */
    private static Optional<Boolean> exceptionIfPresentOrElse(Optional<Boolean> ifPresent, PegaSaveOption exceptionArg1, PegaSaveOption exceptionArg2, Optional<Boolean> orElse)
    {
      if(ifPresent.isPresent())
        throw new IllegalArgumentException(String.format(SAVE_OPTION_MSG, exceptionArg1, exceptionArg2));
      return orElse;
    }
    
    boolean isInternalTable(String className, IPRThread thread) throws DatabaseException
    {
      // A class is internal when its ClassSQL is not external; the lookup may throw
      // DatabaseException.
      return !DataProviderBridge.get().getClassMap().getSQL(className, thread).isExternal();
    }
  }  
}
