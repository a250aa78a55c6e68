/*
 * Removes stored instances in two ways. delete runs the whole pipeline at once against a fresh,
 * temporary deferred-operations list. deleteDeferred only queues the removal on the database's
 * current list. Both resolve the class, refuse the data-encryption key classes, settle the
 * instance key in pzInsKey and optionally check access and RuleSet rights, then run declarative
 * change handling, index removal, the "d" trigger and history saving before queuing the delete.
 * deleteInstance does the storage-level removal through a relational DELETE, a Cassandra statement
 * or a Couchbase document remove, chosen by connection type. lockBeforeDelete opens and locks an
 * instance ahead of a deferred delete, DeleteOptionParser turns option flags into the arguments
 * these methods take, and deleteRDB runs the delete SQL held in a connector rule.
 */
package com.lanritec.belvarex.data.internal.access;

import com.couchbase.client.core.CouchbaseException;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.error.DocumentDoesNotExistException;
import com.datastax.driver.core.ResultSet;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.lock.LockHelper;
import com.lanritec.belvarex.data.internal.lock.LockManagerImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraBoundStatement;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTable;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseConnection;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase.PegaDeleteOption;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ILockInformation;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Optional;

/**
 * Holds only static members and is final, so it is used through its static methods and cannot be
 * subclassed.
 */
final class Deleter
{
  /**
   * Registers this source's revision identifier with ModuleVersion when the class loads; the field
   * keeps the value that register returns.
   */
  static
  private final String VERSION = ModuleVersion.register("$Id: Deleter.java 206083 2016-07-30 14:56:59Z builduser $");

  static
  private final LogHelper oLog = new LogHelper(Deleter.class);
  
  /**
   * Format for a clash inside a pair of opposite options; DeleteOptionParser fills both %s with
   * the names of the pair.
   */
  static
  private final String DELETE_OPTION_MSG_PAIR = "Only one of the DeleteOption members %s or %s can be used at once.";
  
  /**
   * Format for an option given more than once; its single %s takes that option's name.
   */
  static 
  private final String DELETE_OPTION_MSG = "Only one of the DeleteOption member %s can be used at once.";

  /**
   * Suffix for the BadInputException raised by lockBeforeDelete when the open finds no instance
   * for the handle.
   */
  static
  private final String DOES_NOT_EXIST = " does not exist";

  // "Rule-Connect-SQL rule "
  static
  private final String RULE_CONNECT_SQLRULE = "Rule-Connect-SQL rule ";

  // " not found.  Will look up instance in Rule-RDB-SQL class."
  static
  private final String NOTFOUND_LOOKUP_IN_RULE_RDBSQL = " not found.  Will look up instance in Rule-RDB-SQL class.";

  // "pyHandlerFlow"
  static
  private final String PYHANDLER_FLOW = "pyHandlerFlow";

  // "Rule-RDB-SQL" -- the className for the class of instances that define the functionality RDB rules
  static
  private final String RULE_RDBSQL = "Rule-RDB-SQL";

  // "Rule-RDB-SQL rule "
  static
  private final String RULE_RDB_SQLRULE = "Rule-RDB-SQL rule ";

  // " not found."
  static
  private final String NOTFOUND = " not found.";

  // "could not find RDB rule "
  static
  private final String CANNOT_FIND_RDBRULE = "could not find RDB rule ";

  // "Trying to perform an RDB open on a bad class "
  static
  private final String RDBOPEN_ON_BADCLASS = "Trying to perform an RDB open on a bad class ";

  // "Problem trying to open an RDB rule "
  static
  private final String PROBLEM_TOOPEN_RDBRULE = "Problem trying to open an RDB rule ";

  /**
   * Action label passed to history saving by both delete and deleteDeferred.
   */
  static
  private final String DEFAULT_HISTORY_ACTION = "Delete";
  
  /**
   * Blocks deletion of four data-encryption key classes, compared case-insensitively, by throwing
   * PRRuntimeException. Any other name passes, and so does null, because equalsIgnoreCase returns
   * false for a null argument. Both delete paths call it right after the class is resolved and
   * before the handle, the access checks or any queued work.
   */
  static
  private void checkInstanceSecurity(String className){
    boolean shouldThrowerror = "System-DataEncryption-Keys".equalsIgnoreCase(className) 
                || "System-DataEncryption-CDK".equalsIgnoreCase(className)
                || "System-SysDataEncryption-CDK".equalsIgnoreCase(className) 
                || "System-SysDataEncryption-CMK".equalsIgnoreCase(className);
    
    if (shouldThrowerror)
    {
      throw new PRRuntimeException("Not allowed to delete " + className + " instance");
    } 
    return;
  }
  
