/*
 * Saves clipboard pages as database rows, either at once or by queuing insert and update
 * operations to run at commit. save and saveDeferred run the same opening steps in order: resolve
 * and check the page's class, reject read-only and shortcut pages, optionally validate, stamp key
 * properties such as pzInsKey and pxInsName, and optionally check authorization. Indexing and
 * triggers come next. saveDeferred queues a copy of the page on the database's deferred list and,
 * on failure, may queue an error-carrying update. save installs a temporary DeferredOperations,
 * processes it at once and then restores the caller's list. saveInstance is the low-level SQL
 * step; it picks one of five write strategies from three flags: whether the table marks rows as
 * deleted, whether the page came from the database, and whether only a new row is allowed.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;

/**
 * All members are static, and each call gets its thread, connection and deferred-operation list
 * through the DatabaseImpl argument rather than through shared object state.
 */
final class Saver
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  /**
   * Registers the revision string with ModuleVersion once, at class load, and keeps whatever value
   * the registration returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: Saver.java,v 1.44 2006/06/14 17:09:15 devuser Exp $");

  /**
   * One logger shared by every method; debug output traces the SQL that is run, and warnings cover
   * setting and statement-close problems.
   */
  private static final LogHelper oLog = new LogHelper(Saver.class);

  static {
    // Runs once when the class loads; the setting is read only so its presence can be reported,
    // and its value never changes how any save behaves.
    String modelName = Settings.getSetting("database/savemodel");
    if (modelName != null)
      oLog.warn("The database/saveModel preference is obsolete--it will be ignored");
  }

  
    //----------------------------------------------------------------------------------------
    static void saveDeferred(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, 
                             boolean aWithErrors, DatabaseImpl aDB) throws DatabaseException {
    // Starts as null so the catch handlers below can tell how far the save got;
    // addErrorToDeferredList queues nothing while the class is still unresolved.
    ClassDefinitionImpl instanceClass = null;
    try {
      // The class check runs first because checkInstanceForSave needs the class name for its
      // read-only error.
      instanceClass = checkClassForSave(aInstancePage);
      checkInstanceForSave(aInstancePage, instanceClass);

      // The ClassSQL is looked up by class name and thread; its isExternal flag decides below
      // whether internal stamping, the column-size check and indexing happen at all.
      ClassSQL sql = ClassMap.getClassMap().getSQL(instanceClass.getName(), aDB.getThread());

      // With aWithErrors set, validation is skipped, so a page that already carries messages can
      // still be queued.
      if (!aWithErrors)
        validate(aInstancePage, aDB);   // throws BadInputException

      // The third argument is true only for internal (non-external) storage; it gates the create
      // date, instance name, host id and reindex stamping.
      setPropertiesOnSave(instanceClass, aInstancePage, !sql.isExternal(), aDB);

      if (aCheckSecurity)
        checkSecurity(aInstancePage, instanceClass, aDB);

      // This runs after setPropertiesOnSave so the new pzInsKey and pxInsName values are measured,
      // and before anything is queued, so an oversized key fails now rather than at commit.
      if (!sql.isExternal())
        makeSureNoCriticalPropertiesAreTooBigForTheirColumns(aInstancePage, aDB);

      // Timing is recorded only when the database has a thread: one "other I/O" count is added and
      // a recursive timer starts, which the finally block at the end of the inner try stops on
      // every exit.
      PALDuration timer = null;
      if (aDB.getThread() != null) {
        PALImpl pal = (PALImpl)aDB.getThread().getPAL();
        ((PALCount)pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
        timer = (PALDuration)pal.getStatVal(PALStatistic.oOtherIOElapsed);
        timer.startRecursiveTiming();
      }

      try {
        // Verifies that the lock is still held before any index or trigger work is queued for this
        // page.
        checkRequiredLock(aInstancePage, instanceClass, aDB);

        if (! sql.isExternal())
          doIndexing(aInstancePage, sql, aDB);

        // Triggers run only when a thread exists; save() calls performTriggers without this guard.
        if (aDB.getThread() != null)
          performTriggers(aInstancePage, aDB);

        ClipboardPage pageCopy;
        // The copy is taken after indexing and triggers, so the queued operation holds their
        // changes and works on its own page object rather than on the caller's page.
        try {
          // copy the page, keeping its dictionary lookup flag
          pageCopy = aInstancePage.copy(false, true);
          ((ClipboardPageAPI)pageCopy).setUseDictionaryLookup(
            ((ClipboardPageAPI)aInstancePage).useDictionaryLookup()
          );
        }
        catch(PRRuntimeException e) {
          // The message fields are tab-separated; the exception is rethrown so the outer handlers
          // still record it.
          aInstancePage.addMessage("Database-General\t"+
                                   "internal error while copying page: " + e.getMessage() +
                                   "\t\t\t");
          throw e;
        }
        DeferredOperations.Operation saveOp;
        // A page never opened from the database has no open time and is queued as an insert;
        // otherwise it is an update. setPropertiesOnSave clears the open time when the key
        // changes, so a page loaded as key A and now keyed B is queued as an insert.
        if (((ClipboardPageAPI)pageCopy).getDBOpenTime() == null)
          saveOp = aDB.getDeferredOperationsForUpdate().new InsertInstance(pageCopy, aOnlyIfNew, true);
        else
          saveOp = aDB.getDeferredOperationsForUpdate().new UpdateInstance(pageCopy, aOnlyIfNew, true);

        // The operation waits on the same deferred list as the index entries added by doIndexing,
        // and they run together at commit.
        aDB.getDeferredOperationsForUpdate().add(saveOp);
      }
      finally {
        if (timer != null)
          timer.stopTiming();
      }
    }
    catch(DatabaseException ex) {
      // The three handlers between them cover every exception the try block can raise; each
      // records the failure on the deferred list and then rethrows it unchanged.
      addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, ex, aDB);
      throw ex;
    }
    catch(Error ex) {
        addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, ex, aDB);
        throw ex;
    }
    catch(RuntimeException ex) {
        addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, ex, aDB);
        throw ex;
    }
  }

  //----------------------------------------------------------------------------------------
  private static void checkInstanceForSave(ClipboardPage aInstancePage, ClassDefinitionImpl aClass)
      throws BadInputException 
  {
    // Read-only pages are rejected before anything else is done with them.
    if (aInstancePage.isReadOnly()) {
      throw new BadInputException(null, "Database-BadInput-ReadOnly", 
                                     new String[] {aClass.getName()},
                                     30, null, null);
    }
    
    if (((ClipboardPageAPI)aInstancePage).isShortcut()) {
      // Null name or key are replaced with empty strings so the tab-separated message keeps the
      // same number of fields.
      String pageName = aInstancePage.getName();
      if (pageName == null)
          pageName = "";
      String handle = aInstancePage.getString("pzInsKey");
      if (handle == null)
          handle = "";
      aInstancePage.addMessage(
          StringUtils.concat(0, "Database-BadInput-Shortcut\t", pageName, "\t", handle));
      // Shortcut pages are never written; the message goes on the page before the exception is
      // thrown.
      throw BadInputException.createShortcutException(aInstancePage, "Cannot save a page marked as a shortcut");
    }
  }
  
  //----------------------------------------------------------------------------------------
  private static ClassDefinitionImpl checkClassForSave(ClipboardPage aInstancePage) 
      throws BadInputException, BadClassDefinitionException 
  {
    // An empty pxObjClass is taken to mean that the page has no class at all.
    String className = aInstancePage.getString("pxObjClass");
    if (className.equals("")) {
      aInstancePage.addMessage("Database-BadInput\tpage does not have a pxObjClass property");
      throw new BadInputException(null, 
          "Database-BadInput", 
          new String[] {"Page has no pxObjClass property"}, 
          30,
          null, 
          null);
    }
    
    // A null result means the class is not defined, so there is no storage mapping to write
    // through.
    ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(className);
    if (instanceClass == null) {
      aInstancePage.addMessage("Database-BadClassDef\t" + className);
      throw new BadClassDefinitionException(className, 
                                "trying to write a page with an undefined class: " + className);
    }
    
    // Even a defined class may forbid instances; this is checked before any property on the page
    // is changed.
    if (!instanceClass.canWriteInstances()) {
      aInstancePage.addMessage("Database-BadInput-ClassCannotHaveInstances\t" + className);
      throw BadInputException.createClassCannotHaveInstancesException(className, "Cannot save instances of class " + className);
    }
    return instanceClass;
  }
  
  /**
   * Only deferred saves use this check. It applies only when the database requires locks for
   * commit and the class allows locking.
   */
  private static void checkRequiredLock(ClipboardPage aInstancePage, ClassDefinitionImpl aInstanceClass, DatabaseImpl aDB ) throws DatabaseException, LockGoneException {
    if (aDB.requireLocksForCommit() && aInstanceClass.allowsLocking()) {
      // A page with no open time was never read from the database, so there is no earlier lock to
      // confirm.
      if (((ClipboardPageAPI)aInstancePage).getDBOpenTime() != null) {
        // locks are required and the page was opened from the database--make sure we still hold its lock
        String lockKey = aDB.getLockManager().getLockHandle(aInstancePage);
        if (oLog.isDebugEnabled())
          oLog.debug("Verifying that we still hold lock \"" + lockKey + " for deferred save of instance " + aInstancePage.getString("pzInsKey"));
        LockManagerImpl.LockInformation lockInfo = 
            ((LockManagerImpl)aDB.getLockManager()).holdsLock(lockKey, null);
        if (lockInfo == null) {
          String msg = StringUtils.concat(0, "The lock \"", lockKey, "\", required for this deferred save, is not held");
          // Thrown inside saveDeferred's timed block, so the timer still stops and the failure is
          // then recorded by addErrorToDeferredList.
          throw new LockGoneException(lockKey, null, 30, msg, null, null);
        }
      }
    }
  }
  
  //----------------------------------------------------------------------------------------
  static void save(
      ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, DatabaseImpl aDB)
          throws DatabaseException
  {
    // The checks match saveDeferred, but this path has no column-size check, no lock check and no
    // error queuing.
    ClassDefinitionImpl instanceClass = checkClassForSave(aInstancePage);
    checkInstanceForSave(aInstancePage, instanceClass);

    ClassSQL sql = ClassMap.getClassMap().getSQL(instanceClass.getName(), aDB.getThread());

    if (!aWithErrors)
      validate(aInstancePage, aDB);   // throws BadInputException

    setPropertiesOnSave(instanceClass, aInstancePage, !sql.isExternal(), aDB);

    if (aCheckSecurity)
      checkSecurity(aInstancePage, instanceClass, aDB);

    PALDuration timer = null;
    if (aDB.getThread() == null) {
      timer = null;
    }
    else {
      PALImpl pal = (PALImpl)aDB.getThread().getPAL();
      ((PALCount)pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
      timer = (PALDuration)pal.getStatVal(PALStatistic.oOtherIOElapsed);
      timer.startRecursiveTiming();
    }
    
    try {
      // The caller's pending deferred work is set aside so that only this save's index entries,
      // trigger work and write are processed below.
      DeferredOperations oldDeferredOps = aDB.getDeferredOperationsForUpdate();
      aDB.setDeferredOperations(new DeferredOperations(aDB));
      try {
        if (! sql.isExternal())
          doIndexing(aInstancePage, sql, aDB);
  
        // Unlike saveDeferred, triggers run here whether or not the database has a thread.
        performTriggers(aInstancePage, aDB);
        
        DeferredOperations.Operation op;
        // The caller's page is queued directly, with no copy, because the list is processed
        // straight away.
        if (((ClipboardPageAPI)aInstancePage).getDBOpenTime() == null)
          op = aDB.getDeferredOperationsForUpdate().new InsertInstance(aInstancePage, aOnlyIfNew, true);
        else
          op = aDB.getDeferredOperationsForUpdate().new UpdateInstance(aInstancePage, aOnlyIfNew, true);
        
        aDB.getDeferredOperationsForUpdate().add(op);
        
        // Runs the temporary list at once, with a new empty set and false as its other arguments.
        aDB.processUpdates(aDB.getDeferredOperationsForUpdate(), new HashSet(), false);
        
      }
      finally {
        // Restores the caller's list even when processing fails; anything left on the temporary
        // list is dropped along with it.
        aDB.setDeferredOperations(oldDeferredOps);
      }
    }
    finally {
      if (timer != null)
        timer.stopTiming();
    }
  }

  //----------------------------------------------------------------------------------------
  static void performTriggers(ClipboardPage aInstancePage, DatabaseImpl aDB) {
    // Both save paths call this after indexing; it passes the fixed code "s" to the database's
    // trigger handling.
    aDB.performTriggers("s", aInstancePage);
  }


  
  //----------------------------------------------------------------------------------------
  static void checkSecurity(ClipboardPage aInstancePage, ClassDefinitionImpl instanceClass, DatabaseImpl aDB) 
      throws DatabaseException 
  {
    // Dereferences the thread without a null check, so a caller asking for security must supply a
    // database that has a thread.
    PRRequestorImpl req = (PRRequestorImpl)aDB.getThread().getRequestor();
    // The modify check is made against the class name, with the argument 1 and the page itself as
    // its frame.
    if (! req.getAuthorization().haveAccessWithFrame(
                aDB.getThread(), instanceClass.getName(), 1, aInstancePage)) {
        
      String handle = aDB.getHandle(aInstancePage);
      aInstancePage.addMessage(StringUtils.concat(0, "Database-Authorization-NoModifyAccess", "\t", handle));
      // The refusal is both logged and added to the page before the exception is thrown.
      oLog.error("You are not authorized to save instance " + handle + ", of class " + instanceClass.getName());
      throw AuthorizationException.createCannotModifyException(handle);
    }

    // Classes that use rule resolution need a second check: the page's ruleset name and version
    // must be open to update by this requestor.
    if (instanceClass.usesRuleResolution()) {
      String rsName = aInstancePage.getString("pyRuleSet");
      String rsVersion = aInstancePage.getString("pyRuleSetVersion");
      if (! req.getAuthorization().canUpdateRuleSet(rsName, rsVersion)) {
        String handle = aDB.getHandle(aInstancePage);
        aInstancePage.addMessage(StringUtils.concat(0, "Database-Authorization-SaveToSecureRuleSetVersion",
            "\t", handle, "\t", rsName, "\t", rsVersion));
        throw AuthorizationException.createCannotSaveToLockedRuleSetException(handle, rsName, rsVersion);
      }
    }
  }

  //----------------------------------------------------------------------------------------
  /**
   * 
   * @param aInstancePage page that's to be saved
   * @param aInstanceStreamForm byte[] containing compressed stream property; may be null 
   * @param aInstanceClass class definition for page
   * @param aOnlyIfNew if true, only insert the instance; fail if a record with the same key already exists
   * @param aInstanceFromDB true if the instance was loaded from the database; an update is tried first
   * @param aSQL SQL information for the instance's class
   * @param aTableInfo information about the table to be saved to
   * @param aConnection established database connection
   * @param aDB our DatabaseImpl instance
   * @throws DatabaseException
   * @throws InvalidStreamError if there's a problem with the stream portion of the page being saved
   */
  static void saveInstance(ClipboardPage aInstancePage, byte[] aInstanceStreamForm, ClassDefinitionImpl aInstanceClass,
                            boolean aOnlyIfNew, boolean aInstanceFromDB, ClassSQL aSQL, TableInformation aTableInfo, 
                            DatabaseConnection aConnection, DatabaseImpl aDB)
      throws DatabaseException, InvalidStreamError
  {
    // The delete-marking route is taken only when all three conditions hold: internal storage, a
    // class that marks instances as deleted, and a table that has the deleted column. For example,
    // an internal class that marks deletes, saved with aOnlyIfNew false, goes to
    // saveInstanceWithDeletedColumnNotOnlyIfNew whether or not it came from the database. In
    // either branch, aOnlyIfNew true picks the same method for new and loaded pages.
    if (aSQL.isExternal() || !aInstanceClass.markInstancesAsDeleted() || !aTableInfo.hasDeletedColumn()) {
      if (!aInstanceFromDB)
        if (aOnlyIfNew)
          saveInstanceWithNoDeletedColumnOnlyIfNew(aInstancePage, aInstanceStreamForm, aInstanceClass,
                                                aSQL, aTableInfo, aConnection, aDB);
        else
          saveNewInstanceWithNoDeletedColumnNotOnlyIfNew(aInstancePage, aInstanceStreamForm, aInstanceClass,
                                                      aSQL, aTableInfo, aConnection, aDB);
      else
        if (aOnlyIfNew)
          saveInstanceWithNoDeletedColumnOnlyIfNew(aInstancePage, aInstanceStreamForm, aInstanceClass,
                                                   aSQL, aTableInfo, aConnection, aDB);
        else
          saveExistingInstanceWithNoDeletedColumnNotOnlyIfNew(aInstancePage, aInstanceStreamForm, 
                                                       aInstanceClass, aSQL, aTableInfo, aConnection, aDB);
    }
    else
      if (!aInstanceFromDB)
        if (aOnlyIfNew)
          saveInstanceWithDeletedColumnOnlyIfNew(aInstancePage, aInstanceStreamForm, aInstanceClass,
                                                 aSQL, aTableInfo, aConnection, aDB);
        else
          saveInstanceWithDeletedColumnNotOnlyIfNew(aInstancePage, aInstanceStreamForm, aInstanceClass,
                                                  aSQL, aTableInfo, aConnection, aDB);
      else
        if (aOnlyIfNew)
          saveInstanceWithDeletedColumnOnlyIfNew(aInstancePage, aInstanceStreamForm, aInstanceClass,
                                                 aSQL, aTableInfo, aConnection, aDB);
        else
          saveInstanceWithDeletedColumnNotOnlyIfNew(aInstancePage, aInstanceStreamForm, aInstanceClass,
                                                  aSQL, aTableInfo, aConnection, aDB);
  }


  //----------------------------------------------------------------------------------------
  private static void saveInstanceWithDeletedColumnNotOnlyIfNew(
      ClipboardPage aInstancePage, byte[] aInstanceStreamForm,
      ClassDefinitionImpl aInstanceClass, ClassSQL aClassStorage, 
      TableInformation aTableInfo,
      DatabaseConnection aConnection,
      DatabaseImpl aDB)
      throws DatabaseException, InvalidStreamError
  {
    // Kept as null until the insert is prepared, so the catch can leave the SQL and inserts empty
    // when the delete or prepare failed.
    DatabasePreparedStatement stmt = null;
    try {
      // Delete the old version.
      deleteOldVersion(aInstancePage, aTableInfo, aConnection);

      // Write the new version.
      String saveInsertStmt = aClassStorage.getInsertStatement();
      stmt  = aConnection.prepareStatement(saveInsertStmt, "insert", aClassStorage.getTableName());
      try
      {
          // Tables with a stream column get the compressed stream bytes as well; otherwise only
          // the column values are bound, and true marks this as an insert.
          if (aTableInfo.hasStream()) {
              PageDatabaseMapper.fillInStatementFromPageWithStream(
                  aInstancePage, aInstanceStreamForm, aInstanceClass,
                  aClassStorage.getInsertColumnList(), aTableInfo, stmt, aDB.getThread());
          }
          else {
              PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(
                  aInstancePage, aClassStorage.getInsertColumnList(), stmt, true, aTableInfo.getName(), aDB.getThread());
          }
          if (oLog.isDebugEnabled())
            oLog.debug("Running following SQL to save an instance: " + saveInsertStmt);
          stmt.executeUpdate();
      }
      finally
      {
          // A failure while closing goes to the outer catch and is reported as a save failure.
          stmt.close();
      }
    }
    catch(SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
          30,
          "Problem saving instance of class " + aInstanceClass.getName(),
          aConnection.getDBName(),
          stmt == null ? null : stmt.getPreparedStatementSQL(),
          stmt == null ? null : stmt.getInserts());
    }
  }


  //----------------------------------------------------------------------------------------
  private static void saveInstanceWithDeletedColumnOnlyIfNew(
          ClipboardPage aInstancePage, byte[] aInstanceStreamForm, ClassDefinitionImpl aInstanceClass, ClassSQL aClassStorage,
          TableInformation aTableInfo, DatabaseConnection aConnection, DatabaseImpl aDB)
      throws DatabaseException, InvalidStreamError
  {
    DatabasePreparedStatement stmt = null;
    try
    {
      //delete old version if it's set to DELETED
      deleteOldVersionIfMarkedAsDeleted(aInstancePage, aTableInfo, aConnection);
      
      // Insert the new instance.
      String saveInsertStmt = aClassStorage.getInsertStatement();
      stmt  = aConnection.prepareStatement(saveInsertStmt, "insert", aClassStorage.getTableName());
      try
      {
          if (aTableInfo.hasStream()) {
            PageDatabaseMapper.fillInStatementFromPageWithStream(
                    aInstancePage, aInstanceStreamForm, aInstanceClass,
                    aClassStorage.getInsertColumnList(), aTableInfo, stmt, aDB.getThread());
          }
          else {
            PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(
                    aInstancePage, aClassStorage.getInsertColumnList(), stmt, true, aTableInfo.getName(), aDB.getThread());
          }
          if (oLog.isDebugEnabled())
            oLog.debug("Running following SQL to save an instance: " + saveInsertStmt);
          stmt.executeUpdate();
      }
      finally
      {
        // Here, close failures are only logged, so a statement that fails to close does not turn a
        // completed insert into an error.
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch(SQLException ex)
            {
                oLog.warn("Problem closing a statement after saving an instance: " + ex.getMessage(), ex);
            }
        }
      }
    }
    catch(SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
          30,
          "Problem saving instance of class " + aInstanceClass.getName(),
          aConnection.getDBName(),
          stmt == null ? null : stmt.getPreparedStatementSQL(),
          stmt == null ? null : stmt.getInserts());
    }
  }


  //----------------------------------------------------------------------------------------
  private static void saveNewInstanceWithNoDeletedColumnNotOnlyIfNew(
      ClipboardPage aInstancePage, byte[] aInstanceStreamForm,
      ClassDefinitionImpl aInstanceClass,
      ClassSQL aSQL,
      TableInformation aTableInfo,
      DatabaseConnection aConnection,
      DatabaseImpl aDB)
      throws DatabaseException, InvalidStreamError
  {
      // Tries an insert and falls back to an update; stmt always points at the statement currently
      // in use, so the catch reports the right SQL.
      DatabasePreparedStatement stmt = null;
      try {
          DatabasePreparedStatement saveStmt = aConnection.prepareStatement(aSQL.getInsertStatement(), "insert", aSQL.getTableName());
          stmt = saveStmt;
          // Holds the insert failure so it can be rethrown if the update fallback does not take
          // its place.
          SQLException error = null;

          try {
              // External tables are filled through the DatabaseImpl; internal ones with or without
              // the stream form, as in the other variants.
              if (aSQL.isExternal())
                  PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, aSQL.getInsertColumnList(), saveStmt, aTableInfo.getName(), aDB);
              else if (aTableInfo.hasStream())
                  PageDatabaseMapper.fillInStatementFromPageWithStream(
                      aInstancePage, aInstanceStreamForm, aInstanceClass,
                      aSQL.getInsertColumnList(), aTableInfo, saveStmt, aDB.getThread());
              else
                  PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(
                      aInstancePage, aSQL.getInsertColumnList(), saveStmt, true, aTableInfo.getName(), aDB.getThread());

              if (oLog.isDebugEnabled())
                  oLog.debug("Running following SQL to save an instance: " + aSQL.getInsertStatement());

              try {
                  // Try insert, and we hope to not get an exception
                  saveStmt.executeUpdate();
              }
              catch (SQLException ex) {
                // The wrapped exception is built only so the debug log can show its SQL and
                // inserts; it is never thrown.
                if (oLog.isDebugEnabled()) {
                  DatabaseException sqlEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 
                      0,
                      "Received an operational exception when trying to insert a record", 
                      aConnection.getDBName(),
                      saveStmt.getPreparedStatementSQL(),
                      saveStmt.getInserts());
                  oLog.debug("Received operational exception when inserting a record", sqlEx);
                }
                  
                  // If we get an exception here, record it for later and we'll do an update.  But if 
                  // it's a connection exception, deal with it here.
                  if (ExceptionInformation.exceptionHasSQLState(ex) && ExceptionInformation.isConnectionException(ex))
                    throw ex;
                  // Any other insert failure is only remembered, and the update below decides
                  // whether it gets rethrown.
                  error = ex;
              }
          }
          finally {
              // This close runs even when the insert failed; a close failure is only logged, so
              // the update below still runs.
              try {
                  // If this close() fails, only log it, so that an earlier insert error still
                  // leads on to the update below.
                  saveStmt.close();
              }
              catch (SQLException sqlEx) {
                  oLog.debug("Insert failed; attempting update ("+sqlEx.getMessage()+")");
              }
          }

          if (error != null) {
              // OK, we couldn't insert: attempt update instead (we might get an exception here, but
              // that's ok)
              DatabasePreparedStatement updateStmt = aConnection.prepareStatement(aSQL.getUpdateStatement(), "update", aSQL.getTableName());
              stmt = updateStmt;
              try {
                  if (aSQL.isExternal())
                      PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, aSQL.getUpdateColumnList(), updateStmt, aTableInfo.getName(), aDB);
                  else if (aTableInfo.hasStream())
                      PageDatabaseMapper.fillInStatementFromPageWithStream(
                          aInstancePage, aInstanceStreamForm, aInstanceClass,
                          aSQL.getUpdateColumnList(), aTableInfo, updateStmt, aDB.getThread());
                  else
                      PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(
                          aInstancePage, aSQL.getUpdateColumnList(), updateStmt, false, aTableInfo.getName(), aDB.getThread());
                  if (oLog.isDebugEnabled())
                      oLog.debug("Running following SQL to update an instance: " + aSQL.getUpdateStatement());
        
                  // The fallback counts only if exactly one row changes. For example, with 0 rows
                  // there was nothing to update, so the original insert error is thrown; the outer
                  // catch then reports it with the update statement's SQL, because stmt now points
                  // at that statement.
                  if (updateStmt.executeUpdate() != 1)
                      throw error;
              }
              finally {
                  updateStmt.close();
              }
          }
      }
      catch (SQLException ex)
      {
          // Get the prepared statement SQL and inserts. This can be null, if the error occurs 
          // when getting a connection.
          String sql = (stmt == null ? null : 
                                       stmt.getPreparedStatementSQL());
          String[] inserts =  (stmt == null ? null : 
                                              stmt.getInserts());
          throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                  30,
                  "Problem writing an instance to the database",
                  aConnection.getDBName(), sql, inserts);
      }
  }


  //----------------------------------------------------------------------------------------
  private static void saveInstanceWithNoDeletedColumnOnlyIfNew(
          ClipboardPage aInstancePage, byte[] aInstanceStreamForm, ClassDefinitionImpl aInstanceClass, ClassSQL aSQL, TableInformation aTableInfo,
          DatabaseConnection aConnection, DatabaseImpl aDB)
      throws DatabaseException, InvalidStreamError
  {
    // Insert only, with no fallback, so any insert failure, including one against an existing row,
    // is wrapped and thrown.
    DatabasePreparedStatement saveStmt = null;
    try
    {
      saveStmt = aConnection.prepareStatement(aSQL.getInsertStatement(), "insert", aSQL.getTableName());
      try
      {
          if (aSQL.isExternal())
              PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, aSQL.getInsertColumnList(), saveStmt, aTableInfo.getName(), aDB);
          else if (aTableInfo.hasStream())
              PageDatabaseMapper.fillInStatementFromPageWithStream(
                  aInstancePage, aInstanceStreamForm, aInstanceClass,
                  aSQL.getInsertColumnList(), aTableInfo, saveStmt, aDB.getThread());
          else
              PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(
                  aInstancePage, aSQL.getInsertColumnList(), saveStmt, true, aTableInfo.getName(), aDB.getThread());

          if (oLog.isDebugEnabled())
              oLog.debug("Running following SQL to save an instance: " + aSQL.getInsertStatement());

          // Try insert, and we hope to not get an exception
          saveStmt.executeUpdate();
      }
      finally
      {
          // Reached only after prepareStatement has succeeded, so saveStmt is non-null here.
          saveStmt.close();
      }
    }
    catch(SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
          30,
          "Problem saving instance of class " + aInstanceClass.getName(),
          aConnection.getDBName(),
          saveStmt == null ? null : saveStmt.getPreparedStatementSQL(),
          saveStmt == null ? null : saveStmt.getInserts());
      
    }
  }


  //----------------------------------------------------------------------------------------
  private static void saveExistingInstanceWithNoDeletedColumnNotOnlyIfNew(
          ClipboardPage aInstancePage, byte[] aInstanceStreamForm, ClassDefinitionImpl aInstanceClass,
          ClassSQL aSQL, TableInformation aTableInfo,
          DatabaseConnection aConnection, DatabaseImpl aDB)
      throws DatabaseException, InvalidStreamError
  {
    // The page came from the database, so an update is tried first and the insert is only a
    // fallback.
    DatabasePreparedStatement updateStmt = null;
    try
    {
      updateStmt  = aConnection.prepareStatement(aSQL.getUpdateStatement(), "update", aSQL.getTableName());
      try
      {
          if (aSQL.isExternal()) 
              PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, aSQL.getUpdateColumnList(), updateStmt, aTableInfo.getName(), aDB);
          else if (aTableInfo.hasStream())
              PageDatabaseMapper.fillInStatementFromPageWithStream(
                      aInstancePage, aInstanceStreamForm, aInstanceClass,
                      aSQL.getUpdateColumnList(), aTableInfo, updateStmt, aDB.getThread());
          else
              PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(
                      aInstancePage, aSQL.getUpdateColumnList(), updateStmt, false, aTableInfo.getName(), aDB.getThread());

          if (oLog.isDebugEnabled())
            oLog.debug("Running following SQL to update an instance: " + aSQL.getUpdateStatement());

          // An update count of zero means no row holds this key any more, so the instance is
          // written as a new row.
          if (updateStmt.executeUpdate() == 0) {
              DatabasePreparedStatement saveStmt = aConnection.prepareStatement(aSQL.getInsertStatement(), "insert", aSQL.getTableName());
              try {
                  // No row was updated, so insert the instance instead.
    
                  if (aSQL.isExternal()) 
                    PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, aSQL.getInsertColumnList(), saveStmt, aTableInfo.getName(), aDB);
                  else if (aTableInfo.hasStream())
                    PageDatabaseMapper.fillInStatementFromPageWithStream(
                            aInstancePage, aInstanceStreamForm, aInstanceClass,
                            aSQL.getInsertColumnList(), aTableInfo, saveStmt, aDB.getThread());
                  else
                    PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(
                            aInstancePage, aSQL.getInsertColumnList(), saveStmt, true, aTableInfo.getName(), aDB.getThread());
          
                  if (oLog.isDebugEnabled())
                    oLog.debug("Running following SQL to save an instance: " + aSQL.getInsertStatement());
          
                  saveStmt.executeUpdate();
              }
              finally {
                  // The insert statement closes before the update statement's own finally block
                  // runs.
                  saveStmt.close();
              }
          }
      }
      finally
      {
          updateStmt.close();
      }
    }
    catch (SQLException ex)
    {
      // The reported SQL is always the update statement's, even when the fallback insert was the
      // one that failed.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
          30,
          "Problem saving instance of class " + aInstanceClass.getName(),
          aConnection.getDBName(),
          updateStmt == null ? null : updateStmt.getPreparedStatementSQL(),
          updateStmt == null ? null : updateStmt.getInserts());
    }
  }


  //----------------------------------------------------------------------------------------
  private static void deleteOldVersion(ClipboardPage aInstancePage,
      TableInformation aTableInfo,
      DatabaseConnection aConnection)
      throws DatabaseException
  {
      // Delete the old version of the instance from the database before
      // the new one is written.
    
      String handle = aInstancePage.getString("pzInsKey");
      // The delete runs against the fully qualified table name, with the key bound as a parameter
      // rather than spliced into the SQL.
      String tableName = aTableInfo.getName().getFullyQualifiedTableName();
      String delSQL = StringUtils.concat(0, "delete from ", tableName, " where pzInsKey = ?");
      try {
        DatabasePreparedStatement delStmt = aConnection.prepareStatement(delSQL, "delete", tableName);
        try    {
          delStmt.setString(1, handle);
          // The update count is ignored; deleting no rows simply means that no earlier version
          // existed.
          delStmt.executeUpdate();
        }
        finally  {
            delStmt.close();
        }
      }
      catch(SQLException ex)
      {
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 
                  30,
                  "problem deleting old version of instance " + handle + " before saving a new one",
                  aConnection.getDBName(),
                  delSQL,
                  new String[] { handle });
      }

  }


  //----------------------------------------------------------------------------------------
  private static void deleteOldVersionIfMarkedAsDeleted(ClipboardPage aInstancePage,
          TableInformation aTableInfo,
          DatabaseConnection aConnection)
  throws DatabaseException
  {
    // Delete the old version of the instance from the database, but only
    // if it is marked as deleted.

    String handle = aInstancePage.getString("pzInsKey");
    String tableName = aTableInfo.getName().getFullyQualifiedTableName();
    // The second parameter is bound to true, so only rows with the deleted marker set are removed.
    String delSQL = StringUtils.concat(0, "delete from ", tableName, " where pzInsKey = ? and pzDeleted = ?");
    try {
      DatabasePreparedStatement delStmt = aConnection.prepareStatement(delSQL, "delete", tableName);
      try    {
        delStmt.setString(1, handle);
        delStmt.setBoolean(2, true);
        delStmt.executeUpdate();
      }
      finally  {
        delStmt.close();
      }
    }
    catch(SQLException ex)
    {
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 
                30,
                "problem deleting old version of instance " + handle + " before saving a new one",
                aConnection.getDBName(),
                delSQL,
                new String[] { handle, "true" });
    }

  }



  //----------------------------------------------------------------------------------------
  private static void validate(ClipboardPage aInstancePage, DatabaseImpl aDB) throws BadInputException {
    // There are two modes. If the database does not validate instances, a page counts as invalid
    // only when it already has messages.
    boolean pageValid = true;
    if (!aDB.areInstancesValidated()) {
      if (aInstancePage.hasMessages())
         pageValid = false;
    } 
    else {
      // Dictionary validation runs only on a page with no messages yet; either way, isValid has
      // the final word. For example, on a validating database a page that already has a message
      // skips validation and is judged by isValid alone.
      if (!aInstancePage.hasMessages())
        aDB.getThread().getDictionary().validate(aInstancePage, true);
      pageValid = aInstancePage.isValid();
    }
    if (!pageValid) {
      // The message goes on the page before the throw, so the caller can see why the save was
      // refused.
      aInstancePage.addMessage("Database-BadInput-InvalidPage\tpage is not valid");
      throw new BadInputException(aInstancePage, "Trying to do a save of an invalid page");
    }
  }
  
  //------------------------------------------------------------------------------------
  private static void setPropertiesOnSave(ClassDefinition aInstanceClass, ClipboardPage aInstancePage, boolean aIsInternal, DatabaseImpl aDB) throws DatabaseException {
    // The handle is computed before any property is stamped, and it is compared below with the key
    // the page arrived with.
    String handle = aDB.getHandle(aInstancePage);

    if (aIsInternal) {
      if (aInstanceClass.usesRuleResolution()) {
        // The create date is filled in only when empty, using the database's date format, so a
        // re-save keeps the first value.
        String currentDate = aInstancePage.getString("pxCreateDateTime");
        if (currentDate.equals(""))
          aInstancePage.putString("pxCreateDateTime", aDB.getDateFormat().format(new Date()));
      }
  
      // pxInsName is rewritten on every internal save, from the page and its class.
      String instanceName = InstanceName.getInstanceName(aInstancePage, (ClassDefinitionImpl)aInstanceClass);
      aInstancePage.putString("pxInsName", instanceName);
      // Rules also get an id derived from the instance name, the host name and a rule name.
      if (aInstanceClass.isRule()) {
        aInstancePage.putString("pxInsId", InstanceName.getInsIdFromInsName(aInstanceClass.getName(), instanceName));
        aInstancePage.putString("pxHostId", aDB.getHostName());
        aInstancePage.putString("pyRuleName", InstanceName.getRuleName(aInstancePage, aInstanceClass));
      }
      else {
          // Non-rule instances get pxHostId only when their class maps to the base table; the
          // check compares the unqualified table name.
          DatabaseTableImpl table = ClassMap.getClassMap().getTableName(aInstanceClass.getName(), aDB);
          TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, aDB);
          String tableClassIsStoredIn = tableInfo.getName().getTableName();
          String baseTableName = ConnectionManager.getInstance().getBaseTableName();
          
          // If this instance is stored in the base table, then set the host ID.
          if (tableClassIsStoredIn.equals(baseTableName)) 
              aInstancePage.putString("pxHostId", aDB.getHostName());
      }
    }

    // A non-empty earlier key that differs from the new handle means the instance's identity has
    // changed.
    String oldHandle = aInstancePage.getStringIfPresent("pzInsKey");
    if (oldHandle != null && oldHandle.length() > 0 && !oldHandle.equals(handle)) {
      // Internal pages are flagged for reindexing, and clearing the open time makes the save paths
      // treat the page as an insert.
      if (aIsInternal)
        aInstancePage.putString("pzReindex", "true");
      ((ClipboardPageAPI)aInstancePage).setDBOpenTime(null);
    }

    // Written last, so pzInsKey always holds the handle computed at the start of this method.
    aInstancePage.putString("pzInsKey", handle);
  }

  //------------------------------------------------------------------------------------
  private static void doIndexing(ClipboardPage aInstancePage, ClassSQL aSQL, DatabaseImpl aDB) 
  throws DatabaseException {
    // Index entries are added to the current deferred list, so in save() they run in the same
    // processUpdates batch.
    if (! aSQL.isExternal()) {
      Indexer.updateIndexes(aInstancePage, aDB.getDeferredOperationsForUpdate(), aDB);
    }
    // Now that the indexes are up to date, remove the record of indexed 
    // changes on the page.  Be sure to do this even if the page is 
    // external.
    Indexer.clearCommitScopeChanges(aInstancePage);
  }

  //------------------------------------------------------------------------------------
  // Make sure the key properties aren't so long that they can't be
  // stored in their columns.
  private static void makeSureNoCriticalPropertiesAreTooBigForTheirColumns(ClipboardPage aInstancePage, DatabaseImpl aDB)
  throws DatabaseException {
    // Four key values are checked against their column lengths in turn: pxObjClass, pyClassName
    // (only for inheriting classes that have it), pzInsKey and pxInsName.
    String instanceClass = aInstancePage.getString("pxObjClass");
    DatabaseTableImpl table = ClassMap.getClassMap().getTableName(instanceClass, aDB);
    TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, aDB);
    String handle = aInstancePage.getString("pzInsKey");
    
    Column column = tableInfo.getColumn("pxObjClass");
    // A missing key column is a configuration error and is reported before any length is compared.
    if (column == null)
        throw ConfigurationException.createMissingColumnException( 
                instanceClass, table.getFullyQualifiedTableName(), table.getDBName(), "pxObjClass",
                "Cannot save instance " + handle);
    String val = instanceClass;
    // For example, a 40-character class name against a column of length 32 puts a message on the
    // property and throws, with 32 and 40 passed in as the limit and the actual length.
    if (val.length() > column.getLength()) {
      aInstancePage.getProperty("pxObjClass").addMessage( 
          "Database-BadTableMapping-KeyPropertyTooBig\t" + column.getName() + "\t" + table.getDBName() 
          + "\t" + table.getTableName() + "\t" + column.getLength() 
          + "\t" + val.length() + "\t" + val + "\t" + instanceClass + "\t" + null);
      throw BadTableMappingException.createKeyPropertyTooBigException(
          table.getDBName(), table.getTableName(), column.getName(), column.getLength(), val.length(),
          val, instanceClass, "Cannot save instance " + handle, null, null);
    }
    ClassDefinitionImpl classDef = ClassMap.getClassMap().getDef(instanceClass);
    if (classDef.usesInheritance()) {
        // getIfPresent returns null when the page has no pyClassName, and that check is then
        // skipped.
        ClipboardProperty objectClassProperty = aInstancePage.getIfPresent("pyClassName");
        if (objectClassProperty != null) {
            column = tableInfo.getColumn("pyClassName");
            if (column == null)
                throw ConfigurationException.createMissingColumnException( 
                        instanceClass, table.getFullyQualifiedTableName(), table.getDBName(), "pyClassName",
                        "Cannot save instance " + handle);
            val = objectClassProperty.getStringValue();
            if (val.length() > column.getLength()) {
              objectClassProperty.addMessage( 
                  "Database-BadTableMapping-KeyPropertyTooBig\t" + column.getName() + "\t" + table.getDBName() 
                  + "\t" + table.getTableName() + "\t" + column.getLength() 
                  + "\t" + val.length() + "\t" + val + "\t" + instanceClass + "\t" + null);
              throw BadTableMappingException.createKeyPropertyTooBigException(
                  table.getDBName(), table.getTableName(), column.getName(), column.getLength(), val.length(),
                  val, instanceClass, "Cannot save instance " + handle, null, null);
            }
        }
    }
    column = tableInfo.getColumn("pzInsKey");
    if (column == null)
        throw ConfigurationException.createMissingColumnException( 
                instanceClass, table.getFullyQualifiedTableName(), table.getDBName(), "pzInsKey",
                "Cannot save instance " + handle);
    // The handle read from pzInsKey is the one stamped by setPropertiesOnSave, since this method
    // runs after it.
    val = handle;
    if (val.length() > column.getLength()) {
      aInstancePage.getProperty("pzInsKey").addMessage( 
          "Database-BadTableMapping-KeyPropertyTooBig\t" + column.getName() + "\t" + table.getDBName() 
          + "\t" + table.getTableName() + "\t" + column.getLength() 
          + "\t" + val.length() + "\t" + val + "\t" + instanceClass + "\t" + null);
      throw BadTableMappingException.createKeyPropertyTooBigException(
          table.getDBName(), table.getTableName(), column.getName(), column.getLength(), val.length(),
          val, instanceClass, "Cannot save instance " + handle, null, null);
    }
    column = tableInfo.getColumn("pxInsName");
    if (column == null)
        throw ConfigurationException.createMissingColumnException( 
                instanceClass, table.getFullyQualifiedTableName(), table.getDBName(), "pxInsName",
                "Cannot save instance " + handle);
    val = aInstancePage.getString("pxInsName");
    if (val.length() > column.getLength()) {
      aInstancePage.getProperty("pxInsName").addMessage( 
          "Database-BadTableMapping-KeyPropertyTooBig\t" + column.getName() + "\t" + table.getDBName() 
          + "\t" + table.getTableName() + "\t" + column.getLength() 
          + "\t" + val.length() + "\t" + val + "\t" + instanceClass + "\t" + null);
      throw BadTableMappingException.createKeyPropertyTooBigException(
          table.getDBName(), table.getTableName(), column.getName(), column.getLength(), val.length(),
          val, instanceClass, "Cannot save instance " + handle, null, null);
    }
  }
  //------------------------------------------------------------------------------------
  private static void addErrorToDeferredList(ClipboardPage aInstancePage, ClassDefinition aClass, boolean aOnlyIfNew, Throwable aEx, DatabaseImpl aDB) 
  throws DatabaseException {
    // Queues something only when locks are required for commit and the class was resolved;
    // otherwise the failure is just rethrown by the caller.
    if (aDB.requireLocksForCommit() && aClass != null) {
      ClipboardPage copy = aInstancePage.copy(false, true);
      // A copy of the page is queued as an update that carries the exception and its message, even
      // when the page would otherwise have been an insert.
      aDB.getDeferredOperationsForUpdate().add(aDB.getDeferredOperationsForUpdate().new UpdateInstance(copy, aOnlyIfNew, true, aEx.getMessage(), aEx));
    }

  }



}
