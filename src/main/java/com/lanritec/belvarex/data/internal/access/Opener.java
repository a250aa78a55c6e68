package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.CachedItem;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.lock.LockHelper;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public final class Opener
{
  private static final String VERSION = ModuleVersion.register("$Id: Opener.java 207395 2016-08-08 21:50:33Z builder $");

  private static final LogHelper oLog = new LogHelper(Opener.class);
  private final DatabaseImpl databaseInterface;

  private static final boolean SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED = PREngineProvider.getExec().getSettings()
    .getAsBoolean("/database/readonlywhennotlocked", false);
  private static final String NOTFOUND_LOOKUP_IN_RULE_RDBSQL = " not found.  Will look up instance in Rule-RDB-SQL class.";
  private static final String RULE_RDBSQL = "Rule-RDB-SQL";
  private static final String RULE_RDB_SQLRULE = "Rule-RDB-SQL rule ";
  private static final String NOTFOUND = " not found.";
  private static final String RDBOPEN_ON_BADCLASS = "Trying to perform an RDB open on a bad class ";
  private static final String CANNOT_FIND_RDBRULE = "could not find RDB rule ";
  private static final String PROBLEM_TOOPEN_RDBRULE = "Problem trying to open an RDB rule ";
  private static final String PYHANDLER_FLOW = "pyHandlerFlow";


  Opener(final DatabaseImpl aDatabaseInterface)
  {
    super();

    assert aDatabaseInterface != null;

    databaseInterface = aDatabaseInterface;
  }

  private static void checkInstanceSecurity(String className)
  {
    if ("System-DataEncryption-Keys".equalsIgnoreCase(className) || "System-DataEncryption-CDK".equalsIgnoreCase(className))
    {
      throw new PRRuntimeException("Not allowed to open " + className + " instance when aCheckSecurity set to false");
    }
  }

  /**
   * Throws IllegalArgumentException for any of the combinations listed in the body; otherwise it
   * only resolves the class SQL.
   */
  private static void checkOpenParameters(final ClassDefinition aClass,
                                          final StringMap aKeys,
                                          final String aHandle,
                                          final String aInstanceName,
                                          final boolean aOnlyIfStale,
                                          final boolean aCheckDeferredList,
                                          final EngineDatabase aDB)
    throws DatabaseException
  {
    // This is actually figured a few times more below, but for the sake of cleanness and self-containedness, we'll
    //  just figure it again.  It shouldn't be too time-consuming to do so anyway.
    if (aOnlyIfStale && (aKeys == null || !(aKeys instanceof ClipboardPage)))
    {
      throw new IllegalArgumentException("Open if stale cannot be used unless a clipboard page is passed in");
    }

    if (aOnlyIfStale && aDB == null)
    {
      throw new IllegalArgumentException(
        "Cannot open an instance from the database \"only if stale\" if no Database Interface is supplied");
    }

    if (aCheckDeferredList && aDB == null)
    {
      throw new IllegalArgumentException(
        "Cannot open an instance from the database if the deferred operation list is to be checked, but no " +
        "Database Interface is supplied");
    }

    final ClassSQL sql = getSqlForClass(aClass.getName(), aDB);

    if (sql.isExternal() && aDB == null)
    {
      throw new IllegalArgumentException("Cannot open an external instance when no Database Interface is supplied");
    }

    if (sql.isExternal() && aInstanceName != null)
    {
      throw new IllegalArgumentException("Cannot open an instance of an external class (" + aClass.getName() +
                                         ") by instance name (" + aInstanceName + ")");
    }
  }

  /**
   * The thread is taken from aDB, or from the current thread when aDB is null.
   */
  private static ClassSQL getSqlForClass(String aClass, final EngineDatabase aDB)
    throws ConfigurationException, DatabaseException
  {
    final ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(aClass, findThread(aDB));
    return sql;
  }

  /**
   *  Attempts to open an instance from the database.
   *
   *  <p>The instance is identified by <code>{@code aHandle}</code> if one is given, otherwise by
   *    <code>{@code aKeys}</code>, otherwise by <code>{@code aInstanceName}</code>.  If requested, the deferred
   *    operations list and the cache are consulted before the database is queried.</p>
   *
   *  @param aInstanceClass The {@link EngineClassDefinition.I} of the instance.
   *  @param aKeys The {@link StringMap} containing the keys whose constituitive values will be used to locate the
   *               instance on disk.
   *  @param aHandle An optional handle coding of the instance to be opened.
   *  @param aInstanceName The (possibly {@code null}) name of the instance.
   *  @param aRequestedColumns The columns that the caller wishes to be opened (can be null).
   *  @param aOnlyIfStale If {@code true}, then the key page is returned instead of the stored instance when both
   *         carry the same update (or create) time.  If this is specified, then a clipboard page must be passed
   *         in via <code>{@code aKeys}</code>.
   *  @param aCheckDeferredList If {@code true}, the pending deferred operations are checked first.
   *  @param aCheckCache If set to {@code false} then do not check the cache.
   *  @return A {@link ClipboardPage} with the corresponding data of the instance, or {@code null} if none can be
   *          found.
   */
  ClipboardPage openData(final EngineClassDefinition.I aInstanceClass,
                         final StringMap aKeys,
                         final String aHandle,
                         final String aInstanceName,
                         final String[] aRequestedColumns,
                         final boolean aOnlyIfStale,
                         final boolean aCheckDeferredList,
                         boolean aCheckCache)
    throws DatabaseException
  {
    return openData(aInstanceClass, aKeys, aHandle, aInstanceName, aRequestedColumns, aOnlyIfStale, aCheckDeferredList, aCheckCache, false);
  }

  ClipboardPage openData(final EngineClassDefinition.I aInstanceClass,
                         final StringMap aKeys,
                         final String aHandle,
                         final String aInstanceName,
                         final String[] aRequestedColumns,
                         final boolean aOnlyIfStale,
                         final boolean aCheckDeferredList,
                         boolean aCheckCache,
                         boolean useUdf)
    throws DatabaseException
  {
    // Do some sanity checking on the input
    checkOpenParameters(aInstanceClass, aKeys, aHandle, aInstanceName, aOnlyIfStale, aCheckDeferredList, databaseInterface);

    // Figure out what our handle is
    final IPRThread thread = findThread(databaseInterface);
    final ClassSQL sql = getSqlForClass(aInstanceClass.getName(), databaseInterface);

    final String handle;
    final StringMap keys;
    boolean checkForDST = false;

    if (aHandle != null)
    {
      handle = aHandle;

      // See if External instance or rules compatibility so that keys needs to be set up
      //  External bail out and use handle; other two bail out and do a full open
      if (!sql.isExternal() && sql.supportsPzInsKey())
      {
        keys = null;
      }
      else
      {
        // Now create the keys from the external handle
        keys = InstanceName.getInstance().getKeysFromExternalHandle(handle);
      }
    }
    else if (aKeys != null)
    {
      // With rounded-off keys, the stored pzInsKey is looked up by the key columns and used when
      // found. The computed handle is only the fallback, because it may differ from the stored
      // value.
      if(sql.hasRoundedOffKeys()){
        String adjustedHandle = getPzInsKey(aInstanceClass.getName(), aKeys,databaseInterface);
        if(adjustedHandle == null){
          adjustedHandle = InstanceName.getInstance().getHandle(aKeys, aInstanceClass,databaseInterface);
        }
        handle = adjustedHandle;
      }else{
        handle = InstanceName.getInstance().getHandle(aKeys, aInstanceClass,databaseInterface);
      }

      keys = aKeys;
    }
    else
    {
      // The first step is to get the handle from the instance name
      handle = InstanceName.getInstance().getHandleFromInstanceName(aInstanceClass, aInstanceName);
      keys = null;
    }

    // Is there a possible length problem with the handle?
    if (!sql.isExternal() && sql.supportsPzInsKey() && (handle.length() > sql.getHandleLength()))
    {
      return null;
    }

    ClipboardPageAPI result = null;

    // First let's check the deferred operations if necessary
    if (aCheckDeferredList)
    {
      final DeferredOperationsImpl deferredOps = databaseInterface.getDeferredOperationsForUpdate();
      final DeferredOperationsImpl.OperationImpl opForInstance = deferredOps.get(handle);

      if (opForInstance != null)
      {
        // If it is an operation that deletes or finds an error, then obviously we should return null,
        //  regardless of what was in the database
        if (opForInstance instanceof DeferredOperationsImpl.DeleteInstance)
        {
          final DeferredOperationsImpl.DeleteInstance op = (DeferredOperationsImpl.DeleteInstance) opForInstance;

          // A delete that recorded an error does not hide the instance. The lookup continues,
          // using the cache and then the database.
          if (op.getErrorMsg() == null)
          {
            return null; // The record is explicitly deleted
          }
        }
        else if (opForInstance instanceof DeferredOperationsImpl.InsertInstance)
        {
          final DeferredOperationsImpl.InsertInstance op = (DeferredOperationsImpl.InsertInstance) opForInstance;

          if (op.getErrorMsg() == null)
          {
            result = (ClipboardPageAPI) ((DeferredOperationsImpl.InsertInstance) opForInstance).
              getInstance(); // The record is explicitly added (and has no error);
            // return the instance
          }
        } // end if it's an insert op
        else if (opForInstance instanceof DeferredOperationsImpl.UpdateInstance)
        {
          final DeferredOperationsImpl.UpdateInstance op = (DeferredOperationsImpl.UpdateInstance) opForInstance;

          if (op.getErrorMsg() == null)
          {
            result = (ClipboardPageAPI) ((DeferredOperationsImpl.UpdateInstance) opForInstance).
              getInstance(); // The record is explicitly updated (and has no error);
            // return the instance
          }
        }

        // This runs for every deferred operation found, including deletes with an error. In that
        // case result is still null, and getPageCopy returns null. The copy keeps callers from
        // changing the page held by the pending operation.
        result = (ClipboardPageAPI) getPageCopy(result); //get copy of the insrtance page

        // else if this is some other type of operation not having to do with updating or creating the instance, do
        //  nothing
      }
    }

    // If the deferred operations list supplied the instance, but the caller only wants a page if it's stale, and
    //  the keys passed in represent some version of this object (based on the clipboard page's .pxObjClass
    //  property), and the key page is not older than the retrieved page (based on the pxUpdateDateTime
    //  property [or, if that doesn't exist, pxCreateDateTime]), then return the key page
    if ((result != null) && (keys instanceof ClipboardPageAPI) && aOnlyIfStale)
    {
      final ClipboardPageAPI cpiKeyPage = (ClipboardPageAPI) keys;
      final String sInsKey = cpiKeyPage.getString("pzInsKey");
      final String sObjClass = cpiKeyPage.getString("pxObjClass");

      // The key page is trusted only when it names a class and its pzInsKey is the handle being
      // opened. getString is relied on to return a non-null value for these properties.
      if ((sInsKey.equals("") == false) && (sObjClass.equals("") == false) && sInsKey.equals(handle))
      {
        // This is evaluated before the newer-than check. A true result forces a fresh database
        // read at the end of openData, even if the key page is not returned here.
        checkForDST = updateTimeIsExactlyHourAhead((ClipboardPage) keys, handle, result, databaseInterface);
        // If the pending operation's page is not older than the key page, the caller's own page is
        // returned unchanged.
        if (isKeyInstanceNewerThanDeferredOpInstance((ClipboardPage) keys, handle, result, databaseInterface))
        {
          return (ClipboardPageAPI) keys;
        }
      }
    }

    boolean foundInCache = false;

    // Otherwise we will try opening from the actual database (that is, if we didn't get it from the deferred operations
    //   list)
    if (result == null)
    {
      // For a non-external "open if stale" with a key page, check whether the stored instance has the same
      //  update (or create) time as the key page; if so, the key page can be returned as is (lazy open)
      if (!sql.isExternal() && (keys instanceof ClipboardPageAPI) && aOnlyIfStale)
      {
        final ClipboardPageAPI cpiKeyPage = (ClipboardPageAPI) keys;
        final Date dtOpenTime = cpiKeyPage.getDBOpenTime();
        final String sInsKey = cpiKeyPage.getString("pzInsKey");
        final String sObjClass = cpiKeyPage.getString("pxObjClass");

        // If the instance is "new" (doesn't have an open time or an insert key or an object class yet),
        //  then go to the database to open it normally
        if ((dtOpenTime != null) &&
            (sInsKey.equals("") == false) &&
            (sObjClass.equals("") == false) &&
            sInsKey.equals(handle))
        {
          // This runs before the lazy-open comparison. A one-hour shift would otherwise fail the
          // equality check, fall through to a normal open, and be re-checked at the end.
          checkForDST = updateTimeIsExactlyHourAhead((ClipboardPage) keys, handle, null, databaseInterface);
          // The stored time is read with its own query by handle (aDBInstance is null). If it
          // matches the key page within tolerance, the key page is returned and the full row is
          // not loaded.
          if (doesKeyInstanceHaveSameDateAsDBInstance((ClipboardPage) keys, handle, null, databaseInterface)) // lazy open
          {
            return (ClipboardPageAPI) keys;
          }
        }
      } // end if open only if stale and resulting page

      // Get thread's PAL
      IPAL pal = null;
      // Also any other I/O
      if (thread != null)
      {
        pal = (IPAL)thread.getPAL();

        // only do this if the thread has a PAL
        if (pal != null)
        {
          ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherCount())).increment();
        }
      }

      /* Before we do anything, let's check the cache to make sure it actually needs to be done */
      CacheContainerImpl theCache = null;

      // The cache is chosen by tenant for static content first, then by thread, then the default
      // container.
      if (databaseInterface != null)
      {
        if (databaseInterface.getTenantForStaticContentResolution() != null)
        {
          theCache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer(databaseInterface.getTenantForStaticContentResolution());
        }
        else if (databaseInterface.getThread() != null)
        {
          theCache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer(databaseInterface.getThread());
        }
      }

      if (theCache == null)
      {
        theCache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();
      }

      // Indicates whether the value obtained from the database can be trusted for caching; it cannot
      //  if the cache marks the instance as dirty
      boolean trustedDatabaseRead = true;

      if (aCheckCache && !sql.isExternal())
      {
        if (theCache.enabled(thread))
        {
          ClipboardPage cachedPage = theCache.getPageIfCached(aInstanceClass, handle, databaseInterface);

          if (cachedPage != null)
          {
            foundInCache = true;

            // The cache signals its states with sentinel pages compared by identity. "Dirty" means
            // the database must be read. "Not found" counts as a hit that leaves result null, so
            // openData returns null without a query.
            if (cachedPage == CacheContainer.oCacheDirty)
            {
              foundInCache = false;
              trustedDatabaseRead = false;
            }
            else if (cachedPage == CacheContainer.oCachedNotFound)
            {
              foundInCache = true;
            }
            else
            {
              foundInCache = true;
              result = (ClipboardPageAPI) cachedPage;
              // A page taken from the cache gets the current time as its open time. Later "open if
              // stale" checks compare against this time.
              result.setDBOpenTime(new Date());
            }
          }
        }
        else
        {
          // With the cache disabled for this thread, the miss is still counted for the class.
          theCache.incrementInstanceNotCachedMissCounter(aInstanceClass);
        }
      }

      // The database is read only when the cache gave neither a page nor a "not found" entry.
      if (!foundInCache && result == null)
      {
        PALDuration otherIOElapsedTimer = null;
        // A fresh null timer is passed in. It is started and stopped inside the call only when a
        // PAL exists.
        result = openResultFromDatabase(aInstanceClass, aRequestedColumns, useUdf, thread, sql, handle, keys, pal, otherIOElapsedTimer);

        // A null result is stored as "not found", so a repeat open of a missing instance is
        // answered from the cache.
        updateInCache(aInstanceClass, aCheckCache, thread, sql, handle, result, theCache, trustedDatabaseRead);
      }
    } //if deferred operation list didn't bring anything.

    // DST date handling
    if(checkForDST == true)
    {
      // The re-read passes no PAL, so it is not timed, and it bypasses both the cache and the
      // deferred list. The key page is returned only if it is at least as new as what is stored.
      result = openResultFromDatabase(aInstanceClass, aRequestedColumns, useUdf, thread, sql, handle, keys, null, null);
      // This branch is reached only for "open if stale" with a matching key page, so keys is a
      // ClipboardPage here.
      if (isKeyInstanceNewerThanDeferredOpInstance((ClipboardPage) keys, handle, result, databaseInterface))
      {
        return (ClipboardPageAPI) keys;
      }
    }

    return result;
  }

  // Reads the instance from the database within a transaction, timing it in the PAL if one is given
  private ClipboardPageAPI openResultFromDatabase(final EngineClassDefinition.I aInstanceClass,
                                                  final String[] aRequestedColumns,
                                                  final boolean useUdf,
                                                  final IPRThread thread,
                                                  final ClassSQL sql,
                                                  final String handle,
                                                  final StringMap keys,
                                                  final IPAL pal,
                                                  PALDuration otherIOElapsedTimer)
    throws DatabaseException
  {
    ClipboardPageAPI result;
    try {
      otherIOElapsedTimer = startTimer(pal, otherIOElapsedTimer);
      final String dbName = DataProviderBridge.get().getClassMap().getDataStoreTableName(aInstanceClass.getName(),
        databaseInterface).getDBName();
      ResourceSet resources = new ResourceSet().add(dbName);
      // The read is wrapped in a transaction action so that DataStoreManager can run it in a new
      // transaction or join an existing one.
      TransactionActionAdapter<ClipboardPage> retryOperation = new TransactionActionAdapter<ClipboardPage>() {
        @Override
        public ClipboardPage action() throws DatabaseException {
          return getResultPageFromDatabase(aInstanceClass, aRequestedColumns, useUdf, thread, sql, handle, keys);
        }

        private ClipboardPageAPI getResultPageFromDatabase(final EngineClassDefinition.I aInstanceClass,
                                                           final String[] aRequestedColumns,
                                                           final boolean useUdf,
                                                           final IPRThread thread,
                                                           final ClassSQL sql,
                                                           final String handle,
                                                           final StringMap keys)
          throws DatabaseException {
          String openQuery = null;
          ClipboardPageAPI result = null;
          // Now we actually open the thing
          try {
            final EngineDatabaseTable table = (EngineDatabaseTable) sql.getTable();
            final DataStoreTableKey tableKey = new DataStoreTableKey(table);
            openQuery = getOpenQuery(aInstanceClass, aRequestedColumns, databaseInterface, useUdf, sql, handle, tableKey);
            // result is passed in as null. The query's own return value is the page, or null when
            // no row matched.
            result = getTransaction().performQuery(dbName, aInstanceClass, aRequestedColumns, sql, handle, keys, openQuery, result, tableKey);
          } catch (final DatabaseException ex) {
            // The database name is attached to the exception before it is logged and rethrown, so
            // the failure names its source database.
            ex.setDBName(aInstanceClass.getDatabase());

            oLog.error("***** Caught exception during open", ex);
            throw ex;
          }
          return result;
        }
      };

      // Only the class's data store is listed as a resource. The final false argument is passed
      // through unchanged.
      result = (ClipboardPageAPI) new DataStoreManager(databaseInterface)
          .readInTransaction(TransactionAttribute.AUTO_OR_JOIN, retryOperation, resources, false);
    } finally {
      // The timer is stopped even when the query throws, so the PAL elapsed time stays balanced
      // with the start.
      if (otherIOElapsedTimer != null) {
        otherIOElapsedTimer.stopTiming();
      }
    }
    return result;
  }

  /**
   * Nothing is cached for external classes or when the caller turned the cache off. Shortcut
   * pages, which hold only part of an instance, are never stored as instances.
   */
  private static void updateInCache(final EngineClassDefinition.I aInstanceClass,
                                    boolean aCheckCache,
                                    final IPRThread aThread,
                                    final ClassSQL aSql,
                                    final String aHandle,
                                    final ClipboardPageAPI aResult,
                                    final CacheContainerImpl aCache,
                                    final boolean aTrustedDatabaseRead) {
    if (aCheckCache && !aSql.isExternal())
    {
      if (aCache.enabled(aThread) && aTrustedDatabaseRead)
      {
        if (aResult == null)
        {
          aCache.putInstanceNotFound(aInstanceClass, aHandle);
        }
        else
        {
          if (!aResult.isShortcut())
          {
            aCache.putInstance(aInstanceClass, aResult);
          }
        }
      }
      else
      // If the instance to open is being worked on we shouldn't cache it
      {
        if (!(aResult == null))
        {
          if (!aResult.isShortcut())
          {
            aCache.recordDiscardedNotCached(aResult);
          }
        }
      }
    }
  }

  private static String getOpenQuery(final EngineClassDefinition.I aInstanceClass,
                                     final String[] aRequestedColumns,
                                     final EngineDatabase aDB,
                                     final boolean useUdf,
                                     final ClassSQL sql,
                                     final String handle,
                                     final DataStoreTableKey tableKey)
    throws DatabaseException, ConfigurationException {
    String openQuery;
    // With no requested columns, the full open statement is used. With columns that are all
    // exposed, only those columns are selected. With an unexposed column, the stream function is
    // used when useUdf is set and the table has a stream. In every other case the full row is
    // read.
    if (aRequestedColumns == null) {
      openQuery = sql.getOpenStatement();
    } else if (Opener.arePropertiesExposed(aInstanceClass, aRequestedColumns, aDB) == null) {
      openQuery = getQueryForSelectedColumns(aRequestedColumns, aInstanceClass, handle, sql, aDB);
    } else if (isUdfAndHasStream(aDB, useUdf, tableKey)) {
      // Only the first requested column is read through the function. Any other columns in the
      // array are ignored on this path.
      openQuery = getUDFQuery(aRequestedColumns[0], aDB, sql);
    } else {
      openQuery = sql.getOpenStatement();
    }
    return openQuery;
  }

  private static boolean isUdfAndHasStream(final EngineDatabase aDB,
                                           final boolean useUdf,
                                           final DataStoreTableKey tableKey)
    throws ConfigurationException,
           DatabaseException {
    return useUdf && ((TableInformation) TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, aDB, null)).hasStream();
  }

  /**
   * Returns the started PAL elapsed-time statistic, or the argument unchanged (null from the
   * callers here) when there is no PAL.
   */
  private static PALDuration startTimer(final IPAL aPal, PALDuration aOtherIOElapsedTimer) {
    if (aPal != null) {
      ((PALCount) aPal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOCount())).increment();
      aOtherIOElapsedTimer = (PALDuration) aPal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOElapsed());
      aOtherIOElapsedTimer.startRecursiveTiming();
    }
    return aOtherIOElapsedTimer;
  }


  @SuppressWarnings("deprecation")
  public static void fillInInternalOpenStatement(ClassSQL aSQL, EngineDatabase aDB, DataStorePreparedStatement aStmt, String aHandle, EngineClassDefinition.I aInstanceClass) throws SQLException
  {

    // OK, grab the thread first (we may need it)
    IPRThread thread = findThread(aDB);
    // Tenant handling:
    // Do not modify original code for handle handling, except when the table is tenant enabled
    if (!aSQL.usesTenantIDColumn())
    // Table is not tenant enabled
    {
      // A Unicode handle column is bound as an N-string through the SQL generator of the
      // connection, so the handle's characters are bound with that type.
      if(aSQL.isHandleUnicode()){
        ((DatabaseConnectionImpl)aStmt.getConnection()).getSqlGenerator().
          setNStringOnPreparedStatement((DatabasePreparedStatement) aStmt, 1, aHandle);
      }else{
      aStmt.setString(1, aHandle);
      }
    }
    else
    // Table is tenant enabled
    {
      // Take the hash of the current thread to identify the tenant id
      String sTenantIDHash = null;
      // Without a thread, the tenant comes from the static content resolution setting. In that
      // case aDB must be a DatabaseImpl.
      if (thread != null)
      {
        sTenantIDHash = thread.getRequestor().getTenantIDHash();
      }
      else
      {
        sTenantIDHash = ((DatabaseImpl) aDB).getTenantForStaticContentResolution();
      }

      // If the class is of type "TENANT CAN OVERRIDE SHARED" then first match the tenant, then the pzInsKey
      if (aInstanceClass.getMultitenantInstanceVisibility() == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED)
      {
        aStmt.setString(1, sTenantIDHash);

        if(aSQL.isHandleUnicode()){
          
          ((DatabaseConnectionImpl)aStmt.getConnection()).getSqlGenerator().
            setNStringOnPreparedStatement((DatabasePreparedStatement) aStmt, 2, aHandle);
        }else{
          aStmt.setString(2, aHandle);
        }
      }
      else
      // Else match first the pzInsKey and then the tenant id.
      {
        if(aSQL.isHandleUnicode()){
          
         ((DatabaseConnectionImpl)aStmt.getConnection()).getSqlGenerator().
            setNStringOnPreparedStatement((DatabasePreparedStatement) aStmt, 1, aHandle);
        }else{
          aStmt.setString(1, aHandle);
        }
        aStmt.setString(2, sTenantIDHash);
      }
    }
  }


  /**
   * Returns the pzInsKey stored for the row that matches the key columns, or null when no row
   * matches. Only the first row is read.
   */
  private static String getPzInsKey(String aObjClass, StringMap aKeys,EngineDatabase aDB)
  throws DatabaseException{
    String aPropertyName = "pzInsKey";
    DatabaseTableImpl dbtInfo = (DatabaseTableImpl) DataProviderBridge.get().getClassMap().getDef(aObjClass).getDBStorage(aDB);

    String sDBName = dbtInfo.getDBName();
    String sTableName = dbtInfo.getTableName();

    ClassSQL aSQL = getSqlForClass(aObjClass, aDB);
    EngineDatabaseTable table = (EngineDatabaseTable) aSQL.getTable();
    DataStoreTableKey tableKey = new DataStoreTableKey(table);

    StringBuilder sbQuery = StringBuilderFactory.acquire(512);
    sbQuery.append("select ").append(aPropertyName);
    sbQuery.append(aSQL.getOpenFromClause());
    sbQuery.append(aSQL.getOpenWhereForKeysClause());

    String sQuery = StringBuilderFactory.exchangeForString(sbQuery);

    String resultPzInsKey = null;
    DatabasePreparedStatement psHandle = null;
    DatabaseResultSetAPI drsData = null;

    DatabaseConnection dcHandle = aDB.getConnectionStore().getConnection(sDBName);

    try
    {
      psHandle = dcHandle.prepareStatement(sQuery, aObjClass, "select", sTableName);
      PageDatabaseMapperImpl.getInstance().fillInSelectStatement(aSQL, aKeys, null, psHandle, tableKey,aDB);

      drsData = psHandle.executeQuery();

      if (drsData.next())
      {
        resultPzInsKey = drsData.getString(1);
      }
    }
    catch (SQLException sqlEx)
    {

      throw new DatabaseException(sqlEx,30,
        "Received SQL Exception attempting to obtain exposed " + aPropertyName + " value", sQuery, null);
    }
    finally
    {

      // Each close runs in its own finally block, so a failure closing the result set still closes
      // the statement and returns the connection. A close failure replaces any earlier exception.
      try
      {
        if (drsData != null)
        {
          drsData.close();
        }
      }
      catch (SQLException sqlEx)
      {
        throw new DatabaseException(sqlEx,
          "Received SQL Exception attempting to close result set for exposed " + aPropertyName + " value");

      }
      finally
      {

        try
        {
          if (psHandle != null)
          {
            psHandle.close();
          }
        }
        catch (SQLException sqlEx)
        {
          throw new DatabaseException(sqlEx,
            "Received SQL Exception attempting to close query for exposed " + aPropertyName + " value");

        }
        finally
        {

          // The connection is always returned to the store it came from, whatever happened above.
          aDB.getConnectionStore().returnConnection(dcHandle, sDBName);
        }
      }
    }

    return resultPzInsKey;
  }
  /**
   *  Obtains the value of a given column for an instance in the database.  If the table stores multiple
   *    versions/ranges of the same object under the same pzInsKey, then an exception is thrown.
   *
   *  @param aPropertyName The name of the property at hand.  It is assumed that this is an exposed property, and thus
   *                       a "from" statement will return a single result.
   *  @param aObjClass The instance object class.  It is assumed that the object class represents a real table (i.e., is
   *                   not abstract).
   *  @param aInsKey The pzInsKey representing an instance handle.
   *  @param aDB The database from which the instance resides.
   *
   *  @return The value of the requested column for the instance.
   *
   *  @exception DatabaseException Thrown if...
   *                               - no data result was found for the pzInsKey,
   *                               - more than one data result was found for the pzInsKey,
   *                               - a db-level exception occurs.
   */
  private static Date getExposedTimestamp(final String aPropertyName,
                                          final String aObjClass,
                                          final String aInsKey,
                                          final EngineDatabase aDB)
    throws DatabaseException
  {
    DatabaseTableImpl dbtInfo = (DatabaseTableImpl) DataProviderBridge.get().getClassMap().getDef(aObjClass).getDBStorage(aDB);

    String sDBName = dbtInfo.getDBName();
    String sTableName = dbtInfo.getTableName();

    ClassSQL aSQL = getSqlForClass(aObjClass, aDB);

    StringBuilder sbQuery = StringBuilderFactory.acquire(512);
    sbQuery.append("select ").append(aPropertyName);
    sbQuery.append(aSQL.getOpenFromClause());
    sbQuery.append(aSQL.getOpenWhereClause());

    String sQuery = StringBuilderFactory.exchangeForString(sbQuery);

    Date dtValue = null;
    Timestamp tsValue = null;
    DatabasePreparedStatementImpl psHandle = null;
    DatabaseResultSetAPI drsData = null;

    // Of course, we actually need a handle to even do that
    DatabaseConnection dcHandle = aDB.getConnectionStore().getConnection(sDBName);

    try
    {
      // Prepare and fill in the open statement
      psHandle = (DatabasePreparedStatementImpl) dcHandle.prepareStatement(sQuery, aObjClass,
          "select", sTableName);
      fillInInternalOpenStatement(aSQL, aDB, psHandle, aInsKey, DataProviderBridge.get().getClassMap().getDef(aObjClass));
      drsData = psHandle.executeQuery();

      // Get just one result
      if (drsData.next())
      {
        tsValue = drsData.getTimestamp(1);
      }
      else
      {
        // There wasn't a single record with that pzInsKey; the fallback date never matches a page's
        // time, so the instance is treated as changed and the normal open returns null.
        dtValue = ClipboardPropertyAPI.oFallbackDate;
      }

      // Now make sure there wasn't a second record as well - if so that is a problem.
      if (drsData.next())
      {
        throw new DatabaseException("More than one result for pzInsKey \"" + aInsKey +
          "\"; please ensure your database has its pzInsKeys set properly");
      }

    	// A null column value leaves the result null, which callers treat as "no date". When the
    	// value is a whole second (getTime() % 1000 == 0), the nanosecond field, truncated to
    	// milliseconds, is added. Otherwise the Timestamp itself is returned.
    	if (tsValue != null ) {
    		// Get the timestmp in milliseconds and check if its a round value
    		long lTSValue = tsValue.getTime();
            if ((lTSValue % 1000) == 0) {
            	// use the nanos value if its present.
                lTSValue = lTSValue + (long)(tsValue.getNanos() / 1000000);
                // Set dddate to the modified value
                dtValue = new Date(lTSValue);
            } else {
                // Set to the timestamp value
                dtValue = tsValue;
            }
        }
    }
    catch (SQLException sqlEx)
    {
      // Done!
      throw new DatabaseException(sqlEx,"Received SQL Exception attempting to obtain exposed " + aPropertyName + " value");
    }
    finally
    {
      // Ensure that the result set gets nullified...
      try
      {
        if (drsData != null)
        {
          drsData.close();
        }
      }
      catch (SQLException sqlEx)
      {
        // ...but be warned if we could not.
        throw new DatabaseException(sqlEx,
          "Received SQL Exception attempting to close result set for exposed " + aPropertyName + " value");
      }
      finally
      {
        // Attempt also to ensure that the source query gets closed...
        try
        {
          if (psHandle != null)
          {
            psHandle.close();
          }
        }
        catch (SQLException sqlEx)
        {
          // ...but(?) be warned if we could not.
          throw new DatabaseException(sqlEx,
            "Received SQL Exception attempting to close query for exposed " + aPropertyName + " value");
        }
        finally
        {
          // Finally, put (or attempt to put) the handle back in the connection store
          aDB.getConnectionStore().returnConnection(dcHandle, sDBName);
        }
      }
    }

    return dtValue;
  }

  /**
   *  Returns a value indicating if the delta (in milliseconds) between two timestamps is within a certain wide
   *    tolerance.
   *
   *  <p>When comparing dates between the database and a client application, often the timestamp granularity can affect
   *    the results due to rounding.  These abberations in turn would cause all sorts of <i>wierdness</i> in lazy open
   *    functionality and other dependent functions where this is called.</p>
   *  <p>This method handles a tolerance within a range that is dependent on the last digit of the millisecond
   *    values.</p>
   *  @param aPageTimestamp The timestamp from the clipboard page.
   *  @param aDBTimestamp The timestamp from the database.
   *
   *  @return {@link Boolean#TRUE truth value} indicating that the delta between the two timestamps is within range.
   */
  private static boolean isTimestampDeltaInTolerance(Date aPageTimestamp,
                                                     Date aDBTimestamp)
  {
    // A missing date on either side is never "in tolerance". Callers handle the both-missing case
    // themselves before calling this.
    if ((aPageTimestamp == null) || (aDBTimestamp == null))
    {
      return false;
    }
    else
    {
      long lDelta = aDBTimestamp.getTime() - aPageTimestamp.getTime();

      // For debugging purposes...
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Timestamp Delta: " + lDelta);
        oLog.debug("Page Timestamp: " + aPageTimestamp.getTime());
        oLog.debug("DB Timestamp: " + aDBTimestamp.getTime());
        oLog.debug("Delta: " + lDelta);
      }

      // First, quickly check for no delta since a no-delta is by definition within tolerance
      if (lDelta == 0)
      {
        return true;
      }
      else
      {
        // Now, try to take into account the ranging that comes about from the different RDBMS
        long lLastPageDigit = aPageTimestamp.getTime() % 10;
        long lLastDBDigit = aDBTimestamp.getTime() % 10;

        if (oLog.isDebugEnabled())
        {
          oLog.debug("Last Page Digit: " + lLastPageDigit);
          oLog.debug("Last DB Digit: " + lLastDBDigit);
          oLog.debug("Attempting to match against SQL Server rounding...");
        }

        // The tolerance checks absorb rounding done by the database. Only the last millisecond
        // digit of each value and the signed delta (database minus page) matter. Example: page
        // ...129 and database ...130 give digits 9 and 0 with a delta of 1, which is accepted.
        if (((lLastPageDigit) == 9) && ((lLastDBDigit) == 0) && (lDelta == 1))
        {
          return true;
        }
        else if (((lLastPageDigit) > 4) && ((lLastPageDigit) < 9) && ((lLastDBDigit) == 7) &&
                 ((lDelta) < 2) && (lDelta > -3))
        {
          return true;
        }
        else if (((lLastPageDigit) > 1) && ((lLastPageDigit) < 5) && ((lLastDBDigit) == 3) &&
                 ((lDelta) < 2) && (lDelta > -2))
        {
          return true;
        }
        else if (((lLastPageDigit) > -1) && ((lLastPageDigit) < 2) && ((lLastDBDigit) == 0) &&
                 ((lDelta) == -1))
        {
          return true;
        }
        else
        {
          // Finally, try to match against Oracle DATE styling, which truncates to whole seconds;
          //  the comparison is keyed on the milliseconds
          if (lDelta > -1000 && lDelta < 0 )
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Attempting Oracle DATE match...");
              oLog.debug("Mod = " + (aDBTimestamp.getTime() % 1000));
              oLog.debug("Div = " + (aPageTimestamp.getTime() / 1000));
            }

            // Compare values inclusive of the millisecond value
            if (((aDBTimestamp.getTime() %1000) == 0) &&
                ((aDBTimestamp.getTime() /1000) == (aPageTimestamp.getTime() / 1000)))
            {
              return true;
            }
          }
        }
      } // end if they're not exactly the same

      // Any other nonzero delta counts as a different timestamp, including a stored value that is
      // later than the page by more than 1 ms.
      return false;
    } // end else if they're both non-null
  } // end isTimestampDeltaInTolerance()


  /**
   * Checks whether the stored pxUpdateDateTime is about one hour ahead of the key page's (within three seconds),
   * as can happen when a daylight saving time change occurs in the middle of a transaction.
   *
   * @param keyPage
   * @param handle
   * @param dbPage
   * @param aDB
   * @return {@code true} if the stored update time is about one hour ahead
   * @throws DatabaseException
   */
  private static boolean updateTimeIsExactlyHourAhead(ClipboardPage keyPage, final String handle, ClipboardPage dbPage, EngineDatabase aDB)
    throws DatabaseException
  {
    final String objClass = keyPage.getString("pxObjClass");

    if (objClass.length() == 0 || handle.length() == 0)
    {
      return false;
    }

    Date keyDate = null;
    ClipboardProperty dateProperty = keyPage.getIfPresent("pxUpdateDateTime");

    if (dateProperty != null)
    {
      keyDate = dateProperty.toDate();

      // The fallback date marks a property that holds no real value, so it is treated like an
      // absent date.
      if (keyDate.equals(ClipboardPropertyAPI.oFallbackDate))
      {
        keyDate = null;
      }
    }

    Date dbDate = null;
    if (dbPage == null)
    {
      dbDate = getExposedTimestamp("pxUpdateDateTime", objClass, handle, aDB);
    }
    else
    {
      dateProperty = dbPage.getIfPresent("pxUpdateDateTime");

      if (dateProperty != null)
      {
        dbDate = dateProperty.toDate();

        if (dbDate.equals(ClipboardPropertyAPI.oFallbackDate))
        {
          dbDate = null;
        }
      }
    }

    // The window is 3,597,000 to 3,603,000 ms, that is one hour plus or minus three seconds.
    final int msInHour = 3600000;
    // If either date is missing or set to the fallback date, the delta stays 0 and the result is
    // false.
    long lDelta = 0;
    if (keyDate != null && dbDate != null)
    {
      // Only a stored time later than the key time can fall in the window. A stored time one hour
      // earlier gives a negative delta.
      lDelta = dbDate.getTime() - keyDate.getTime();
    }
    if (lDelta >= (msInHour - 3000) && lDelta <= (msInHour + 3000))
    {
      oLog.debug("DB timestamp is one hour ahead, potentially due to mid-transaction timezone change.");
      return true;
    }
    return false;
  }

  /**
   *  Generates a query that only selects the requested columns.
   *
   *  @param aProperties The set of properties to select.
   *  @param aClass The class to which the properties belong.
   *  @param aHandle The record handle of the instance.
   *  @param aSQL The {@link ClassSQL} representation of the instance, which can be a virtual class's {@link ClassSQL},
   *               a real class's, or an external class's.
   *  @param aDB The source database, for creation of the query.
   *
   *  @return A valid query statement that will only select the specified columns.
   *
   *  @exception DatabaseException Thrown when there is a problem creating the query.
   */
  private static String getQueryForSelectedColumns(final String[] aProperties,
                                                   final ClassDefinition aClass,
                                                   final String aHandle,
                                                   final ClassSQL aSQL,
                                                   final Database aDB)
    throws DatabaseException
  {
    final DelimitedStrings selectColumns;
    boolean foundHandle = false;
    boolean foundClass = false;

    // Build up list of properties columns
    selectColumns = new DelimitedStrings();
    // The map returned here is not used. The column names below come from getColumnMap.
    aClass.getPropertyToColumnMap();

    for (String property:aProperties) {
      // A property with no mapped column is selected under its own name. Each column is aliased in
      // double quotes, so the result keeps the property's exact case.
      String colName = (String) (((ClassDefinitionImpl)aClass).getColumnMap().get(property) != null ?((ClassDefinitionImpl)aClass).getColumnMap().get(property) : property);

      selectColumns.add(StringUtils.concat(0,
                                           colName,
                                           " as ",
                                           "\"",
                                           property,
                                           "\""));

      if (property.equals("pzInsKey"))
      {
        foundHandle = true;
      }
      else if (property.equals("pxObjClass"))
      {
        foundClass = true;
      }
    }

    // Add the handle columns and object class column
    // Note that we don't do the add if it's external because it's not necessarily needed and also possible
    //  that a property is being selected with the same alias coincidentally
    if (aSQL.isExternal() == false)
    {
      if (foundHandle == false)
      {
        selectColumns.add("pzInsKey as \"pzInsKey\"");
      }

      if (foundClass == false)
      {
        selectColumns.add("pxObjClass as \"pxObjClass\"");
      }
    }

    // Separated off for clarity
    final StringBuilder query = StringBuilderFactory.acquire(2048);
    query.append("select ");
    query.append(selectColumns.toString());
    query.append(aSQL.getOpenFromClause());
    query.append(aSQL.getOpenWhereClause());

    return StringBuilderFactory.exchangeForString(query);
  }

  private static String getUDFQuery(final String aRefArg, final Database aDB, final ClassSQL aSQL)
    throws DatabaseException
  {
    // Select the property through the stream-reading function in the class's schema
    final StringBuilder query = new StringBuilder(2048);

    query.append("select ");
    String functionName = "pr_read_from_stream";
    String schemaPrefix = ((ClassDefinitionImpl)DataProviderBridge.get().getClass(aSQL.getClassName())).getSchemaName();
    functionName = schemaPrefix + "." + functionName;
    // aRefArg is spliced into the SQL text as a quoted literal rather than bound. The function
    // reads that property from the row's pzPVStream.
    query.append(functionName + "('" + aRefArg + "'," + "pzInsKey" + "," + "pzPVStream" +
      ")");
    query.append(" as \"" + aRefArg + "\"");
    query.append(aSQL.getOpenFromClause());
    query.append(aSQL.getOpenWhereClause());

    return query.toString();
  }

  // Static utility methods

  /**
   *  Checks for a given set of properties, whether the database table(s) have the columns they
   *    would map to.
   *
   *  @param aClass The class to check.
   *  @param aProperties The set of properties to check for cohesion with the database.
   *  @param aDB The source database (could be external).
   *
   *  @return The name of the first (non-matching) property encountered, or null if all are
   *          represented in the database table(s) for the class.
   *
   *  @exception DatabaseException Thrown if there is a database-level problem, such as an
   *             unevaluable table name.
   */
  static String arePropertiesExposed(final ClassDefinition aClass, final String[] aProperties, final EngineDatabase aDB)
    throws DatabaseException
  {
    // This gets the table(s) corresponding to the class
    final EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getDataStoreTableName(aClass.getName(),
      aDB);
    final DatabaseTableKey tableKey = new DatabaseTableKey(table);
    final TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);

    String mappedColumnName;

    for (String property:aProperties)
    {

      if (tableInfo.getColumn(property) == null)
      {
        mappedColumnName = (String) ((ClassDefinitionImpl)aClass).getColumnMap().get(property);
        if(mappedColumnName == null){
          // The property is not mapped to any column
          return property;
        }else{
          // The property is mapped to a column name that the table does not have either
          if(tableInfo.getColumn(mappedColumnName) == null ){
            return property;
          }
        }
      }
    }

    // If there was no mismatch, then we don't need to return anything
    return null;
  }

  /**
   *  Evaluation to see if the key page has the same (or within tolerance) instance date as the database instance.  If
   *    this is TRUE, then the key page can be returned instead of doing an open.  Note that this method <i>is</i> lazy
   *    in the sense that it only checks the pxUpdateDateTime, and only if that doesn't exist does it check pxCreateDateTime.
   *
   *  @param aKeyInstance The key page.
   *  @param aHandle The encoded identifier of the instance (at least partial primary key value).
   *  @param aDBInstance The page loaded from the database (optional - if not specified, the date is read from the
   *                     database).
   *  @param aDB The database interface to use for choosing the database to use.
   *
   *  @return {@link Boolean#TRUE} if the key instance and the database instance have the same instance date and time
   *          and thus return the key instance rather than create a new instance page and populate that.
   *  @exception DatabaseException Thrown if an error occurs while determining the database attributes of the class that
   *                               is being opened.
   */
  static boolean doesKeyInstanceHaveSameDateAsDBInstance(final ClipboardPage aKeyInstance,
                                                         final String aHandle,
                                                         final ClipboardPage aDBInstance,
                                                         final EngineDatabase aDB)
    throws DatabaseException
  {
    final String objClass = aKeyInstance.getString("pxObjClass");

    // If the key page doesn't even have the object class set or the handle is blank, then can't possibly match
    if (objClass.length() == 0 || aHandle.length() == 0)
    {
      return false;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Checking to see if lazy open can apply for instance " + aHandle);
    }

    // If we're here, then we have the same object class type (though not necessarily a known or loadable class)
    // If there was a pxUpdateDateTime on the key page instance, we should use that, or come up with a "null" Date.
    Date keyDate = null;
    ClipboardProperty dateProperty = aKeyInstance.getIfPresent("pxUpdateDateTime");
    if (dateProperty != null)
    {
      keyDate = dateProperty.toDate();
      // If there is a pxUpdateDateTime, the aKeyPage having an update date time row doesn't mean that the value
      // is valid, so set it to null if it's equal to the fallback date.
      if (keyDate.equals(ClipboardPropertyAPI.oFallbackDate))
      {
        keyDate = null;
      }
    }
    // Now do the same thing with the database instance
    Date dbDate = null;
    // Without a database page, the stored value is read by handle. That read throws if more than
    // one row has the handle, and gives the fallback date if none has.
    if (aDBInstance == null)
    {
      dbDate = getExposedTimestamp("pxUpdateDateTime", objClass, aHandle, aDB);
    }
    else
    {
      dateProperty = aDBInstance.getIfPresent("pxUpdateDateTime");
      if (dateProperty != null)
      {
        dbDate = dateProperty.toDate();
        // If there is a pxUpdateDateTime, the aKeyPage having an update date time row doesn't mean that the value
        // is valid, so set it to null if it's equal to the fallback date.
        if (dbDate.equals(ClipboardPropertyAPI.oFallbackDate))
        {
          dbDate = null;
        }
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("\tChecking pxUpdateDateTime.  pxUpdateDateTime for key instance is " + keyDate +
                      "; pxUpdateDateTime for database instance is " + dbDate);
    }

    // Now, actually evaluate - first check that only the key page has a pxUpdateDateTme (definitely dirty, so same
    //  doesn't apply)
    if (keyDate == null)
    {
      if (dbDate == null)
      {
        // It's possible that something lacks the pxUpdateDateTime property explicitly set (such as in the case of
        //  a table that only newly exposed the pxUpdateDateTime column from some dataset, or a table that never
        //  had the pxUpdateDateTime property, such as in the case of a rule page on an activity save rule); so we
        //  would in some cases need to check either pxUpdateDateTime or pxCreateDateTime, but if neither is set,
        //  we definitely know it's the same
        oLog.debug("\tpxUpdateDateTime is not set in either; checking pxCreateDateTime");

        // Reassign the instance date values and get the pxCreateDateTime values
        keyDate = null;
        dateProperty = aKeyInstance.getIfPresent("pxCreateDateTime");
        if (dateProperty != null)
        {
          keyDate = dateProperty.toDate();
          // If there is a pxCreateTime row, the aKeyPage having a create date time row doesn't mean that the value
          // is valid, so set it to null if it's equal to the fallback date.
          if (keyDate.equals(ClipboardPropertyAPI.oFallbackDate))
          {
            keyDate = null;
          }
        }
        dbDate = null;
        if (aDBInstance == null)
        {
          dbDate = getExposedTimestamp("pxCreateDateTime", objClass, aHandle, aDB);
        }
        else
        {
          dateProperty = aDBInstance.getIfPresent("pxCreateDateTime");
          if (dateProperty != null)
          {
            dbDate = dateProperty.toDate();
            // If there is a pxCreateTime row, the aKeyPage having a create date time row doesn't mean that the value
            // is valid, so set it to null if it's equal to the fallback date.
            if (dbDate.equals(ClipboardPropertyAPI.oFallbackDate))
            {
              dbDate = null;
            }
          }
        }

        if (oLog.isDebugEnabled())
        {
          oLog.debug("\tChecking pxCreateDateTime.  pxCreateDateTime for key instance is " + keyDate +
                          "; pxUpdateDateTime for database instance is " + dbDate);
        }

        // now, check that only the key page has a pxCreateDateTime (if neither have anything, we can treat them as
        //  equivalent, but if only one has a create date, they can't be and so must be re-opened from the database
        if (keyDate == null)
        {
          if (dbDate == null)
          {
            // Neither has a date, so consider them to be the same
            oLog.debug("\tNeither key instance nor database instance contain a pxCreateDateTime; same");
            return true;
          }
          else
          {
            oLog.debug("\tDatabase instance has pxCreateDateTime, key instance does not; different");
            return false;
          }
        }
        else if (dbDate == null)
        {
          // Key page has a create date but the database instance does not - so they're different
          oLog.debug("\tKey instance has pxCreateDateTime, database instance does not; different");
          return false;
        }
        else if (isTimestampDeltaInTolerance(keyDate, dbDate) == true)
        {
          // Both pages have create dates, so we just need to compare them
          oLog.debug("\tKey and database instance have effectively identical pxCreateDateTimes");
          return true;
        }
        else
        {
          // Key page has a create date, but not the same as the database instance - different
          oLog.debug("\tDatabase instance has different pxCreateDateTime than key instance");
          return false;
        }
      }
      else
      {
        // DB instance has update date and key page doesn't - means it's different
        oLog.debug("\tDatabase instance has pxUpdateDateTime, key instance does not; they are different");
        return false;
      }
    }
    else if (dbDate == null)
    {
      // Similarly, key page has an update date but database instance doesn't - means it's different
      oLog.debug("\tKey instance has pxUpdateDateTime, database instance does not; they are different");
      return false;
    }
    else if (isTimestampDeltaInTolerance(keyDate, dbDate) == true)
    {
      // And finally, both pages have update dates, so we just need to compare them
      oLog.debug("\tKey and database instance have effectively identical pxUpdateDateTimes");
      return true;
    }
    else
    {
      // Key page has an update date, but not the same as the database instance - different
      oLog.debug("\tDatabase instance has different pxUpdateDateTime than key instance");
      return false;
    }
  }
  /**
   * This follows the same comparison as doesKeyInstanceHaveSameDateAsDBInstance. It also returns
   * true when the key page's date is strictly later than the stored one, so a newer key page wins
   * over a pending operation's page.
   */
  @SuppressWarnings("deprecation")
  static boolean isKeyInstanceNewerThanDeferredOpInstance(final ClipboardPage aKeyInstance,
                                                          final String aHandle,
                                                          final ClipboardPage aDBInstance,
                                                          final EngineDatabase aDB)
    throws DatabaseException
  {
    final String objClass = aKeyInstance.getString("pxObjClass");

    // If the key page doesn't even have the object class set or the handle is blank, then can't possibly match
    if (objClass.length() == 0 || aHandle.length() == 0)
    {
      return false;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Checking to see if lazy open can apply for instance " + aHandle);
    }

    // If we're here, then we have the same object class type (though not necessarily a known or loadable class)
    // If there was a pxUpdateDateTime on the key page instance, we should use that, or come up with a "null" Date.
    Date keyDate = null;
    ClipboardProperty dateProperty = aKeyInstance.getIfPresent("pxUpdateDateTime");
    if (dateProperty != null)
    {
      keyDate = dateProperty.toDate();
      // If there is a pxUpdateDateTime, the aKeyPage having an update date time row doesn't mean that the value
      // is valid, so set it to null if it's equal to the fallback date.
      if (keyDate.equals(ClipboardPropertyAPI.oFallbackDate))
      {
        keyDate = null;
      }
    }
    // Now do the same thing with the database instance
    Date dbDate = null;
    if (aDBInstance == null)
    {
      dbDate = getExposedTimestamp("pxUpdateDateTime", objClass, aHandle, aDB);
    }
    else
    {
      dateProperty = aDBInstance.getIfPresent("pxUpdateDateTime");
      if (dateProperty != null)
      {
        dbDate = dateProperty.toDate();
        // If there is a pxUpdateDateTime, the aKeyPage having an update date time row doesn't mean that the value
        // is valid, so set it to null if it's equal to the fallback date.
        if (dbDate.equals(ClipboardPropertyAPI.oFallbackDate))
        {
          dbDate = null;
        }
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("\tChecking pxUpdateDateTime.  pxUpdateDateTime for key instance is " + keyDate +
                      "; pxUpdateDateTime for database instance is " + dbDate);
    }

    // Now, actually evaluate - first check that only the key page has a pxUpdateDateTme (definitely dirty, so same
    //  doesn't apply)
    if (keyDate == null)
    {
      if (dbDate == null)
      {
        // It's possible that something lacks the pxUpdateDateTime property explicitly set (such as in the case of
        //  a table that only newly exposed the pxUpdateDateTime column from some dataset, or a table that never
        //  had the pxUpdateDateTime property, such as in the case of a rule page on an activity save rule); so we
        //  would in some cases need to check either pxUpdateDateTime or pxCreateDateTime, but if neither is set,
        //  we definitely know it's the same
        oLog.debug("\tpxUpdateDateTime is not set in either; checking pxCreateDateTime");

        // Reassign the instance date values and get the pxCreateDateTime values
        keyDate = null;
        dateProperty = aKeyInstance.getIfPresent("pxCreateDateTime");
        if (dateProperty != null)
        {
          keyDate = dateProperty.toDate();
          // If there is a pxCreateTime row, the aKeyPage having a create date time row doesn't mean that the value
          // is valid, so set it to null if it's equal to the fallback date.
          if (keyDate.equals(ClipboardPropertyAPI.oFallbackDate))
          {
            keyDate = null;
          }
        }
        dbDate = null;
        if (aDBInstance == null)
        {
          dbDate = getExposedTimestamp("pxCreateDateTime", objClass, aHandle, aDB);
        }
        else
        {
          dateProperty = aDBInstance.getIfPresent("pxCreateDateTime");
          if (dateProperty != null)
          {
            dbDate = dateProperty.toDate();
            // If there is a pxCreateTime row, the aKeyPage having a create date time row doesn't mean that the value
            // is valid, so set it to null if it's equal to the fallback date.
            if (dbDate.equals(ClipboardPropertyAPI.oFallbackDate))
            {
              dbDate = null;
            }
          }
        }

        if (oLog.isDebugEnabled())
        {
          oLog.debug("\tChecking pxCreateDateTime.  pxCreateDateTime for key instance is " + keyDate +
                          "; pxUpdateDateTime for database instance is " + dbDate);
        }

        // now, check that only the key page has a pxCreateDateTime (if neither have anything, we can treat them as
        //  equivalent, but if only one has a create date, they can't be and so must be re-opened from the database
        if (keyDate == null)
        {
          if (dbDate == null)
          {
            // Neither has a date, so consider them to be the same
            oLog.debug("\tNeither key instance nor database instance contain a pxCreateDateTime; same");
            return true;
          }
          else
          {
            oLog.debug("\tDatabase instance has pxCreateDateTime, key instance does not; different");
            return false;
          }
        }
        else if (dbDate == null)
        {
          // Key page has a create date but the database instance does not - so they're different
          oLog.debug("\tKey instance has pxCreateDateTime, database instance does not; different");
          return false;
        }
        else if (isTimestampDeltaInTolerance(keyDate, dbDate) == true)
        {
          // Both pages have create dates, so we just need to compare them
          oLog.debug("\tKey and database instance have effectively identical pxCreateDateTimes");
          return true;
        }
        else if (keyDate.after(dbDate))
        {
          oLog.debug("\tKey instance is newer than database instance");
          return true;
        }
        else
        {
          oLog.debug("\tKey instance is older than database instance");
          return false;
        }
      }
      else
      {
        // DB instance has update date and key page doesn't - means it's different
        oLog.debug("\tDatabase instance has pxUpdateDateTime, key instance does not; they are different");
        return false;
      }
    }
    else if (dbDate == null)
    {
      // Similarly, key page has an update date but database instance doesn't - means it's different
      oLog.debug("\tKey instance has pxUpdateDateTime, database instance does not; they are different");
      return false;
    }
    else if (isTimestampDeltaInTolerance(keyDate, dbDate) == true)
    {
      // And finally, both pages have update dates, so we just need to compare them
      oLog.debug("\tKey and database instance have effectively identical pxUpdateDateTimes");
      return true;
    }
    else if (keyDate.after(dbDate))
    {
      oLog.debug("\tKey instance is newer than database instance");
      return true;
    }
    else
    {
      oLog.debug("\tKey instance is older than database instance");
      return false;
    }
  }

  // Accessor methods

  /**
   * Locates the {@link IPRThread} for a database, falling back to the current thread.
   *
   * @param aDB
   * @return The thread of the database, or the current thread if no database is given.
   */
  private static IPRThread findThread(EngineDatabase aDB)
  {
    // Without a database, the current thread's context is used. This can be null outside a request
    // thread.
    if (aDB == null)
    {
      return (IPRThread) ThreadContainer.get();
    }

    return aDB.getThread();
  }

  /**
   * Returns a class definition based on the page's pxObjClass property.
   *
   * @param aKeys The {@link StringMap} page used to contain the pxObjClass property.
   * @return The {@link EngineClassDefinition.I} with that name.
   *
   *  @throws BadInputException Thrown if pxObjClass is null or empty
   */
  static EngineClassDefinition.I getClassFromKeyPage(final StringMap aKeys) throws BadInputException, BadClassDefinitionException
  {
    // A missing or empty pxObjClass is rejected before the class lookup. An unknown class is
    // rethrown as BadClassDefinitionException that names the class.
    final String instanceClassName = aKeys.getString("pxObjClass");

    if (instanceClassName == null || instanceClassName.equals(""))
    {
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");

      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    try
    {
      return DataProviderBridge.get().getClassMap().getDef(instanceClassName);
    }

    // Catch exiting from the conversion from string to class
    catch (BadClassDefinitionException ex)
    {
      // Anything catchable during class literalization
      oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
      throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
    }
  }

  boolean doesInstanceExist(String aInstanceHandle) throws DatabaseException
  {
    if (aInstanceHandle.length() == 0)
    {
      throw new IllegalArgumentException("A blank handle has been specified in the database \"check for instance\" " +
        "method");
    }

    // original case, needed to build the keys of an external handle
    final String instanceHandleActualCase = aInstanceHandle;
    aInstanceHandle = aInstanceHandle.toUpperCase();

    final String instanceClassGroupName = DataProviderBridge.get().getInstanceName().getClassGroupFromHandle(aInstanceHandle);

    // Use Class Group for lookup
    final ClassDefinition instanceClassGroup = DataProviderBridge.get().getClass(instanceClassGroupName);

    if (instanceClassGroup == null || "".equals(instanceClassGroup.getName()))
    {
      oLog.error("Cannot check for instance " + aInstanceHandle + ": class or class group \"" + instanceClassGroupName +
        "\" does not exist");
      throw new BadClassDefinitionException(instanceClassGroupName, "Cannot check for instance " + aInstanceHandle +
        ": class or class group " + instanceClassGroupName + " does not exist");
    }

    // A pending delete means the instance is absent. A pending insert or update means it exists. A
    // pending operation with an error falls through to the cache and the database.
    DeferredOperationsImpl.OperationImpl opForInstance = databaseInterface.getDeferredOperationsForUpdate().get(aInstanceHandle);
    if (opForInstance != null)
    {
      if (opForInstance instanceof DeferredOperationsImpl.DeleteInstance)
      {
        DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) opForInstance;
        if (deleteOp.getErrorMsg() == null) { return false; }
      } else if (opForInstance instanceof DeferredOperationsImpl.InsertInstance)
      {
        DeferredOperationsImpl.InsertInstance insertOp = (DeferredOperationsImpl.InsertInstance) opForInstance;
        if (insertOp.getErrorMsg() == null) { return true; }
      } else if (opForInstance instanceof DeferredOperationsImpl.UpdateInstance)
      {
        DeferredOperationsImpl.UpdateInstance updateOp = (DeferredOperationsImpl.UpdateInstance) opForInstance;
        if (updateOp.getErrorMsg() == null) { return true; }
      }
    }

    /* Before we do anything, let's check the cache to make sure it actually needs to be done */
    try
    {
      final CacheContainerImpl theCache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();

      // Check to make sure the cache is enabled
      if (DataProviderBridge.get().isCacheEnabled(databaseInterface.getThread()))
      {
        // Check to see if it's represented in the cache already: a hit means it exists, a "not found" hit
        //  means it was checked before and does not exist; otherwise the database is queried
        CachedItem.Status cacheResult = theCache.checkIfCached(instanceClassGroup, aInstanceHandle, databaseInterface);

        if (cacheResult == CachedItem.Status.Hit)
        {
          return true;
        }
        else if (cacheResult == CachedItem.Status.HitNotFound)
        {
          return false;
        }
      } // end if check to see if cache is enabled for that Instance
      else
      {
        theCache.incrementInstanceNotCachedMissCounter(instanceClassGroup);
      }

      // Instantiate these outside the try for error logging
      EngineDatabaseTable table = null;
      DataStorePreparedStatement stmt = null;
      try
      {
        // OK, take care of the PAL
        PALDuration timer = null;
        IPRThread thread = databaseInterface.getThread();
        if (thread != null && thread.getPAL() != null)
        {
          IPAL pal = (IPAL)thread.getPAL();
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
          timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
          timer.startRecursiveTiming();
        }

        try
        {
          final String dbName = DataProviderBridge.get().getClassMap().getDataStoreTableName(
            instanceClassGroup.getName(), databaseInterface).getDBName();

          DataStoreConnection connection = getConnectionStore().getDataStoreConnection(dbName);

          try
          {
            table = DataProviderBridge.get().getClassMap().getDataStoreTableName(
              instanceClassGroup.getName(), databaseInterface);
            final ClassSQL classSql= getSqlForClass(instanceClassGroupName, databaseInterface);

            if (!classSql.isExternal() && classSql.supportsPzInsKey())
            {
              stmt = prepareStatementToAskDatabaseIfInstanceExists(connection, instanceClassGroup, table, classSql);
            }
            else
            {
              stmt = connection.prepareDataStoreStatement(classSql.getOpenStatement(),
                                                     instanceClassGroup.getName(),
                                                     DatabasePreparedStatementImpl.sSQLSelect,
                                                     table.getFullyQualifiedTableName(),
                                                     "");
            }

            boolean exists = false;

            try
            {
              // And, fill in the statement
              if( classSql.isHandleUnicode() && connection instanceof DatabaseConnectionImpl ){
                setBindVariablesForStatement(aInstanceHandle, (EngineClassDefinition.I) instanceClassGroup, stmt, classSql, true, connection);

              }else if (!classSql.isExternal() && classSql.supportsPzInsKey())
              {
                setBindVariablesForStatement(aInstanceHandle, (EngineClassDefinition.I) instanceClassGroup, stmt, classSql, false, connection);
              }
              else
              {
                StringMap keys = InstanceName.getInstance().getKeysFromExternalHandle(instanceHandleActualCase);
                final DataStoreTableKey tableKey = new DataStoreTableKey(table);
                PageDatabaseMapperImpl.getInstance().fillInDataStoreSelectStatement(classSql, keys, null, stmt, tableKey, databaseInterface);
              }

              final DataStoreResultSet resultSet = stmt.executeDataStoreQuery();

              try
              {
                if (resultSet.next())
                {
                  exists = true;
                }
                else
                {
                  // If it didn't exists and we need to put it in the cache then we do so
                  // First get the ClassDefinition from the handle
                  int nInstanceClass = aInstanceHandle.indexOf(32);
                  if (nInstanceClass != -1)
                  {
                    ClassDefinition cdiEntry = DataProviderBridge.get().getClassMap().getDef(aInstanceHandle.substring(0,nInstanceClass));
                    // Record the instance as checked and not found
                    if (theCache.enabled(databaseInterface.getThread()))
                    {
                      // A miss is stored as "not found", so the next existence check for this
                      // handle is answered from the cache.
                      theCache.putInstanceNotFound(cdiEntry, aInstanceHandle);
                    }
                  }
                  else
                  {
                    oLog.fatal("Unable to determine class of given instance request");
                  }
                }
              }
              finally
              {
                try
                {
                  resultSet.close();
                }
                catch (Exception ex)
                {
                  oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
                }
              }
            }
            finally
            {
              try
              {
                stmt.close();
              }
              catch (SQLException ex)
              {
                oLog.warn("Problem closing a statement after checking for an instance: " + ex.getMessage(), ex);
              }
            }

            return exists;
          }
          finally
          {
            getConnectionStore().returnDataStoreConnection(connection, dbName);
          }
        }
        finally
        {
          if (timer != null)
          {
            timer.stopTiming();
          }
        }
      }
      catch (SQLException ex)
      {
        // The table name, SQL and binds are attached only when they were set before the failure.
        DatabaseException exEx = ExceptionInformation.createExceptionDueToDBFailure(ex,
          30,
          "Problem trying to check for existence of instance " + aInstanceHandle,
          (table == null) ? null : table.getDBName(),
          (stmt == null) ? null : stmt.getPreparedStatementSQL(),
          (stmt == null) ? null : stmt.getInserts());

        throw exEx;
      }
      catch (ConnectionException ex)
      {
        throw ex;
      }
    }
    catch (DatabaseException ex)
    {
      oLog.error("There was a problem checking for a database instance (handle: " + aInstanceHandle + "): " +
                      ex.getMessage(), ex);
      throw ex;
    }

  } // end doesInstanceExist()

  private void setBindVariablesForStatement(String aInstanceHandle, EngineClassDefinition.I instanceClassGroup,
                                            DataStorePreparedStatement stmt, ClassSQL classSql, boolean isUnicode, DataStoreConnection connection) throws SQLException {

    // The bind order matches the order in fillInInternalOpenStatement. The tenant hash always
    // comes from the thread here, so a thread is required.
    if (classSql.usesTenantIDColumn())
    {
      String sTenantID = databaseInterface.getThread().getRequestor().getTenantIDHash();

      if (instanceClassGroup.getMultitenantInstanceVisibility() == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED)
      {
        setVariableOnStatement(stmt, connection, 1, sTenantID, isUnicode);

        setVariableOnStatement(stmt, connection, 2, aInstanceHandle, isUnicode);
      } else {
        setVariableOnStatement(stmt, connection, 1, aInstanceHandle, isUnicode);

        setVariableOnStatement(stmt, connection, 2, sTenantID, isUnicode);
      }

    }
    else
    {
      setVariableOnStatement(stmt, connection, 1, aInstanceHandle, isUnicode);
    }

  }

  private void setVariableOnStatement(DataStorePreparedStatement stmt, DataStoreConnection connection, int index, String value,
                                      boolean isUnicode) throws SQLException {
    if (isUnicode)
    {
      ((DatabaseConnectionImpl)connection).getSqlGenerator().
        setNStringOnPreparedStatement((DatabasePreparedStatement) stmt, index, value);
    }
    else
    {
      stmt.setString(index, value);
    }
  }

  private DataStorePreparedStatement prepareStatementToAskDatabaseIfInstanceExists(DataStoreConnection aConnection, final ClassDefinition aClassGroup, final EngineDatabaseTable aTable, final ClassSQL aSQL)
    throws DatabaseException, SQLException
  {
    String fullyQualifiedTableName = aTable.getFullyQualifiedTableName();
    final StringBuilder query = StringBuilderFactory.acquire(512);

    // Only pzInsKey is selected, because existence needs just one row and no data.
    query.append("select pzInsKey");

    query.append(aSQL.getOpenFromClause());

    query.append(aSQL.getOpenWhereClause());

    String checkInstanceStmt = StringBuilderFactory.exchangeForString(query);

    DataStorePreparedStatement stmt =null;

    stmt = aConnection.prepareDataStoreStatement(checkInstanceStmt, aClassGroup.getName(),
                        DatabasePreparedStatementImpl.sSQLSelect, fullyQualifiedTableName,"");
    return stmt;
  }

  /**
   *
   * @return TransactionStore for connection
   */
  private Transaction getConnectionStore()
  {
    return databaseInterface.getConnectionStore();
  }

  /**
   * The Main method to Open a StringMap.
   *
   * @param aDBImpl The Database called
   * @param aClass - pass in by Database to reduce literalization traffic
   * @param aKeys The {@link StringMap} of the keys.
   * @param aInstanceName The instance name used to identify the instance.  Should
   *   only be used if <tt>{@code aKeys}=null</tt>.
   * @param aRuleSetList
   * @param aRuleSetListHash
   * @param aCheckSecurity Indicating if the open is performed under security constraints.
   * @param aOnlyIfStale If TRUE, then open from the database only if the version in the database is newer than that
   *                     represented by the keys. The keys represent the object that has a low probability of being stale.
   *                     In other words, only open if the keys represent the object that is not up to date. If this is
   *                     specified, then a clipboard page must be passed in via <code>{@code aKeys}</code>.
   * @param aLock TRUE if the instance should be locked on open.
   * @param aUnlockOnCommit
   * @param aLockInfo The {@link StringMap} of extra data to be used in locking.
   * @param aColumns Should be passed if only a subset of the instance properties are desired; otherwise, should only
   *                 be null.
   * @param useUDF
   * @param checkDeferredList Should be TRUE if the deferred operations list should be checked on the first open.
   * @param maintainLockingStrategy
   * @param checkForUpdateEvenIfLocked If set to TRUE then the update time of the instance is checked even if it is locked
   *
   * @return The opened {@link ClipboardPage}.
   *
   *  @exception DatabaseException Thrown in the case of a SQL or other database-level error.
   */
  ClipboardPage open(final DatabaseImpl aDBImpl,          // Database calling
                     final EngineClassDefinition.I aClass,      // Real class literalized from type
                     final StringMap aKeys,               // Keys StringMap Strings
                     final String aInstanceName,
                     final RulesetList aRuleSetList,      // Current rulesets
                     final String aRuleSetListHash,         // current RulesetList Hash
                     final boolean aCheckSecurity,        // Checks Security when TRUE
                     final boolean aOnlyIfStale,          // Return a page only if different
                     final boolean aLock,                 // get page, and perform lock
                     final boolean aUnlockOnCommit,       // 'held', if not, 'temp'
                     final StringMap aLockInfo,           // attempt lock
                           String[] aColumns,
                     final boolean useUDF,
                     final boolean checkDeferredList,
                     final boolean maintainLockingStrategy,
                     final boolean checkForUpdateEvenIfLocked)
    throws DatabaseException
  {
    // Soap me up, Reporter
    final Reporter reporter = databaseInterface.getReporterStack().push (
      StringUtils.concat(0,
                         "open instance of class ",
                         aClass.getName(),
                         (aKeys == null) ? " by instance name" : " by keys"));
    final IPRThread thread = databaseInterface.getThread();

    ClipboardPage page;
    try
    {
      // First test that class definition isn't external or bad
      // NOTE: external classes can never be opened by instance name
      if (aClass.canWriteInstances() == false)
      {
        throw BadInputException.createClassCannotHaveInstancesException
          (aClass.getName(),
           "Cannot open an instance of class " + aClass.getName());
      }

      /*
       *  Security Check Logic
       */
      char authorizedToLock = 'y';
      if (aCheckSecurity)
      {


        /* ----------------------------------------------------------------------
         * If Security is on, check for permission to lock the current context.
         *
         * Whatever happens... we will return  ...
         *
         * 'y' - yes, OK to lock this type of instance,
         * 'u' - no, getting context of page necessary,
         * 'n' - no, treat as NOT lockable (based on exceptions below),
         *   ------------------------------------------------------------------ */
        if (aLock)
        {
          if (aClass.allowsLocking())
          {
            // Allows check the recency (ie. Resolutable) / inheritance, or other attributes to determine if proper at this level or
            //  not at all
            authorizedToLock =
                LockHelper.checkPermissionToLockBeforeInstanceIsOpened(databaseInterface, aClass, aKeys,
                                                                       aInstanceName, aLockInfo);
          }
          else
          {
            // instance class cannot be locked, so set the authorizedToLock to 'n'
            authorizedToLock = 'n';
          }
        }

      } // endif security is on

      /*
       *
       *  From here on out in this method we will add in a try...finally block so
       *  that if we lock the record and later find out that we are unauthorized
       *  to open it, we'll unlock before exiting from this method.
       */
      // Initial state is that it's not there at all
      ClipboardPage cpResultPage = null;

      // If we had to skip one of the security calls, we will have to do it again later on
      // Important: if this is less than 0 it means that we don't know yet if the page has
      //  been locked.   It is considered "locked" if it is > -1.    If it is not locked yet,
      //  it must be locked!
      int locked = -1;

      // If the security check is completed and everything is OK (and thus we can just return)
      boolean authorizedToOpen = false;
      // If this is set to true, a lock attempt was already made, so we don't have to retry.
      boolean failedToObtainLock = false;
      boolean shouldUnlockOnCommit = aUnlockOnCommit;
      // If we're doing anything with locking, go ahead and do the check now
      if (aLock)
      {
        if (aClass.allowsLocking())
        {
          // (n == authorizedToLock) means it is known ahead of time that the
          //   record cannot be locked
          if ((authorizedToLock != 'n') && (aOnlyIfStale || LockHelper.haveEnoughInfoFromKeysToLockInstance(aClass)))
          {
            // When the caller keeps its locking strategy, an existing lock's release-on-commit
            // setting replaces aUnlockOnCommit. Any lock count other than 2 is taken as an
            // existing lock.
            if ((aOnlyIfStale) && (maintainLockingStrategy))
            {
              // Get the instance lock handle for the passed in Keys
              final String lockString = aDBImpl.getLockManager().getLockHandle(aKeys);
              final int lockCount = aDBImpl.getLockManager().lockExists(lockString, new HashStringMap());
              final boolean isInstancePageLocked = (lockCount != 2);

              // Set the UnlockOnCommit variable to reflect the lock setting of the existing lock.
              if (isInstancePageLocked == true)
              {
                shouldUnlockOnCommit = aDBImpl.isReleaseOnCommitLock(lockString);
              }

            }

            locked = LockHelper.performLockAttempt(databaseInterface,
                                                                 aClass,
                                                                 null,
                                                                 aKeys,
                                                                 aInstanceName,
                                                                 shouldUnlockOnCommit,
                                                                 aLockInfo,
                                                                 true);
            failedToObtainLock = true;
          }
        }
        else
        {
          // Determine whether we should issue a warning if this class cannot support locking
          if (PREngineProvider.getExec().getSettings().getAsBoolean(
                  "compatibility/warnIfLockUnlockableInstance", true))
          {
            LockHelper.reportCannotLockUnlockableInstance(databaseInterface, aClass, aLockInfo);
          }
        }
      } // endif lock

      try
      {
        if ((!aClass.usesInheritance()) && (!aClass.usesRuleResolution()))
        {
          // If we are going to lock the thing, then it's "okay" if the caller only wants a copy if it's stale -
          //  if it doesn't give us the same page, and we were able to lock, then it's definitely stale to the database
          if (aOnlyIfStale && (locked == 0) && !checkForUpdateEvenIfLocked)   // and we grabbed the lock, so the caller's page is "fresh"
          {
            cpResultPage = (ClipboardPageAPI) aKeys;
          }
          else
          {
            // open only if stale will return null if there is no equivalent resulting page in the database
            //  as the key page it is compared to
            if (checkDeferredList)
            {
              cpResultPage = openData(aClass, aKeys, null, aInstanceName, aColumns, aOnlyIfStale, true, true, useUDF);
            }
            else
            {
              // first check cache
              cpResultPage = openData(aClass, aKeys, null, aInstanceName, aColumns, aOnlyIfStale, false, true, useUDF);

              // second pass requested, let's check the deferred operation
              if (aOnlyIfStale && checkForUpdateEvenIfLocked && cpResultPage == null)
              {
                cpResultPage = openData(aClass, aKeys, null, aInstanceName, aColumns, aOnlyIfStale, true, true, useUDF);
              }
            }
          }
        }
        else
        {
          IPAL pal = (thread == null) ? null : (IPAL)thread.getPAL();
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          PALDuration ruleTimer = (pal == null) ? null : (PALDuration) pal.getStatVal(psf.getRuleIOElapsed());

          if (pal != null)
          {
            ((PALCount) pal.getStatVal(psf.getRuleCount())).increment();
          }

          if (ruleTimer != null)
          {
            ruleTimer.startRecursiveTiming();
          }

          try
          {
            // Rule resolution needs a ruleset list. Opens by instance name or by a key page
            // without one fail here.
            if (aRuleSetList == null)
            {
              throw new IllegalStateException(
                                                 "Cannot use Rule Resolution with a standalone Database Interface");
            }

            // we need to resolve the instance
            cpResultPage = RuleResolver.resolveRule(aClass,
                                                    (aInstanceName == null) ?
                                                    DataProviderBridge.get().getInstanceName().getInstanceName(aKeys,
                                                                                             aClass) :
                                                    aInstanceName,
                                                    aRuleSetList,
                                                    aRuleSetListHash,
                                                    null,
                                                    databaseInterface);
          }
          finally
          {
            if (ruleTimer != null)
            {
              ruleTimer.stopTiming();
            }
          }
        }

        if (cpResultPage != null)
        {
          if (aCheckSecurity)
          {
            // Cross check the result page class again against Authorization
            final String className = cpResultPage.getString("pxObjClass");

              // The authorization check uses the class on the opened page, which can differ from
              // aClass.
              authorizedToOpen = ((IAuthorization) thread.getAuthorization()).
                haveAccessWithFrame(thread, className, 0, cpResultPage);


            if (authorizedToOpen == false)
            {
              String msg;

                if (aClass.usesInheritance())
                {
                  msg = StringUtils.concat( 0,
                                          "You are not authorized to open instances ",
                                          "of class ",
                                          className,
                                          ", or Rules defined on class ",
                                          cpResultPage.getString("pyClassName"));
                } else
                {
                  msg = StringUtils.concat(0,
                                           "You are not authorized to open instances ",
                                           "of class ",
                                           className);
                }

                final AuthorizationException ex = AuthorizationException.createCannotOpenException
                  (cpResultPage.getString("pzInsKey"));

                // had to add this condition to make sure no null pointer exceptions
                if (cpResultPage != null)
                {
                  msg = msg.concat(cpResultPage.getMessagesAll());
                }

                oLog.info(msg, ex);
                throw ex;
              } // blocker if authorization==false
          }
          else
          {
            // runtime security is off, so we'll pretend that it's ok to open it.
            authorizedToOpen = true;
          }
        }

        // It's possible that a lock on open now needs to be checked against whether that
        //  level of access is allowable
        if (aLock && aClass.allowsLocking() && (authorizedToLock == 'u'))
        {
          final boolean havePermission = ((IAuthorization) thread.getAuthorization()).haveAccessWithFrame(thread,
                                                                                                          aClass.getName(),
                                                                                                          1,
                                                                                                          cpResultPage);
          if (havePermission)
          {
            authorizedToLock = 'y';
          }
          else
          {
            LockHelper.reportNoPermissionToLock(aClass, aKeys, aInstanceName, aLockInfo);
            authorizedToLock = 'n';
          }
        }

        // When we finally have this answer, and if we still didn't do the lock, go ahead and do it
        // If we found the page and we desired to lock it and it did not need to be checked, lock it now
        if ((locked == -1 &&
             cpResultPage != null &&          // security performed (not resolved)
             aLock &&                         // lock requested
             aClass.allowsLocking()) &&
                 (authorizedToLock == 'y') &&
        !failedToObtainLock)
        {
          locked = LockHelper.performLockAttempt(databaseInterface,
                                                               aClass,
                                                               null, // don't need this
                                                               cpResultPage,
                                                               null, // don't need this
                                                               aUnlockOnCommit,
                                                               aLockInfo, true);
        }

        // Trim out properties we don't want on the final page (like pzPVStream)
        if (cpResultPage != null)
        {
          DatabaseImpl.trimUnwantedPropertiesFromOpenedPage(cpResultPage);

          // Mark the page read-only if it is lockable but not locked and the setting asks for it
          if (aClass.allowsLocking() && (locked == -1) && SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED)
          {
            ((ClipboardPageAPI) cpResultPage).setIsReadOnly(true);
          }

        }

        page = cpResultPage;
      }
      finally
      {
        // Determine if an unlock needs to happen because we locked the page somehow and then
        //  some authorization check didn't work out
        if (locked != -1 &&
            (cpResultPage == null ||
             authorizedToLock == 'n' ||
             !authorizedToOpen))
        {
          if (cpResultPage == null)
          {
            if (aKeys != null)
            {
              databaseInterface.getLockManager().unlock(aKeys, false);
            }
            else
            {

              // Get the handle of the instance name
              String sInsKey = InstanceName.getInstance().getHandleFromInstanceName(aClass, aInstanceName);

              // Unlock the requested instance by handle
              databaseInterface.getLockManager().unlock(sInsKey, false);
            }
          }
          else
          {
            databaseInterface.getLockManager().unlock(cpResultPage, false);
          }
        }
      }
    }
    finally
    {
      // Report that we are done now
      databaseInterface.getReporterStack().pop (reporter);
    }

    return page;
  } // open()


  /**
   * The Main method to Open an instance.
   *
   * @param aDBImpl The Database called
   * @param aInstanceHandle The instance handle of the instance to open
   * @param aCheckSecurity Indicating if the open is performed under security constraints.
   * @param aLock TRUE if the instance should be locked on open.
   * @param aUnlockOnCommit
   * @param aLockInfo The {@link StringMap} of extra data to be used in locking.
   *
   * @return The opened {@link ClipboardPage}.
   *
   * @exception DatabaseException Thrown in the case of a SQL or other database-level error.
   */
  ClipboardPage open(final DatabaseImpl aDBImpl,            // Database calling
                     final String aInstanceHandle,          // handle of the instance
                     final boolean aCheckSecurity,          // Checks Security when TRUE
                     final boolean aLock,                   // get page, and perform lock
                     final boolean aUnlockOnCommit,         // 'held', if not, 'temp'
                     final StringMap aLockInfo)             // attempt lock
    throws DatabaseException
  {
    // This open relies on the opener's own database being the caller.
    assert databaseInterface == aDBImpl;

    String instanceHandle = aInstanceHandle;

    if ((instanceHandle == null) || ("".equals(instanceHandle)))
    {
      throw new IllegalArgumentException(
                                            "A null or empty handle has been specified in the database \"open by handle\" method");
    }

    ClipboardPage page;

    // Profiler assembly
    final Reporter reporter = aDBImpl.getReporterStack().push (
      StringUtils.concat(0,
                         "open instance ",
                         instanceHandle));

    final IPRThread thread = aDBImpl.getThread();

    try
    {
      // Can't rely on aType, which might be a rule type
      final String instanceClassGroupName = DataProviderBridge.get().getInstanceName().getClassGroupFromHandle(instanceHandle);
      final EngineClassDefinition.I instanceClassGroup = DataProviderBridge.get().getClass(instanceClassGroupName);
      // First test that class definition isn't external or bad

      if ((instanceClassGroup == null) || ("".equals(((ClassDefinitionImpl)instanceClassGroup).getName())))
      {
        oLog.error("Cannot open the requested instance '" + instanceHandle + "': class or class group \"" +
                        instanceClassGroupName + " DoesNotExist");
        throw new BadClassDefinitionException(instanceClassGroupName, "class or class group " +
                                                                      instanceClassGroupName +
                                                                      " does not exist");
      }

      //  We need to get the sql to see if it is external once we know the class
      final ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(instanceClassGroup.getName(), thread);
      // Internal handles are stored in upper case
      if (!sql.isExternal() && sql.supportsPzInsKey())
      {
        instanceHandle = instanceHandle.toUpperCase();
      }


      /*
       *  Security Check Logic
       */
      char authorizedToLock = 'y';
      if (aCheckSecurity)
      {
        /* ----------------------------------------------------------------------
         * If Security is on, check for permission to lock the current context.
         *
         * Whatever happens... we will return  ...
         *
         * 'y' - yes, OK to lock this type of instance,
         * 'u' - no, getting context of page necessary,
         * 'n' - no, treat as NOT lockable (based on exceptions below),
         *   ------------------------------------------------------------------ */
        if (aLock)
        {
          if (instanceClassGroup.allowsLocking())
          {
            // Allows check the recency (ie. Resolutable) / inheritance, or other attributes
            //  to determine if proper at this level or not at all
            authorizedToLock =
                LockHelper.checkPermissionToLockBeforeInstanceIsOpened(aDBImpl, instanceClassGroup,
                                                                       instanceHandle, aLockInfo);
          }
          else
          {
            // instance class cannot be locked, so set the authorizedToLock to 'n'
            authorizedToLock = 'n';
          }
        }

      } // endif security is on

      /*
       *
       *  From here on out in this method we will add in a try...finally block so
       *  that if we lock the record and later find out that we are unauthorized
       *  to open it, we'll unlock before exiting from this method.
       */
      // Initial state is that it's not there at all
      ClipboardPage cpResultPage = null;

      boolean locked = false;

      // If the security check is completed and everything is OK (and thus we can just return)
      boolean authorizedToOpen = false;
      // If this is set to true, a lock attempt was already made, so we don't have to retry.
      boolean failedToObtainLock = false;

      // If we're doing anything with locking, go ahead and do the check now
      if (aLock)
      {
        if (instanceClassGroup.allowsLocking())
        {
          // (n == authorizedToLock) means it is known ahead of time that the
          //   record cannot be locked
          if ((authorizedToLock != 'n') && !instanceClassGroup.hasCustomLockProperties())
          {
            locked = LockHelper.performLockAttempt(aDBImpl, instanceClassGroup,
                                                                 instanceHandle,       // locking on handle
                                                                 null,                 // no key page
                                                                 null,                 // don't need this
                                                                 aUnlockOnCommit, aLockInfo, false) != -1;
            failedToObtainLock = true;
          }
        }
        else
        {
          // Determine whether we should issue a warning if this class cannot support locking
          if (PREngineProvider.getExec().getSettings().getAsBoolean(
                   "compatibility/warnIfLockUnlockableInstance", true))
          {
            LockHelper.reportCannotLockUnlockableInstance(aDBImpl, instanceClassGroup, aLockInfo);
          }
        }
      } // endif lock

      try
      {
        // We need the class of the open page if check security is requested.
        EngineClassDefinition.I instanceClass = null;

        // Check the deferred operations list first.
        final DeferredOperationsImpl.OperationImpl opForInstance = aDBImpl.getDeferredOperationsForUpdate().get(instanceHandle);
        if (opForInstance != null)
        {
          // If it is an operation that deletes or finds an error, then obviously we should return null,
          //  regardless of what was in the database
          if (opForInstance instanceof DeferredOperationsImpl.DeleteInstance)
          {
            final DeferredOperationsImpl.DeleteInstance op = (DeferredOperationsImpl.DeleteInstance) opForInstance;

            if (op.getErrorMsg() == null)
            {
              cpResultPage = null;  // The record is explicitly deleted
            }
            else
            {
              // The operation had an error, so open from the database
              cpResultPage = openData(instanceClassGroup, null, instanceHandle, null, null, false, true, true);
            }
          }
          else if (opForInstance instanceof DeferredOperationsImpl.InsertInstance)
          {
            final DeferredOperationsImpl.InsertInstance op = (DeferredOperationsImpl.InsertInstance) opForInstance;

            if (op.getErrorMsg() == null)
            {
              cpResultPage = ((DeferredOperationsImpl.InsertInstance) opForInstance).
                getInstance(); // The record is explicitly added (and has no error);
              cpResultPage = getPageCopy(cpResultPage);  //return a full copy of deferred Op instance page
            }
            else
            {
              // The operation had an error, so open from the database
              cpResultPage = openData(instanceClassGroup, null, instanceHandle, null, null, false, true, true);
            }
          }
          else if (opForInstance instanceof DeferredOperationsImpl.UpdateInstance)
          {
            final DeferredOperationsImpl.UpdateInstance op = (DeferredOperationsImpl.UpdateInstance) opForInstance;

            if (op.getErrorMsg() == null)
            {
              cpResultPage = ((DeferredOperationsImpl.UpdateInstance) opForInstance).
                getInstance(); // The record is explicitly updated (and has no errors);
              cpResultPage = getPageCopy(cpResultPage);  //return a full copy of deferred Op instance page
            }
            else
            {
              // The operation had an error, so open from the database
              cpResultPage = openData(instanceClassGroup, null, instanceHandle, null, null, false, true, true);
            }
          }
        }
        else
        {
          // If there was nothing from the deferred operations list, openData will bring the item in from
          // the cache or the database if it is not in the cache.
          cpResultPage = openData(instanceClassGroup, null, instanceHandle, null, null, false, true, true);
        }

        // Check the attributes of the opened page class
        if (cpResultPage != null)
        {
          final String className = cpResultPage.getString("pxObjClass");

          instanceClass = DataProviderBridge.get().getClassMap().getDefOrNull(className);
          if (instanceClass == null)
          {
            throw new BadClassDefinitionException(className, "Problem opening instance " +
                                                             instanceHandle +
                                                             " from the database--it has a bad instance class " +
                                                             ((className.length() == 0) ? "<none>" : className));
          }
          // A class that uses inheritance must name a known class in pyClassName. Otherwise the
          // open fails as a bad rule.
          if (instanceClass.usesInheritance())
          {
            final String objectClassName = cpResultPage.getString("pyClassName");
            final ClassDefinition def = DataProviderBridge.get().getClassMap().getDefOrNull(objectClassName);

            // Check for bad class in Rule.pyClassName.
            // Should be thrown back to the end user as a bad rule.

            if (def == null)
            {
              throw BadClassDefinitionException.createBadObjectClassException(objectClassName,
                                                                              "problem encountered when opening instance  " +
                                                                              instanceHandle + " by handle");
            }

          }
        }

        // Check the security again if it has been requested.
        if (cpResultPage != null)
        {
          if (aCheckSecurity)
          {
            authorizedToOpen = ((IAuthorization) thread.getAuthorization()).
              haveAccessWithFrame(thread, instanceClass.getName(), 0, cpResultPage);
            if (authorizedToOpen == false)
            {
              String message = instanceHandle;
              if (cpResultPage != null)
              {
                message = message.concat(cpResultPage.getMessagesAll());
              }
              final AuthorizationException ex = AuthorizationException.createCannotOpenException(message);
              oLog.info("You are not authorized to open instance " + instanceHandle + " of class " +
                             instanceClass.getName(), ex);
              throw ex;
            } // blocker if authorization==false
          }
          else
          {
            // runtime security is off, so we'll pretend that it's ok to open it.
            authorizedToOpen = true;
          }
        }

        // It's possible that a lock on open now needs to be checked against whether that
        //  level of access is allowable
        if (aLock && instanceClassGroup.allowsLocking() && (authorizedToLock == 'u') && (instanceClass != null))
        {
          final boolean havePermission = ((IAuthorization) thread.getAuthorization()).haveAccessWithFrame(thread,
                                                                                              instanceClass.getName(),
                                                                                              1,
                                                                                              cpResultPage);
          if (havePermission)
          {
            authorizedToLock = 'y';
          }
          else
          {
            // The created exception is not thrown. The refusal is reported only through aLockInfo
            // and by changing the decision to 'n'.
            AuthorizationException.createCannotModifyException(instanceHandle);
            // Report the error details if necessary
            if (aLockInfo != null)
            {
              aLockInfo.putString("ErrorMessage", "Database-Authorization-NoModifyAccess");
            }
            authorizedToLock = 'n';
          }
        }

        // Work-specific case: if a custom lock timeout applies to the opened work instance,
        //  unlock and lock again.
        if (locked && cpResultPage != null &&
                 DataProviderBridge.get().getClass("Work-").
                   isAncestorOf(cpResultPage.getClassName()))
        {
          // Check for a custom lock timeout
          if (LockHelper.getCustomLockTimeOut(aDBImpl,
                                              getClassFromKeyPage(cpResultPage).getName(), aLockInfo))
          {
            aDBImpl.getLockManager().unlock(instanceHandle, false);
            locked = LockHelper.performLockAttempt(aDBImpl,
                            getClassFromKeyPage(cpResultPage),
                            instanceHandle,       // locking on handle
                            null,                 // no key page
                            null,                 // don't need this
                            aUnlockOnCommit, aLockInfo, false) != -1;
          }
        }

        // When we finally have this answer, and if we still didn't do the lock, go ahead and do it
        // If we found the page and we desired to lock it and it did not need to be checked, lock it now
        if ((!locked &&
             cpResultPage != null &&          // security performed (not resolved)
             aLock &&                         // lock requested
             instanceClassGroup.allowsLocking()) && (authorizedToLock == 'y') &&
            !failedToObtainLock)
        {
          locked = LockHelper.performLockAttempt(aDBImpl,
                                                 instanceClassGroup,
                                                 null, // don't need this
                                                 cpResultPage,
                                                 null, // don't need this
                                                 aUnlockOnCommit,
                                                 aLockInfo,
                                                 true) != -1;
        }

        // Trim out properties we don't want on the final page (like pzPVStream)
        if (cpResultPage != null)
        {
          DatabaseImpl.trimUnwantedPropertiesFromOpenedPage(cpResultPage);

          // Mark the page read-only if it is lockable but not locked and the setting asks for it
          if (instanceClassGroup.allowsLocking() && !locked && SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED)
          {
            ((ClipboardPageAPI) cpResultPage).setIsReadOnly(true);
          }
        }

        page = cpResultPage;
      }
      finally
      {
        // Determine if an unlock needs to happen because we locked the page somehow and then
        //  some authorization check didn't work out
        if (locked && (cpResultPage == null || authorizedToLock == 'n' || !authorizedToOpen))
        {
          aDBImpl.getLockManager().unlock(instanceHandle, false);
        }
      }

    }
    finally
    {
      // Report that we are done now
      aDBImpl.getReporterStack().pop (reporter);
    }

    return page;
  } // open() Handle

  // Returns a copy of a page from the deferred operations list, unless the setting disables copying
  private ClipboardPage getPageCopy(final ClipboardPage cpResultPage)
  {
    // When the setting turns copying off, the operation's own page is returned, and changes made
    // by the caller reach the pending operation.
    if (!PREngineProvider.getExec().getSettings().getAsBoolean("database/returnPageCopyFromDefOpsList", true))
    {
      return cpResultPage;
    }

    ClipboardPage copyPage = null;
    if (null != cpResultPage)
    {
      // correctly copy pages with validate and clone on write flags set to false
      copyPage = cpResultPage.copy(false, false);
    }
    return copyPage;
  }

  /**
   * The Main method to Open a class by Name.
   *
   * @param aDBImpl
   *          The Database called
   * @param aInstanceClass
   * @param aInstanceName
   *          The instance name to open
   * @param aCheckSecurity
   *          Indicating if the open is performed under security constraints.
   * @return The opened {@link ClipboardPage}.
   * @exception DatabaseException
   *              Thrown in the case of a SQL or other database-level error.
   */
  ClipboardPage open(final DatabaseImpl aDBImpl, // Database calling
                     final String aInstanceClass, final String aInstanceName, // instance Name to open
                     final boolean aCheckSecurity) // Checks Security when TRUE
      throws DatabaseException
  {
    final EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClassMap().getDefOrNull(aInstanceClass);
    IPRThread thread = aDBImpl.getThread();

    if (instanceClass == null)
    {
      oLog.error("Cannot open the requested instance: class " + aInstanceClass + " does not exist");
      throw new BadClassDefinitionException(aInstanceClass, "class " + aInstanceClass + " does not exist");
    }

    RulesetList rulesetList = null;
    String sRuleSetListHash = null;

    if (thread != null)
    {
      rulesetList = ((IAuthorization) thread.getAuthorization()).getRuleSets();
      rulesetList.makeSureBaseRulesetIsIncluded();
      sRuleSetListHash = ((IAuthorization) thread.getAuthorization()).getEncodedRuleSetList();
    }

    // By-name opens never lock, never use "open if stale" and never request columns, and they do
    // check the deferred list.
    return open(aDBImpl, instanceClass, null, aInstanceName, rulesetList, sRuleSetListHash, aCheckSecurity, false,
                false, false, null, null, false, true, false, false);
  }

  /**
   * The Main method to Open the default instance.
   *
   * @param aDBImpl The Database called.
   * @param aKeys The {@link StringMap} of the keys.
   *
   * @param aCheckSecurity TRUE if a security check should be performed.
   *
   * @return The opened ClipboardPage or NULL if no page is found.
   *
   * @exception DatabaseException Thrown if a SQL or other database-level error occurs.
   */
  ClipboardPage openDefault(final DatabaseImpl aDBImpl, final StringMap aKeys, final boolean aCheckSecurity)
      throws DatabaseException
  {
    IPRThread thread = aDBImpl.getThread();
    // This assumes a thread with an authorization and a PAL for rule classes; openDefault has no
    // null checks for these.
    RulesetList rulesetList = ((IAuthorization) thread.getAuthorization()).getRuleSets();
    rulesetList.makeSureBaseRulesetIsIncluded();
    String sRuleSetListHash = ((IAuthorization) thread.getAuthorization()).getEncodedRuleSetList();

    final String instanceClassName = aKeys.getString("pxObjClass");

    if ((instanceClassName == null) || ("".equals(instanceClassName)))
    {
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    final EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClassMap().getDef(instanceClassName);

    // Not allowed to refer to an external class, or something that you can't have instances of
    if (instanceClass.canWriteInstances() == false)
    {
      throw BadInputException.createClassCannotHaveInstancesException
        (instanceClassName,
         "Cannot open an instance of class " + instanceClassName);
    }

    ClipboardPage resultPage = null;

    if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
    {
      // Classes that use neither inheritance nor rule resolution are read directly, with the
      // deferred list and cache checked. Other classes go through default rule resolution.
      resultPage = openData(instanceClass, aKeys, null, null, null, false, true, true);
    }
    else
    {
      // OK: take care of the PAL, since this is a rule
      IPAL pal = (IPAL)thread.getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      PALDuration ruleTimer = (PALDuration) pal.getStatVal(psf.getRuleIOElapsed());
      ((PALCount) pal.getStatVal(psf.getRuleCount())).increment();
      ruleTimer.startRecursiveTiming();

      try
      {
        final String instanceName = DataProviderBridge.get().getInstanceName().
          getInstanceName(aKeys, instanceClass);

        resultPage = RuleResolver.openDefaultRule(instanceClass,
                                                  instanceName,
                                                  rulesetList,
                                                  sRuleSetListHash,
                                                  aDBImpl);
      }
      finally
      {
        ruleTimer.stopTiming();
      }
    }

    // Check to make sure we can open the page
    if (resultPage != null && aCheckSecurity)
    {
      final String className = resultPage.getString("pxObjClass");
      if (!((IAuthorization) thread.getAuthorization()).haveAccessWithFrame(thread, className, 0, resultPage))
      {
        final AuthorizationException ex = AuthorizationException.createCannotOpenException
          (resultPage.getString("pzInsKey"));
            oLog.info("You are not authorized to open instances of class " +
                           className + ".", ex);
        throw ex;
      }
    }

    // Some attributes aren't ever supposed to be on a page when opened
    if (resultPage != null)
    {
      DatabaseImpl.trimUnwantedPropertiesFromOpenedPage(resultPage);
    }

    return resultPage;
  } // open() default

  /**
   * Opens the first result of the open query of the SQL rule for an RDB class.
   *
   * @param aDBImpl
   *          The Database
   * @param aObjectClass
   *          The RDB class id
   * @param aRequestType
   *          The request type of the SQL rule
   * @param aAccessMethod
   *          The access method of the SQL rule
   * @param aCheckSecurity
   *          Indicating if the open is performed under security constraints.
   * @return The first result page, or null if the query returned no rows.
   * @exception DatabaseException
   *              Thrown in the case of a SQL or other database-level error.
   */
  static ClipboardPage openRDB(final DatabaseImpl aDBImpl,
                                 final String aObjectClass,
                                 final String aRequestType,
                                 final String aAccessMethod,
                                 final boolean aCheckSecurity)
      throws DatabaseException
  {
    final Reporter reporter = aDBImpl.getReporterStack().push(
      StringUtils.concat(0,
                         "open RDB: ",
                         aObjectClass,
                         " ",
                         aRequestType,
                         " ",
                         aAccessMethod));

    aDBImpl.getThread();

    try
    {
      // The flag is always false on entry, so the class lookup always runs.
      boolean ruleConnectSQLExists = false;

      ClipboardPage rdbRulePage = null;

      try
      {
        final StringMap rdbKeys = new HashStringMap();

        // Check to see if Rule-Connect-SQL exists
        if (ruleConnectSQLExists == false)
        {
          ruleConnectSQLExists =
                  (DataProviderBridge.get().getClassMap().getDefOrNull("Rule-Connect-SQL") != null);
        }

        // Rule-Connect-SQL is tried first when the class exists. Rule-RDB-SQL is the fallback, and
        // failing both throws BadInputException.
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
          // If it did not resolve, then try storing the connect string in a "real" class
          // called Rule-RDB-SQL
          debugLog("Rule-Connect-SQL rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod +
                               NOTFOUND_LOOKUP_IN_RULE_RDBSQL);

          rdbKeys.putString("pxObjClass", RULE_RDBSQL);
          rdbKeys.putString("pyClassName", aObjectClass);
          rdbKeys.putString("pyRWAccess", aAccessMethod);
          rdbKeys.putString("pyRequestType", aRequestType);

          rdbRulePage = aDBImpl.open(rdbKeys, false);

          if (rdbRulePage == null)
          {
            oLog.error(RULE_RDB_SQLRULE + aObjectClass + " " + aRequestType + " " + aAccessMethod +
                            NOTFOUND);
            throw new BadInputException(CANNOT_FIND_RDBRULE + aObjectClass + " " + aRequestType + " " +
                                        aAccessMethod);
          }
        }
      }
      catch (BadClassDefinitionException ex)
      {
        oLog.error(RDBOPEN_ON_BADCLASS + aObjectClass, ex);
        throw ex;
      }
      catch (DatabaseException ex)
      {
        oLog.error(PROBLEM_TOOPEN_RDBRULE + aObjectClass + " " + aRequestType + " " +
                        aAccessMethod + ": " +
                        ex.getMessage(), ex);
        throw ex;
      }

      // Get the query value
      final String handlerFlow = rdbRulePage.getString(PYHANDLER_FLOW);
      final String sql = rdbRulePage.getString("pyOpenSQL");
      ClipboardPage listPage = ClipboardPageFactoryImpl.acquire();
      listPage.putString("pySQLSourcePropertyName", "pyOpenSQL");
      listPage.putString("pxObjClass", "Code-Pega-List");
      listPage.putString("pyObjClass", aObjectClass);

      final int resultCount = DBQueryExecutor.executeRDB(aDBImpl,
                                                         sql,
                                                         listPage,
                                                         handlerFlow,
                                                         false,
                                                         false,
                                                         null);
      // Only the first result is returned, even if the query returned more rows.
      if (resultCount == 0)
      {
        // No instance was found
        return null;
      }

      final ClipboardPage page = listPage.getPage(".pxResults(1)");
      return page;
    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  } // openRDB()


  /**
   * @param aDBImpl is the database implementation
   * @param aInstancePage is the map that represents the selected instance
   * @param aColumn is the affect column to be opened.
   * @param aCheckSecurity allows the user to perform security checks
   * @return The opened {@link ClipboardPage}.
   *
   *  @exception DatabaseException Thrown in the case of a SQL or other database-level error.
   */
  private ClipboardPage open(final DatabaseImpl aDBImpl,          // Database calling
                               final StringMap aInstancePage,       // Class
                               final String aColumn,                //column to be opened
                               final boolean aCheckSecurity,        // Checks Security when TRUE
                               final boolean useUDF)
    throws DatabaseException
  {
    IPRThread thread = aDBImpl.getThread();
    RulesetList rulesetList = null;
    String sRuleSetListHash = null;

    // So far we are only checking to see if there is a single property being evaluated
    // and we aren't doing any locking.
    if (thread != null)
    {
      rulesetList = ((IAuthorization) thread.getAuthorization()).getRuleSets();
      rulesetList.makeSureBaseRulesetIsIncluded();
      sRuleSetListHash = ((IAuthorization) thread.getAuthorization()).getEncodedRuleSetList();
    }

    // A single column is passed as a one-element array. The deferred list is checked, and nothing
    // is locked.
    return open(aDBImpl, getClassFromKeyPage(aInstancePage), aInstancePage, null,
                rulesetList, sRuleSetListHash,
                aCheckSecurity, false, false, false,
                null, aColumn != null ? new String[] {aColumn} : null, useUDF, true, false, false);

  }

  /**
   * @param aDBImpl is the implementing database.
   * @param aKeys is a map that contains the intended record.
   * @param aColumns is a set of strings to report the properties to be opened.
   * @param aFailIfUnExposed fail if record not exposed.
   * @return The opened {@link ClipboardPage}.
   *
   *  @throws DatabaseException Thrown if there is a SQL or database-level problem.
   */
  ClipboardPage openSelectedColumns(final DatabaseImpl aDBImpl,
                                    final StringMap aKeys,
                                    final String[] aColumns,
                                    final boolean aFailIfUnExposed)
    throws DatabaseException
  {
    // if only certain properties are being requested, we need to only return with those.
    //   We will do this by expecting the caller to know what properties are exposed.  We
    //   will throw an exception if the user tries to get at a nonexposed property and asked
    //   for that, otherwise the whole instance is opened
    final String instanceClassName = aKeys.getString("pxObjClass");
    // Added for rule resolution
    final IPRThread thread = aDBImpl.getThread();

    // Need this meaty error message
    if ((instanceClassName == null) || ("".equals(instanceClassName)))
    {
      oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
      throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    final EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClass(instanceClassName);

    if (instanceClass == null)
    {
      oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist");
      throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName +
                                                               " does not exist");
    }

    // Not allowed to refer to an external class, or something that you can't have instances of
    if (instanceClass.canWriteInstances() == false)
    {
      throw BadInputException.createClassCannotHaveInstancesException
        (instanceClassName,
         "Cannot open an instance of class " + instanceClassName);
    }

    final String unexposedProperty = arePropertiesExposed(instanceClass, aColumns, aDBImpl);
    ClipboardPage result = null;
    boolean bReadBlob = false;

    if (unexposedProperty == null)
    {
      if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
      {
        result = openData(instanceClass, aKeys, null, null, aColumns, false, true, true);
      }
      else
      {
        // OK: take care of the PAL, since this is a rule
        IPAL pal = (IPAL)thread.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        PALDuration ruleTimer = (PALDuration) pal.getStatVal(psf.getRuleIOElapsed());
        ((PALCount) pal.getStatVal(psf.getRuleCount())).increment();
        ruleTimer.startRecursiveTiming();

        try
        {
          final String instanceName = DataProviderBridge.get().getInstanceName().
            getInstanceName(aKeys, instanceClass);

          RulesetList rulesetList = ((IAuthorization) thread.getAuthorization()).getRuleSets();
          rulesetList.makeSureBaseRulesetIsIncluded();
          String sRuleSetListHash = ((IAuthorization) thread.getAuthorization()).getEncodedRuleSetList();

          result = RuleResolver.resolveRuleAndGetSelectedProperties(instanceClass, instanceName,
                                                                    rulesetList, sRuleSetListHash, aColumns, aDBImpl);
        }
        finally
        {
          ruleTimer.stopTiming();
        }
      }

      if (result == null)
      {
        // No instance was found
        return null;
      }

      for (String aColumn:aColumns) {
        // A requested value ending in "+" is treated as needing the stored blob. That branches to
        // the single-column or whole-instance open below, even when all the columns are exposed.
        if ((result.getString(aColumn) != null) && result.getString(aColumn).endsWith("+"))
        {
          bReadBlob = true;
          break;
        }
      } // end for each requested column
    } // end if no unexposed property

    // If there are no unexposed properties and no blobs to read, then just return the page
    if ((unexposedProperty == null) && (bReadBlob == false))
    {
      // Mark the page read-only if the class is lockable and the setting asks for it
      if ((result != null) && (instanceClass.allowsLocking()) &&
          SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED &&
          (result instanceof ClipboardPage))
      {
        ((ClipboardPageAPI) result).setIsReadOnly(true);
      }

      return result;
    }
    else if ((unexposedProperty != null) && aFailIfUnExposed)
    {
      throw new BadInputException((Throwable) null, "Database-BadInput-PropertyNotExposed",
                                  new String[] {unexposedProperty, instanceClass.getName()}, 30, null, null);
    }
    else
    {
      final boolean noInheritanceOrRules = !instanceClass.usesInheritance() && !instanceClass.usesRuleResolution();

      // If there is a single atomic property in the property list then do the optimized open
      if (noInheritanceOrRules && (aColumns != null) && (aColumns.length == 1) &&
          (PropertyReferenceImpl.getNameIfAtomic(aColumns[0]) != null))
      {
        // Sadly enough, we need to do some amount of processing just to determine that we want to do
        // an unblocked open.  At a minimum, we need to get the ClassSQL first
        final EngineClassDefinition.I aClass = Opener.getClassFromKeyPage(aKeys);
        final ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(aClass.getName(), aDBImpl.getThread());
        final EngineDatabaseTable table = (EngineDatabaseTable) sql.getTable();
        final DatabaseTableKey tableKey = new DatabaseTableKey(table);

        // If the table has a stream and the UDF is configured, read the property through the UDF
        if (TableInformationMapImpl.getDBTableMap().get(tableKey, aDBImpl).hasStream() && !sql.isExternal() && (new JDBCConfigurationSettings()).getUDFConfig(table.getDBName()))
        {
          result = open(aDBImpl, aKeys, aColumns[0], false, true);
          if (result != null)
          {
            ((ClipboardPageAPI) result).setIsShortcut(true);
          }

          return result;
        }
      }

      // Otherwise we just open the whole thing
      return aDBImpl.open(aKeys, false, false, false, null);
    }
  } // openSelectedColumns()


  /**
   * Logs a debug message if debug logging is enabled.
   *
   * @param msg The message
   */
  private static void debugLog(String msg)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug(msg);
    }
  }

} // Open