  /**
   * Chooses the storage path from the runtime type of the connection: Couchbase is tested first,
   * then Cassandra, and any other connection goes through a prepared SQL statement. The Couchbase
   * path needs only the page and the connection; the other two also use the class, its SQL and the
   * database.
   */
  static
  boolean deleteInstance(StringMap aInstancePage, ClassDefinition aClass, ClassSQL aSQL, DataStoreConnection aConnection, EngineDatabase aDB)
  throws DatabaseException
  {
    if (aConnection instanceof CouchbaseConnection)
    {
      return deleteFromCouchbase(aInstancePage, (CouchbaseConnection)aConnection);
    }
    if (aConnection instanceof CassandraConnection)
    {
      return deleteFromCassandra(aInstancePage, aClass, aSQL, (CassandraConnection)aConnection, aDB);
    }
    return deleteFromDB(aInstancePage, aClass, aSQL, aConnection, aDB);
  }

  /**
   * Binds the instance key into the class's DELETE statement and returns true only when exactly
   * one row was affected. A missing row (count 0) gives false, and so does a statement that
   * matched several rows. SQL failures become a DatabaseException that carries the database name,
   * the statement text and the bound values. The statement is closed on every path.
   */
  static
  private boolean deleteFromDB(StringMap aInstancePage, ClassDefinition aClass, ClassSQL aSQL, DataStoreConnection aConnection, EngineDatabase aDB)
  throws DatabaseException
  {
    int recCount;
    String deleteInstanceStmt = aSQL.getDeleteStatement();
    // Stays null until the statement is prepared, so the catch and finally blocks can tell whether
    // there is a statement to read or close.
    DatabasePreparedStatement stmt = null;
    try
    {
      stmt = aConnection.prepareStatement(
        deleteInstanceStmt, aClass.getName(), DatabasePreparedStatementImpl.sSQLDelete, aSQL.getTableName());

      // Externally mapped classes bind their key columns through the page mapper, from the page
      // and the class's table mapping, instead of through the single pzInsKey parameter.
      if (aSQL.isExternal())
      {
        EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getTableName(aClass.getName(), aDB);
        DataStoreTableKey tableKey = new DataStoreTableKey(table);
        
        PageDatabaseMapperImpl.getInstance().fillInSelectStatement(aSQL, aInstancePage, aInstancePage.getString("pzInsKey"), stmt, tableKey, aDB);
      }
      else
      {
        // Internal tables take pzInsKey as parameter 1, set through the SQL generator's N-string
        // setter when the class SQL asks for Unicode handling, and as a plain string otherwise.
        if (aSQL.isHandleUnicode())
        {
          ((DatabaseConnectionImpl)aConnection).getSqlGenerator().setNStringOnPreparedStatement(stmt, 1, aInstancePage.getString("pzInsKey"));
        }
        else
        {
          stmt.setString(1, aInstancePage.getString("pzInsKey"));
        }
        // When the class SQL uses a tenant column, parameter 2 is bound to the current requestor's
        // tenant ID hash.
        if (aSQL.usesTenantIDColumn())
        {
          stmt.setString(2, aDB.getThread().getRequestor().getTenantIDHash());
        }
      }

      recCount = stmt.executeUpdate();

      return (recCount == 1);
    }
    catch(SQLException sql)
    {
      // The code 30 and the failing statement text go into the exception, and the bound values are
      // read only if the statement was prepared.
      throw ExceptionInformation.createExceptionDueToDBFailure(sql, 30,
                   "Problem deleting an instance from the database",
                    aConnection.getDBName(), deleteInstanceStmt,
                    (stmt == null ? null : stmt.getInserts()));
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch(SQLException ex)
        {
          // A failure to close is only logged, so it neither replaces the delete's result nor
          // hides a DatabaseException already being thrown.
          oLog.warn("Problem closing a statement after deleting an instance: " + ex.getMessage(), ex);
        }
      }
    }
  }

  /**
   * Deletes through a prepared Cassandra statement whose key values the mapper binds from the
   * page, and returns the result set's wasApplied flag. Each call is wrapped in a monitoring
   * action that is timed around the prepare and the execute. The action is recorded on the
   * connection and reported in the finally block, whether or not the delete fails.
   */
  static
  private boolean deleteFromCassandra(StringMap aInstancePage, ClassDefinition aClass, ClassSQL aSQL, CassandraConnection aConnection, EngineDatabase aDB)
  throws DatabaseException
  {
    CassandraConnection conn = aConnection;
    String className = aInstancePage.getString("pxObjClass");
    String deleteInstanceStmt = aSQL.getDeleteStatement();
    // The class SQL's table is cast to CassandraTable; the same table supplies the key used by the
    // mapper and the table name reported on the action.
    CassandraTable table = (CassandraTable)(aSQL.getTable());
    DataStoreTableKey tableKey = new DataStoreTableKey(table);
    IAction action = conn.getReporter().createAction(conn.getID(), conn.getThread(), PREngineProvider.getMon().opFinder().getExecuteDeleteInstanceOperation(),
                                                     -1, "NA", null, conn.getDBName(), table.getTableName(), null, className, null);
    try
    {
      action.startTiming();
      CassandraBoundStatement stmt = (CassandraBoundStatement)conn.prepareDataStoreStatement(deleteInstanceStmt, aClass.getName(),
                                                                                            DatabasePreparedStatementImpl.sSQLDelete, aSQL.getTableName(), null);
      PageDatabaseMapperImpl.getInstance().fillInDataStoreSelectStatement(aSQL, aInstancePage, aInstancePage.getString("pzInsKey"), stmt, tableKey, aDB);

      ResultSet rset = conn.getSession().execute(stmt.getBoundStatement());
      action.stopTiming();
      return rset.wasApplied();
    }
    catch(Exception ex)
    {
      // Any failure, runtime ones included, is stored on the action as an SQLException built from
      // the exception's class name and message. It is then rethrown as a DatabaseException with
      // code 30.
      action.setException(new SQLException(ex.getClass().getName(), ex.getMessage(), -1));
      DatabaseException dbEx = new DatabaseException(ex, null,
          "Exception while deleting instance", null, 30, null, null);
      throw dbEx;
    }
    finally
    {
      conn.recordAction(action);
      action.record();
    }
  }
  /**
   * Removes the Couchbase document whose key is the engine crypto utilities' digest of the page's
   * pzInsKey. Monitoring follows the same pattern as the Cassandra path: an action tagged with the
   * bucket name is recorded in the finally block.
   */
  static
  private boolean deleteFromCouchbase(StringMap aInstancePage, CouchbaseConnection aConnection)
        throws DatabaseException
  {
    CouchbaseConnection conn = aConnection;
    String className = aInstancePage.getString("pxObjClass");
    IAction action = conn.getReporter().createAction(conn.getID(), conn.getThread(), PREngineProvider.getMon().opFinder().getExecuteBucketDeleteOperation(),
        -1, "NA", null, conn.getDBName(), conn.getBucket().name(), null, className, null);
    try
    {
      action.startTiming();
      //Get the primary key of the document from instance page.
      String documentKey = PREngineProvider.getExec().getPRCryptoUtils().digestString(aInstancePage.getString("pzInsKey"));
      Bucket bucket = aConnection.getBucket();
      // Captured before the remove and used as the return value, so a closed bucket skips the
      // remove and reports false, while an open bucket reports true once remove returns without an
      // exception.
      Boolean isBucketOpen = !(bucket.isClosed()) ;
      if (!bucket.isClosed())
      {
        bucket.remove(documentKey);
      }
      action.stopTiming();
      return isBucketOpen;
    }
    catch(DocumentDoesNotExistException e)
    {
      // Do nothing.
    }
    catch (CouchbaseException ex) 
    {
      // Other Couchbase errors are stored on the action and turned into a DatabaseException with
      // code 30; the finally block still records the action.
      action.setException(new SQLException(ex.getClass().getName(), ex.getMessage(), -1));
      DatabaseException dbEx = CouchbaseExceptionInformation.createExceptionDueToDBFailure(ex, "Exception while deleting document", 
          30, null);
      throw dbEx;
    }
    finally
    {
      conn.recordAction(action);
      action.record();
    }
    // Reached only after DocumentDoesNotExistException is swallowed, since every other path inside
    // the try either returns or throws.
    return false;
  }
  
  /**
   * Runs the checks and side effects of a delete now, but only queues the removal itself on the
   * database's current deferred-operations list. If a DatabaseException, Error or RuntimeException
   * occurs and the database requires locks for commit, a DeleteInstance entry carrying the failure
   * is added to that list before the exception is rethrown. A null page throws
   * NullPointerException before any other work.
   */
  static
  void deleteDeferred(ClipboardPage aInstancePage, boolean aCheckSecurity, boolean aIgnoreSystemUpdatesCache, DatabaseImpl aDB, boolean useInstanceKey, Boolean skipHistorySaving)
  throws DatabaseException
  {
    if (aInstancePage == null)
    {
      throw new NullPointerException();
    }
    try{
      String className = aInstancePage.getString("pxObjClass");
      // An unknown class name is logged and raised as BadClassDefinitionException before anything
      // is checked or queued.
      EngineClassDefinition.I deleteClass = DataProviderBridge.get().getClass(className);
      if (deleteClass == null)
      {
        oLog.error("Trying to delete an instance with a bad class: \"" + className + "\".");
        throw new BadClassDefinitionException(className, "trying to delete an instance with a bad class: " + className);
      }
  
      checkInstanceSecurity(className);
      
      ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(deleteClass.getName(), aDB.getThread());
      
      // With useInstanceKey, the page's existing pzInsKey is used as the handle. Otherwise the
      // database computes the handle from the page and writes it back into pzInsKey, so every
      // later step and the queued delete read the same key.
      String handle = "";
      if (useInstanceKey)
      {
        handle = aInstancePage.getString("pzInsKey");
      }
      else 
      {
      handle = aDB.getHandle(aInstancePage);
      aInstancePage.putString("pzInsKey", handle);
      }
  
      // Security checking has two stages. First comes class-level access for this page. Then, for
      // classes that use rule resolution, pyRuleSet and pyRuleSetVersion must be non-blank and the
      // requestor must be allowed to update that RuleSet version.
      if (aCheckSecurity)
      {
        if (!((IAuthorization)aDB.getThread().getAuthorization()).haveAccessWithFrame(aDB.getThread(),className, 2, aInstancePage))
        {
          oLog.error("You are not authorized to delete instance " + handle + " of class " + className);
          throw AuthorizationException.createCannotDeleteException(handle);
        }

        if (deleteClass.usesRuleResolution())
        {
          String rsName = aInstancePage.getStringIfPresent("pyRuleSet");
          if(rsName == null || rsName.length() == 0)
          {
            throw BadInputException.createGenericBadInputException("Cannot delete Rule " + handle + " with security checking: its RuleSet property is blank");
          }
          String rsVersion = aInstancePage.getStringIfPresent("pyRuleSetVersion");
          if(rsVersion == null || rsVersion.length() == 0)
          {
            throw BadInputException.createGenericBadInputException("Cannot delete Rule " + handle + " from RuleSet " + rsName + " with security checking: its RuleSet version property is blank");
          }
          if(!aDB.getThread().getAuthorization().canUpdateRuleSet(rsName, rsVersion))
          {
            throw AuthorizationException.createCannotDeleteFromLockedRuleSetException(handle, rsName, rsVersion);
          }
        }
      }
  
      // Counts one other-I/O operation and starts the elapsed-time timer; the inner finally stops
      // the timer even when a lock check or trigger throws.
      IPAL pal = (IPAL)aDB.getThread().getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      ((PALCount)pal.getStatVal(psf.getOtherIOCount())).increment();
      PALDuration timer = (PALDuration)pal.getStatVal(psf.getOtherIOElapsed());
      timer.startRecursiveTiming();
      try
      {
        // When locks are required for commit, verify the lock on the instance is still held
        // Throws LockGoneException
        // For a deferred commit, we use the requiresLocks setting on the used database
        if (aDB.requireLocksForCommit() &&
            deleteClass.allowsLocking())
        {
          // The lock manager derives the lock handle from the page, and a null from holdsLock
          // means no lock held by this database's lock manager is recorded for that handle.
          String lockKey = aDB.getLockManager().getLockHandle(aInstancePage);
          if (oLog.isDebugEnabled())
            oLog.debug("Verifying that we still hold lock \"" + lockKey + " for deferred save of instance " + aInstancePage.getString("pzInsKey"));
          ILockInformation lockInfo = ((LockManagerImpl)aDB.getLockManager()).holdsLock(lockKey);
          if (lockInfo == null)
          {
            String msg = StringUtils.concat(0, "The lock \"", lockKey, "\", required for this deferred delete, is not held");
            throw new LockGoneException(lockKey, null, 30, msg, null, null);
          }
          
        }
    
        // Declarative change handling gets the same deferred list that will carry the delete. The
        // reporter listener receives pzInsKey as a supplier lambda rather than as a value.
        PREngineProvider.getExec().getDeclareChangesHelper().onDelete(aInstancePage, aDB.getDeferredOperationsForUpdate());
        ((InfEngUtilsAPI)aDB.getThread().getInfEngUtils()).getDeclarativeReporterListener().notePageDelete(aInstancePage.getClassName(), "DELETED", aInstancePage.getName(), () -> { return aInstancePage.getString("pzInsKey", true);});
  
        // Index entries are removed only for internal tables; externally mapped classes skip this
        // step.
        if (!sql.isExternal())
        {
          Indexer.deleteIndexes(aInstancePage, aDB.getDeferredOperationsForUpdate(), aDB);
        }
  
        // Clear any pending commit-scope index changes for the page
        Indexer.clearCommitScopeChanges(aInstancePage);
  
        // Perform the delete trigger
        aDB.performTriggers("d", aInstancePage);

        // Save history unless the caller asked to skip it
        if (skipHistorySaving == null)
        {
          // A null skipHistorySaving saves history if the class requires it, FALSE passes true as
          // the forcing flag, and TRUE skips history entirely.
          saveHistoryIfRequired(aInstancePage, aCheckSecurity, aDB, deleteClass, false);
        }
        else if (Boolean.FALSE.equals(skipHistorySaving))
        {
          saveHistoryIfRequired(aInstancePage, aCheckSecurity, aDB, deleteClass, true);
        }
  
        // A copy of the page, not the caller's page itself, goes onto the deferred list, together
        // with the system-updates-cache flag.
        ClipboardPage copy = aInstancePage.copy(false, true);
        DeferredOperationsImpl.addDeleteOpsToDeferredOpsList(copy, aIgnoreSystemUpdatesCache, aDB.getDeferredOperationsForUpdate());
      } 
      finally
      {
        timer.stopTiming();
      }
    }
    catch(DatabaseException ex)
    {
      // For a deferred commit, we use the requiresLocks setting on the used database
      if (aDB.requireLocksForCommit())
      {
        // When locks are required, the failed delete is kept on the deferred list as a
        // DeleteInstance entry with the exception's message and the exception itself. The
        // exception still propagates to the caller.
        ClipboardPage copy = aInstancePage.copy(false, true);
        aDB.getDeferredOperationsForUpdate().add(
            aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
      }
      throw ex;
    }
    catch(Error ex)
    {
      // Errors and, below, runtime exceptions get the same treatment, so every failure this method
      // can raise leaves an entry when locks are required.
      if (aDB.requireLocksForCommit())
      {
        ClipboardPage copy = aInstancePage.copy(false, true);
        aDB.getDeferredOperationsForUpdate().add(
            aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
      }
      throw ex;
    }
    catch(RuntimeException ex)
    {
      if (aDB.requireLocksForCommit())
      {
        ClipboardPage copy = aInstancePage.copy(false, true);
        aDB.getDeferredOperationsForUpdate().add(
            aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
      }
      throw ex;
    }
  }


  /**
   * Calls the deployment helper with the fixed "Delete" action label and true as its sixth
   * argument. forceHistory is the only value that differs between the two calls in deleteDeferred,
   * and the helper's return value is dropped here, unlike in delete.
   */
  private static void saveHistoryIfRequired(ClipboardPage aInstancePage, boolean aCheckSecurity, DatabaseImpl aDB, EngineClassDefinition.I deleteClass, boolean forceHistory)
  {
    PREngineProvider.getDeploy().saveHistoryIfRequired(aDB.getThread(), aInstancePage,
      deleteClass, DEFAULT_HISTORY_ACTION, aCheckSecurity, true, forceHistory);
  }

  /**
   * Parses the varargs list of delete options and delegates to
   * deleteDeferred(ClipboardPage, boolean, boolean, DatabaseImpl, boolean, Boolean).
   * @param aDBImpl The used DB, used in DeferredOperations and such
   * @param aInstancePage The page to be deleted
   * @param aDeleteOptions The options on how to delete
   * @throws DatabaseException
   */
  static void deleteDeferred(DatabaseImpl aDBImpl, ClipboardPage aInstancePage, PegaDeleteOption... aDeleteOptions) throws DatabaseException {
    // The parser throws IllegalArgumentException for repeated or conflicting options before any
    // delete work starts.
    DeleteOptionParser parsedOptions = new DeleteOptionParser(aDeleteOptions);
    deleteDeferred(aInstancePage, parsedOptions.aCheckSecurity, parsedOptions.ignoreSystemUpdatesCache, aDBImpl, parsedOptions.usingInstanceKey, parsedOptions.skipHistorySaving);
  }
  
  /**
   * Each option family is tracked as an empty or filled Optional, so a second option from the same
   * family, whether a repeat or its opposite, throws IllegalArgumentException. Options that match
   * no branch are ignored. Example: (oCheckSecurity, oNotSkipHistorySaving) gives aCheckSecurity
   * true, skipHistorySaving FALSE and the other two false. (oIgnoreSystemUpdatesCache,
   * oUpdateSystemUpdatesCache) throws on the second option.
   */
  static class DeleteOptionParser
  {
    final boolean usingInstanceKey;
    final boolean aCheckSecurity;
    final boolean ignoreSystemUpdatesCache;
    /**
     * A boxed Boolean, so null can stand for no choice, which both delete methods treat as
     * save-if-required.
     */
    final Boolean skipHistorySaving;
    
    DeleteOptionParser(PegaDeleteOption... options)
    {
      Optional<Boolean> useInstanceKey = Optional.empty();
      Optional<Boolean> useCheckSecurity = Optional.empty();
      Optional<Boolean> ignoreSystemUpdateCacheOptional = Optional.empty();
      Optional<Boolean> skipHistorySavingOptional = Optional.empty();
      
      for (PegaDeleteOption option : options)
      {
        // oUseInstanceKey and oCheckSecurity have no opposite, so only a repeat of the same option
        // is rejected, with the single-option message.
        if (option.equals(PegaDeleteOption.oUseInstanceKey))
        {
          if (useInstanceKey.isPresent())
          {
            throw new IllegalArgumentException(String.format(DELETE_OPTION_MSG, PegaDeleteOption.oUseInstanceKey));
          }
          else
          {
            useInstanceKey = Optional.of(true);
          }
        }
        else if (option.equals(PegaDeleteOption.oCheckSecurity))
        {
          if (useCheckSecurity.isPresent())
          {
            throw new IllegalArgumentException(String.format(DELETE_OPTION_MSG, PegaDeleteOption.oCheckSecurity));
          }
          else
          {
            useCheckSecurity = Optional.of(true);
          }
        }
        else if (option.equals(PegaDeleteOption.oUpdateSystemUpdatesCache))
        {
          // Update and ignore share one slot: update stores false and ignore stores true, and
          // whichever comes second fails with the pair message.
          if (ignoreSystemUpdateCacheOptional.isPresent())
          {
            throw new IllegalArgumentException(String.format(DELETE_OPTION_MSG_PAIR, 
                PegaDeleteOption.oUpdateSystemUpdatesCache, PegaDeleteOption.oIgnoreSystemUpdatesCache));
          }
          else
          {
            ignoreSystemUpdateCacheOptional = Optional.of(false);
          }
        }
        else if (option.equals(PegaDeleteOption.oIgnoreSystemUpdatesCache))
        {
          if (ignoreSystemUpdateCacheOptional.isPresent())
          {
            throw new IllegalArgumentException(String.format(DELETE_OPTION_MSG_PAIR, 
                PegaDeleteOption.oUpdateSystemUpdatesCache, PegaDeleteOption.oIgnoreSystemUpdatesCache));
          }
          else
          {
            ignoreSystemUpdateCacheOptional = Optional.of(true);
          }
        }
        else if (option.equals(PegaDeleteOption.oSkipHistorySaving))
        {
          // oSkipHistorySaving stores true and oNotSkipHistorySaving stores false in one shared
          // slot, under the same one-per-pair rule.
          if (skipHistorySavingOptional.isPresent())
          {
            throw new IllegalArgumentException(String.format(DELETE_OPTION_MSG_PAIR, PegaDeleteOption.oSkipHistorySaving, PegaDeleteOption.oNotSkipHistorySaving));
          }
          else
          {
            skipHistorySavingOptional = Optional.of(true);
          }
        }
        else if (option.equals(PegaDeleteOption.oNotSkipHistorySaving))
        {
          if (skipHistorySavingOptional.isPresent())
          {
            throw new IllegalArgumentException(String.format(DELETE_OPTION_MSG_PAIR, PegaDeleteOption.oSkipHistorySaving, PegaDeleteOption.oNotSkipHistorySaving));
          }
          else
          {
            skipHistorySavingOptional = Optional.of(false);
          }
        }
      }
      
      usingInstanceKey = useInstanceKey.orElse(false);
      aCheckSecurity = useCheckSecurity.orElse(false);
      ignoreSystemUpdatesCache = ignoreSystemUpdateCacheOptional.orElse(false);
      // orElse(null) keeps the three states, so an absent history option stays distinct from
      // FALSE.
      skipHistorySaving = skipHistorySavingOptional.orElse(null);
    }
  }
  
  /**
   * Opens and (if necessary), performs a lock operation, to allow a deferred delete
   * @param aDbimpl DatabaseImpl of active database
   * @param aInstanceHandle
   * @param aCheckSecurity
   * @param aLock
   * @param aUnlockOnCommit
   * @param aLockInfo
   * @throws DatabaseException
   */
  static ClipboardPage lockBeforeDelete(DatabaseImpl aDbimpl,
      String aInstanceHandle, 
      boolean aCheckSecurity, 
      boolean aLock, 
      boolean aUnlockOnCommit, 
      StringMap aLockInfo)
  throws DatabaseException
  {
    // Locks are not checked during the open; any locking happens afterwards through LockHelper.
    boolean checkLockWhileOpening = false;
    // A null result means no instance exists for the handle, which becomes a BadInputException
    // below.
    ClipboardPage cpOpenResult = aDbimpl.open(aInstanceHandle, aCheckSecurity, checkLockWhileOpening, aUnlockOnCommit, aLockInfo);
    if (cpOpenResult == null)
    {
      throw BadInputException.createGenericBadInputException(
          "Instance with handle " + aInstanceHandle + DOES_NOT_EXIST);
    }
    // The class group is taken from the handle string, not from the opened page, and it alone
    // decides whether locking is allowed.
    String instanceClassGroupName = DataProviderBridge.get().getInstanceName().getClassGroupFromHandle(aInstanceHandle);
    EngineClassDefinition.I instanceClassGroup = DataProviderBridge.get().getClass(instanceClassGroupName);
    // A group that cannot be resolved, or whose definition has an empty name, is treated as
    // missing and raises BadClassDefinitionException after logging.
    if (instanceClassGroup == null || "".equals(((ClassDefinitionImpl)instanceClassGroup).getName()))
    {
      oLog.error("Cannot open the requested instance '" + aInstanceHandle + "': class or class group \"" + instanceClassGroupName + "\" does not exist");
      throw new BadClassDefinitionException(instanceClassGroupName, "class or class group " + instanceClassGroupName + " does not exist");
    }
    // A lock is attempted only when the caller asked for one and the group allows locking. Only a
    // -1 result counts as failure; any other value lets the opened page be returned.
    if (aLock && instanceClassGroup.allowsLocking())
    {
      int locked = LockHelper.performLockAttempt(aDbimpl,
          instanceClassGroup,
          null,
          cpOpenResult,
          null,
          aUnlockOnCommit,
          aLockInfo,
          false
          );
      if (locked == -1)
      {
        // Lock failed
        String msg = StringUtils.concat(0, "The lock \"", aInstanceHandle, "\", required for this deferred delete, is not held");
        throw new LockGoneException(aInstanceHandle, null, 30, msg, null, null);
      }
    }
    return cpOpenResult;
    
  }
  
  
  /**
   * Deletes at once. It runs the same checks as deleteDeferred, queues the delete on a fresh
   * deferred-operations list swapped into the database, and processes that list right away. It
   * returns true when the update count equals the count expected for an existing instance. The
   * caller's previous deferred list is restored, and the reporter popped, in finally blocks, so
   * the caller's pending deferred work is kept out of this processing and put back afterwards.
   */
  static
  boolean delete(DatabaseImpl aDBImpl, ClipboardPage aInstancePage, boolean aCheckSecurity, boolean aUseInstanceKey, Boolean skipHistorySaving)
  throws BadClassDefinitionException, ConfigurationException, DatabaseException
  {
    String className = aInstancePage.getString("pxObjClass");

    IPRThread thread = aDBImpl.getThread();
    // The reporter entry names the class being deleted and spans the whole call; the outer finally
    // pops it.
    Reporter reporter = aDBImpl.getReporterStack().push(StringUtils.concat(0, "delete instance of class ", className));

    try
    {
      ClassDefinition deleteClass = DataProviderBridge.get().getClass(className);
      if (deleteClass == null)
      {
        oLog.error("Trying to delete an instance with a bad class: \"" + className + "\".");
        throw new BadClassDefinitionException(className, "trying to delete an instance with a bad class: " + className);
      }
  
      checkInstanceSecurity(className);
      
      ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(deleteClass.getName(), thread);
  
      String handle = "";
      if (aUseInstanceKey)
      {
        handle = aInstancePage.getString("pzInsKey");
      }
      else 
      {
        handle = aDBImpl.getHandle(aInstancePage);
        aInstancePage.putString("pzInsKey", handle);
      }
  
      if (aCheckSecurity)
      {
        // Unlike deleteDeferred, an access failure here is logged together with the exception
        // object.
        if (!((IAuthorization)thread.getAuthorization()).haveAccessWithFrame(thread, className, 2, aInstancePage))
        {
          AuthorizationException ex = AuthorizationException.createCannotDeleteException(handle);
          oLog.error("You are not authorized to delete instance " + handle + " of class " + className, ex);
          throw ex;
        }

        if (deleteClass.usesRuleResolution())
        {
          String rsName = aInstancePage.getStringIfPresent("pyRuleSet");
          if(rsName == null || rsName.length() == 0)
          {
            throw BadInputException.createGenericBadInputException("Cannot delete Rule " + handle + " with security checking: its RuleSet property is blank");
          }
          String rsVersion = aInstancePage.getStringIfPresent("pyRuleSetVersion");
          if(rsVersion == null || rsVersion.length() == 0)
          {
            throw BadInputException.createGenericBadInputException("Cannot delete Rule " + handle + " from RuleSet " + rsName + " with security checking: its RuleSet version property is blank");
          }
          if(!((IAuthorization)thread.getAuthorization()).canUpdateRuleSet(rsName, rsVersion))
          {
            throw AuthorizationException.createCannotDeleteFromLockedRuleSetException(handle, rsName, rsVersion);
          }
        }
      }

      IPAL pal = (IPAL)thread.getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      ((PALCount)pal.getStatVal(psf.getOtherIOCount())).increment();
      PALDuration timer = (PALDuration)pal.getStatVal(psf.getOtherIOElapsed());
      timer.startRecursiveTiming();
      boolean result;
      try 
      {
        // The old list is saved so the finally below can put it back. The declarative handler, the
        // index removal, the delete entry and the update processor in this call all receive
        // opsCurrent.
        DeferredOperationsImpl oldDeferredOps = aDBImpl.getDeferredOperationsForUpdate();
        aDBImpl.setDeferredOperations(new DeferredOperationsImpl(aDBImpl));
        DeferredOperationsImpl opsCurrent = aDBImpl.getDeferredOperationsForUpdate();

        try {
          UpdateProcessor processUpdater;

          PREngineProvider.getExec().getDeclareChangesHelper().onDelete(aInstancePage, opsCurrent);
          ((InfEngUtilsAPI)aDBImpl.getThread().getInfEngUtils()).getDeclarativeReporterListener().notePageDelete(aInstancePage.getClassName(), "DELETED", aInstancePage.getName(), () -> aInstancePage.getString("pzInsKey", true));

          if (!sql.isExternal())
          {
            Indexer.deleteIndexes(aInstancePage, opsCurrent, aDBImpl);
          }

          // Perform the delete trigger
          aDBImpl.performTriggers("d", aInstancePage);

          // Save history unless the caller asked to skip it
          boolean savedHistory = false;
          // The same three-state history rule as in deleteDeferred applies, but here the helper's
          // return value records whether history was saved, which raises the expected update
          // count.
          if (skipHistorySaving == null)
          {
            savedHistory = PREngineProvider.getDeploy().saveHistoryIfRequired(aDBImpl.getThread(), aInstancePage,
                    deleteClass, DEFAULT_HISTORY_ACTION, aCheckSecurity, true, false);
          }
          else if (Boolean.FALSE.equals(skipHistorySaving))
          {
            savedHistory = PREngineProvider.getDeploy().saveHistoryIfRequired(aDBImpl.getThread(), aInstancePage,
                    deleteClass, DEFAULT_HISTORY_ACTION, aCheckSecurity, true, true);
          }

          // Clear any pending commit-scope index changes for the page
          Indexer.clearCommitScopeChanges(aInstancePage);

          // Put the deleting buffer on the list to cause deletion
          DeferredOperationsImpl.addDeleteOpsToDeferredOpsList( aInstancePage, false, opsCurrent );

          processUpdater = new UpdateProcessor(opsCurrent, new HashSet<>(), false, aDBImpl);
          // Only the operations queued by this call are processed, and the returned count is
          // compared below.
          int updateCount = processUpdater.processUpdates();
          // Example: with history saved and an existing instance, the history write and the delete
          // give 2, so the result is true. With no history and no stored row, the count is 0
          // against an expected 1, so the result is false.
          int expectedCountIfInstanceExisted = savedHistory ? 2 : 1;
          // The aInstancePage may not have existed. In that case, we cannot ensure that the updateCount is correct. If it exists,
          // we expect one update (the delete), if the history is saved, there will be two (save to history, delete)
          result = (updateCount == expectedCountIfInstanceExisted);
        } finally {
          // Release the opsCurrent and restore previous state for deferred operations.
          aDBImpl.setDeferredOperations(oldDeferredOps);
        }
      } 
      finally
      {
        timer.stopTiming();
      }
      return result;
   }
   finally
   {
     aDBImpl.getReporterStack().pop(reporter);
   }
  }


  /**
   * Runs the delete SQL of a connector rule chosen by class, request type and access method.
   * Rule-Connect-SQL is tried first when that class is defined, with a fallback to Rule-RDB-SQL
   * when no instance is found there. If neither rule is found, BadInputException is thrown.
   * BadClassDefinitionException and other DatabaseExceptions from the lookups are logged with the
   * keys and rethrown.
   */
  static
  void deleteRDB(DatabaseImpl aDBImpl, String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity)
  throws DatabaseException
  {
    Reporter reporter = aDBImpl.getReporterStack().push(StringUtils.concat(0, "delete RDB: ", aObjectClass, " ", aRequestType, " ", aAccessMethod));

    // If the key is for Rule-Connect-SQL we will try to open an instance of that first
    boolean ruleConnectSQLExists = false;

    try
    {
      ClipboardPage rdbRulePage = null;

      try
      {
        // Both lookups use one key map holding pxObjClass, pyClassName, pyRWAccess and
        // pyRequestType; the fallback only swaps pxObjClass.
        StringMap rdbKeys = new HashStringMap();
        rdbKeys.putString("pxObjClass", "Rule-Connect-SQL");

        if (!ruleConnectSQLExists)
        {
          // Existence is checked through the class map, so when Rule-Connect-SQL is not defined
          // the Rule-RDB-SQL lookup runs directly.
          ruleConnectSQLExists = (DataProviderBridge.get().getClassMap().getDefOrNull("Rule-Connect-SQL") != null);
        }

        if (ruleConnectSQLExists)
        {
          rdbKeys.putString("pxObjClass", "Rule-Connect-SQL");
          rdbKeys.putString("pyClassName", aObjectClass);
          rdbKeys.putString("pyRWAccess", aAccessMethod);
          rdbKeys.putString("pyRequestType", aRequestType);
          rdbRulePage = aDBImpl.open(rdbKeys, false);
        }

        if (rdbRulePage == null)
        {
          debugLog(RULE_CONNECT_SQLRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod + NOTFOUND_LOOKUP_IN_RULE_RDBSQL);
          rdbKeys.putString("pxObjClass", RULE_RDBSQL);
          rdbKeys.putString("pyClassName", aObjectClass);
          rdbKeys.putString("pyRWAccess", aAccessMethod);
          rdbKeys.putString("pyRequestType", aRequestType);
          rdbRulePage = aDBImpl.open(rdbKeys, false);

          if (rdbRulePage == null){
            oLog.error(RULE_RDB_SQLRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod + NOTFOUND);
            throw new BadInputException(CANNOT_FIND_RDBRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod);
          }
        }
      }
      catch(BadClassDefinitionException ex)
      {
        oLog.error(RDBOPEN_ON_BADCLASS + aObjectClass, ex);
        throw ex;
      }
      catch(DatabaseException ex)
      {
        oLog.error(PROBLEM_TOOPEN_RDBRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod + ": " + ex.getMessage(), ex);
        throw ex;
      }

      // Execute the SQL with a page list containing a Code-Pega-List instance
      // that defines all the parameters to send to the SQL.

      String handlerFlow = rdbRulePage.getString(PYHANDLER_FLOW);
      // The rule page supplies both the handler flow and the delete SQL text, and neither is
      // checked for blank values here.
      String sql = rdbRulePage.getString("pyDeleteSQL");

    	// The list page comes from the page factory and names pyDeleteSQL as its SQL source
    	// property, which matches the property read from the rule above.
    	ClipboardPage listPage = ClipboardPageFactoryImpl.acquire();
    	listPage.putString("pySQLSourcePropertyName", "pyDeleteSQL");
    	listPage.putString("pxObjClass", "Code-Pega-List");
    	listPage.putString("pyObjClass", aObjectClass); // the class of the page from which the delete will be selected

    	boolean isReport = false;

    	// executeRDB runs the SQL with the list page and the handler flow, with isReport false.
    	DBQueryExecutor.executeRDB(aDBImpl, sql, listPage, handlerFlow, isReport, false, null);
    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  }

  /**
   * Writes the message only when debug logging is on; callers still build the message string
   * before calling.
   */
  private static void debugLog(String msg)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug(msg);
    }

  }

}
