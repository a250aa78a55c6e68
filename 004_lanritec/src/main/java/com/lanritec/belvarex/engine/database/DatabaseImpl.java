/*
 * Runs a thread's database work: it reads shared settings once per load, sets up the shared
 * connection manager, table map and class map on first construction, and then applies queued
 * operations when commit is called. The static initializer calls pzInitializeDBI, which fills the
 * static lock and alert settings and resets gIsInit. Later, the first constructor to find gIsInit
 * false builds the global state under the class lock. commit passes mDeferredOps and
 * mReleaseOnCommitLockSet to processUpdates, which retries attemptToProcessUpdates after some
 * connection failures. attemptToProcessUpdates runs triggers, marks the cache, checks out
 * connections, checks locks, performs and commits the operations, and rolls back if any step
 * fails. Both collections are cleared after every processing attempt, and mExecutingUpdate is true
 * only while the operations run.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.CacheException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Each instance serves one thread context, held in mThread, while the connection manager, the init
 * flag and the lock and alert settings are static and shared by every instance.
 */
public final class DatabaseImpl implements PegaDatabase
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: DatabaseImpl.java,v 1.353.2.2 2007/05/15 17:28:13 jdoe Exp $");

    /**
     * A single logger shared by all instances, used for init reports, lock-manager failures and
     * commit errors.
     */
    private static final LogHelper oLog = new LogHelper(DatabaseImpl.class);

    // When true, locks must be held on instances that are deleted or were opened
    // from the database before they can be committed.
    private boolean mRequireLocksForCommit;

    // Whether pages are set read-only when they are not locked.
    private static boolean SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED;

    // Maximum number of lock attempts.
    private static int gLockAttemptsMax;

    // Delay, in milliseconds, between lock attempts.
    private static int gLockAttemptRetryMS;

    // Operation time, in milliseconds, above which an alert is raised.
    private static long OP_TIME_THRESHOLD;

    //Format and time zone to be used when writing datetime values to the DB.
    public static final TimeZone oDefaultTimeZone = TimeZone.getTimeZone("GMT");
    /**
     * The pattern writes a four-digit year, month and day, a literal T, hours, minutes and
     * seconds, a literal dot, three millisecond digits and then the zone name.
     */
    public static final String sDateFormat = "yyyyMMdd'T'HHmmss'.'SSS z";

    /**
     * Stays false until a constructor finishes global initialization without an exception.
     * pzInitializeDBI sets it back to false, so the next constructor runs global initialization
     * again.
     */
    private static boolean gIsInit = false;
    /**
     * Set during the first global initialization and set to null by shutdown.
     */
    private static ConnectionManager gConnectionManager;
    private static final String sBaseRulesetName = "Pega-RULES";
    static final int DEFAULT_LIST_MAX_RESULT_COUNT = 50;

    /**
     * This may be null. In that case the constructor creates no lock manager and no trace
     * settings, and commit records no PAL statistics and calls no generateTransactionId.
     */
    private final PRThreadImpl mThread;
    /**
     * Holds the operations queued until commit; commit and processUpdates both clear it once
     * processing ends.
     */
    private DeferredOperations mDeferredOps = new DeferredOperations(this);

    // the set of locks that are released when the commit completes
    private final Set mReleaseOnCommitLockSet = new HashSet();

    /**
     * Stays null when there is no thread context or when the LockManagerImpl constructor throws;
     * attemptToProcessUpdates then skips the lock check.
     */
    private LockManagerImpl mLockManager;

    // whether instances are validated on save
    private boolean mValidateInstances;

    /**
     * Holds this thread's connections; attemptToProcessUpdates asks it whether a transaction is
     * open and rolls that transaction back on failure.
     */
    private ThreadConnectionStore mConnectionStore;

    private boolean mPerformingTriggers = false;

    private boolean mRuleConnectSQLExists = false;

    /**
     * Every push returns a Reporter that the caller pops in a finally block, as the constructor
     * and commit do, so the stack stays balanced when an exception is thrown.
     */
    private final Reporter.Stack mReporterStack = new Reporter.Stack(this);

    private String mUniqueSystemId = null;

    private static final int LOCK_ATTEMPT_NO_LOCK_REQUIRED = 0;
    private static final int LOCK_ATTEMPT_UNABLE_TO_LOCK = 1;
    private static final int LOCK_ATTEMPT_DO_CUSTOM_LOCKING = 2;
    private static final int LOCK_ATTEMPT_GOT_LOCK = 4;

    /**
     * Set just before connections are checked out for updates and cleared in the outermost finally
     * of attemptToProcessUpdates; executingUpdate reports it.
     */
    private boolean mExecutingUpdate = false;

    // alert thresholds for the bytes input per interaction (stored in bytes)
    private static boolean gAlertInteractionByteEnabled = Settings.getAsBoolean("alerts/database/interactionbytethreshold/enabled", true);
    /**
     * The setting is given in MB and stored in bytes, so the default of 50 becomes 50,000,000.
     */
    private static int gAlertInteractionByteWarnMB = Settings.getAsInt("alerts/database/interactionbytethreshold/warnmb", 50) * 1000000;
    /**
     * The default of -1 becomes -1,000,000. That is not positive, so the constructor reports no
     * error threshold.
     */
    private static int gAlertInteractionByteErrorMB = Settings.getAsInt("alerts/database/interactionbytethreshold/errormb", -1) * 1000000;

    /**
     * Runs once when the class loads, so the static lock and threshold settings are filled before
     * any constructor reads them.
     */
    static
    {
        // our default 'Settings' values
        pzInitializeDBI();
    }

    public boolean executingUpdate() { return mExecutingUpdate; }

    // initialize those items that come from the settings
    public static final void pzInitializeDBI()
    {
        // Off unless the setting is true.
        SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED = Settings.getAsBoolean("/database/readonlywhennotlocked", false);

        // Defaults to 3 attempts; the setting is limited to 1 through 100, and the message is used
        // for values outside that range.
        gLockAttemptsMax = Settings.getAsInt(
            "/database/maxlockattempts", 3, "Lock Attempts must be between 1 and 100", 1, 100 );
        // Defaults to 250 ms between attempts; the setting is limited to 100 through 5000.
        gLockAttemptRetryMS = Settings.getAsInt(
            "/database/lockattemptdelayms", 250, "Lock Attempt delay must be between 100 and 5000", 100, 5000 );

        // Defaults to 500 ms; getOpTimeThreshold hands this value to callers.
        OP_TIME_THRESHOLD = Settings.getAsInt( "alerts/database/operationtimethreshold", 500 );

        // Because the flag is reset here, calling this method again makes the next constructor
        // rebuild the connection manager, table map and class map.
        gIsInit = false;

        // Register our shutdown handler with the shutdown registry.
        Method method = ShutdownHandlerRegistry.getHandlerMethod( DatabaseImpl.class, "shutdown" );
        // The static shutdown method is found by name and registered, so the shared connection
        // manager reference is dropped at shutdown.
        ShutdownHandlerRegistry.register(method, null, "pzInitializeDBI");
    }

    /**
     * This method will be called on shutdown.
     */
    public static final void shutdown()
    {
        gConnectionManager = null;
    }

    /**
     * Sets the per-instance lock policy and validation flag, does the one-time global setup if it
     * is still pending, and then creates the lock manager and trace settings when a thread context
     * is given.
     */
    public DatabaseImpl(PRThreadImpl aThreadCtxt) throws ConfigurationException
    {
        mThread = aThreadCtxt;
        boolean needToCleanUpLocks = false;
        mConnectionStore = new ThreadConnectionStore(this);

        // Default is "Advanced", i.e. do require locks to be in place when performing an update operation
        String value = Settings.getSetting( "database/transactionallockmanagement", "Advanced" );
        // The match ignores case, so "standard" also turns the requirement off. "Advanced" and
        // every other value turn it on, and a value that is neither is logged as a warning.
        if (value.equalsIgnoreCase("Standard"))
        {
            mRequireLocksForCommit = false;
        }
        else
        {
            mRequireLocksForCommit = true;
            if (!value.equalsIgnoreCase("Advanced"))
            {
                oLog.warnForced( "Invalid value for belvarex.xml setting database/transactionalLockManagement = \"" + value + "\"" );
                oLog.warnForced( "\tshould be \"Standard\" or \"Advanced\"" );
                oLog.warnForced( "\tassuming the default - \"Advanced\"" );
            }
        }

        // The setting can only switch validation on; the field otherwise keeps its default of
        // false.
        if ( Settings.getAsBoolean( "compatibility/validateonsave", false ) )
            mValidateInstances = true;

        // The global steps run only while gIsInit is false, and the reporter pushed here is popped
        // in finally even when initialization throws.
        if ( !gIsInit )
        {
            Reporter reporter = mReporterStack.push( "database initialization" );

            try
            {
                // Locking on the class makes threads that construct instances at the same time run
                // these global steps one at a time.
                synchronized ( DatabaseImpl.class )
                {
                    try
                    {
                        // report on the byte alert thresholds if enabled
                        if ( gAlertInteractionByteEnabled )
                        {
                            // Only positive thresholds are printed, and each is divided back into
                            // MB, so 50,000,000 prints as 50M.
                            if (gAlertInteractionByteErrorMB > 0 )
                                oLog.infoForced( "Bytes input per interaction error threshold:\t" + ( gAlertInteractionByteErrorMB / 1000000 ) + "M" );

                            if (gAlertInteractionByteWarnMB > 0 )
                                oLog.infoForced( "Bytes input per interaction warning threshold:\t" + ( gAlertInteractionByteWarnMB / 1000000 ) + "M" );
                        }
                        else
                        {
                            oLog.infoForced( "Bytes input per interaction alert disabled" );
                        }

                        // The connection manager must exist before the table map is initialized,
                        // because that step is handed the same manager.
                        gConnectionManager = ConnectionManager.getInstance(aThreadCtxt);

                        dumpDBInfo();

                        // load the table mappings first, then the class map
                        TableInformationMap.getDBTableMap().init(gConnectionManager);

                        ClassMap.getClassMap().init(aThreadCtxt);

                        // Only the constructor call that did the global setup sees this flag as
                        // true, so leftover system locks are released at most once per
                        // initialization.
                        needToCleanUpLocks = true;

                        if ( !Settings.getAsBoolean( "compatibility/warnIfLockUnlockableInstance", true ) )
                            oLog.infoForced( "Not providing warnings when attempting to lock instances of unlockable classes, due to compatibility setting" );

                    }
                    catch (ConfigurationException e)
                    {
                        oLog.error( "Problem reading class definitions: " + e.getMessage() );
                        // The ConfigurationException is logged and rethrown unchanged, since the
                        // constructor declares it.
                        throw e;
                    }
                    catch (DatabaseException e)
                    {
                        // The constructor does not declare DatabaseException, so this failure is
                        // wrapped in the runtime PRRuntimeError, with the original as its cause.
                        throw new PRRuntimeError("Problem initializing Connection Manager", e);
                    }
                }

                // Because this is reached only when the synchronized block completes, a failed
                // initialization is tried again by the next constructor.
                gIsInit = true;
            }
            finally
            {
                mReporterStack.pop(reporter);
            }
        }

        try
        {
            // the lock manager is only needed when there is a thread context
            if (aThreadCtxt != null)
            {
                // The lock manager is given this instance, so it works with this thread's database
                // object.
                mLockManager = new LockManagerImpl(this);

                // after the first initialization, release any leftover system locks
                if (needToCleanUpLocks)
                    mLockManager.releaseSystemLocks();
            }
        }
        catch (DatabaseException e)
        {
            // The failure is only logged. If the constructor threw, mLockManager stays null; if
            // releaseSystemLocks threw, the manager is kept.
            oLog.error("Problem initializing lock manager: " + e.getMessage());
        }

        if (aThreadCtxt != null)
            setUpInitialTraceSettingsForRequestor(aThreadCtxt);
    }

    /**
     * Drops the references to the per-instance helpers: the connection store, the deferred queue,
     * the lock manager and the system id.
     */
    public void diagnosticDestroy()
    {
        mConnectionStore = null;
        mDeferredOps = null;
        mLockManager = null;
        mUniqueSystemId = null;
    }

    /**
     * Adds a pyDBTraceSettings page to the requestor page once, with an event-display entry and a
     * stack-trace entry for each Reporter operation. An existing page is left as it is.
     */
    private void setUpInitialTraceSettingsForRequestor(PRThread aThread)
    {
        try
        {
            // If Data-DBTraceSettings is not defined, this throws BadClassDefinitionException,
            // which is caught below, so no trace page is created.
            ClassMap.getClassMap().getDef("Data-DBTraceSettings");

            ClipboardPage requestorPage = aThread.getRequestorPage();

            if (requestorPage.getIfPresent("pyDBTraceSettings") != null)
                return;

            ClipboardPage settings = requestorPage.getPage("pyDBTraceSettings");
            settings.putString("pxObjClass","Data-DBTraceSettings");
            ClipboardProperty settingProperty = settings.getProperty("pyShowEvents");
            ClipboardProperty stackTraceProperty = settings.getProperty("pyStackTraceForEvents");
            // Each operation gets pyShowEvents set to "true" and pyStackTraceForEvents set to
            // "false", keyed by the operation's string form.
            Iterator eventTypeIter = Reporter.Operation.getAllOperations().iterator();
            while( eventTypeIter.hasNext() )
            {
                Reporter.Operation eventType = (Reporter.Operation)eventTypeIter.next();
                settingProperty.add(eventType.toString(),"true");
                stackTraceProperty.add(eventType.toString(),"false");
            }
            ClipboardProperty requestorPageProperty = requestorPage.getProperty("pyDBTraceSettings");
            requestorPageProperty.setEntryCode("S!N");
            requestorPageProperty.getPageValue().getProperty("pyShowEvents").setEntryCode("gSN");
            requestorPageProperty.getPageValue().getProperty("pyStackTraceForEvents").setEntryCode("gSN");
        }
        catch (BadClassDefinitionException b) {}
    }

    public static long getOpTimeThreshold()
    {
        return OP_TIME_THRESHOLD;
    }

    /**
     * The cache is a shared singleton, so clearing it affects every DatabaseImpl instance, not
     * just this thread.
     */
    public final void clearCache()
    {
        CacheContainer.getInstance().clear();
    }

    public LockManager getLockManager()
    {
        return mLockManager;
    }


    /**
     * Applies every queued operation and records timing, row and commit counts in the thread's
     * PAL. The queue, the release-on-commit lock set and the transaction id are reset whether or
     * not processing succeeds.
     */
    public void commit() throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException
    {
        Reporter reporter = mReporterStack.push( "high-level commit" );

        try
        {
            PALImpl pal = (mThread == null) ? null : (PALImpl)mThread.getPAL();
            PALDuration commitTimer = (pal == null) ? null : (PALDuration)pal.getStatVal(PALStatistic.oCommitElapsed);
            PALCount commitRowCount = (pal == null) ? null : (PALCount)pal.getStatVal(PALStatistic.oCommitRowCount);
            // Stays 0 if processUpdates throws, so a failed commit adds no rows but is still
            // counted as a commit.
            int highLevelOpCount = 0;
            PALCount commitCount=(pal == null) ? null : (PALCount)pal.getStatVal(PALStatistic.oCommitCount);

            if (commitTimer != null)
                commitTimer.startTiming();

            try
            {
                // This check runs before the inner try. If it throws, the queue and the lock set
                // are left as they are, and only the PAL statistics are updated.
                failIfBadDeferredOperation();

                try
                {
                    highLevelOpCount = processUpdates(mDeferredOps, mReleaseOnCommitLockSet, true /* aPerformingCommit */ );
                }
                finally
                {
                    // These collections are cleared even if processUpdates throws, so the next
                    // transaction starts empty.
                    mDeferredOps.clear();
                    mReleaseOnCommitLockSet.clear();

                    if (mThread != null)
                        mThread.generateTransactionId(null,false);
                }
            }
            finally
            {
                if (pal != null)
                {
                    // These statistics come from the PAL and are null when the thread has no PAL,
                    // so they are only updated when a PAL is present.
                    commitTimer.stopTiming();
                    commitRowCount.add( highLevelOpCount );
                    commitCount.increment();
                }
            }
        }
        finally
        {
            mReporterStack.pop(reporter);
        }
    }


    /**
     * Examine the queue of deferred operations, and throw an exception if any of them
     * has already failed.
     *
     * @throws DatabaseException
     */
    private void failIfBadDeferredOperation() throws DatabaseException
    {
        // Only insert, update and delete operations are checked; other kinds are skipped. The
        // first one with an error message stops the commit with DatabaseException code 30.
        Iterator opIter = mDeferredOps.getOps().iterator();
        while (opIter.hasNext())
        {
            DeferredOperations.Operation op = (DeferredOperations.Operation)opIter.next();
            
            if ( op instanceof DeferredOperations.InsertInstance )
            {
                DeferredOperations.InsertInstance insertOp = (DeferredOperations.InsertInstance)op;
                // The description uses pzInsKey when it is set. If it is missing or empty, the
                // class is named instead, so an empty key on class X gives "an instance of class
                // X".
                String instanceDescr = insertOp.getInstance().getStringIfPresent( "pzInsKey" );
                if ( instanceDescr == null || instanceDescr.length() == 0 )
                    instanceDescr = StringUtils.concat(0, "an instance of class ", insertOp.getInstance().getString("pxObjClass"));
                else
                    instanceDescr = StringUtils.concat(0, "instance ", instanceDescr);

                // A non-null error message marks the deferred step as failed; the exception is
                // logged with its stack trace when there is one, and only the message otherwise.
                if ( insertOp.getErrorMsg() != null )
                {
                    oLog.error( "A commit cannot be performed because a deferred save of " + instanceDescr + " failed" );
                    if (insertOp.getException() == null) {
                        oLog.error( "\tThe deferred save failed with message: " + insertOp.getErrorMsg() );
                    }
                    else {
                        oLog.error( "\tThe deferred save failed with the following exception", insertOp.getException() );
                    }
                    
                    throw new DatabaseException( null /* aSQL */, 30, "A commit cannot be performed because a deferred save of " + instanceDescr + " failed", null /* lprException */, null /* sqlException */ );
                }
            }
            else if ( op instanceof DeferredOperations.UpdateInstance )
            {
                DeferredOperations.UpdateInstance updateOp = (DeferredOperations.UpdateInstance)op;
                String instanceDescr = updateOp.getInstance().getStringIfPresent( "pzInsKey" );
                if ( instanceDescr == null || instanceDescr.length() == 0 )
                    instanceDescr = StringUtils.concat(0, "an instance of class ", updateOp.getInstance().getString("pxObjClass"));
                else
                    instanceDescr = StringUtils.concat(0, "instance ", instanceDescr);

                if ( updateOp.getErrorMsg() != null )
                {
                    oLog.error( "A commit cannot be performed because a deferred save of " + instanceDescr + " failed" );
                    if (updateOp.getException() == null) {
                        oLog.error( "\tThe deferred save failed with message: " + updateOp.getErrorMsg() );
                    }
                    else {
                        oLog.error( "\tThe deferred save failed with the following exception", updateOp.getException() );
                    }
                    
                    throw new DatabaseException( null /* aSQL */, 30, "A commit cannot be performed because a deferred save of " + instanceDescr + " failed", null /* lprException */, null /* sqlException */ );
                }
            }
            else if ( op instanceof DeferredOperations.DeleteInstance )
            {
                DeferredOperations.DeleteInstance deleteOp = (DeferredOperations.DeleteInstance)op;
                String instanceDescr = deleteOp.getInstance().getStringIfPresent( "pzInsKey" );
                if ( instanceDescr == null || instanceDescr.length() == 0 )
                    instanceDescr = StringUtils.concat(0, "an instance of class ", deleteOp.getInstance().getString("pxObjClass"));
                else
                    instanceDescr = StringUtils.concat(0, "instance ", instanceDescr);

                if ( deleteOp.getErrorMsg() != null )
                {
                    oLog.error( "A commit cannot be performed because a deferred delete of " + instanceDescr + " failed" );
                    if (deleteOp.getException() == null) {
                        oLog.error( "\tThe deferred save failed with message: " + deleteOp.getErrorMsg() );
                    }
                    else {
                        oLog.error( "\tThe deferred delete failed with the following exception", deleteOp.getException() );
                    }
                    
                    throw new DatabaseException( null /* aSQL */, 30, "A commit cannot be performed because a deferred delete of " + instanceDescr + " failed", null /* lprException */, null /* sqlException */ );
                }
            }
        }
    }

    /**
     * Collects the lock handles that must still be held and passes them to the lock manager's
     * check. Only lockable operations on classes that allow locking are considered.
     */
    private void checkRequiredLocks( DeferredOperations aOps, Set aLocks ) throws DatabaseException
    {
        Iterator instanceIter = aOps.getOps().iterator();
        Set keysThatMustBeLocked = new HashSet();
        while (instanceIter.hasNext())
        {
            DeferredOperations.Operation op = (DeferredOperations.Operation)instanceIter.next();
            if (op instanceof DeferredOperations.Lockable)
            {
                ClipboardPageAPI instancePage = (ClipboardPageAPI) ((DeferredOperations.Lockable)op).getInstanceToLock();
                ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)op.getClassStorageInfo().getClassDef();
                String lockKey = null;

                if (instanceClass.allowsLocking())
                {
                    // a lock in the given set must still be held
                    lockKey = mLockManager.getLockHandle(instancePage);
                    // A handle already in the given lock set is always required. Otherwise, under
                    // the advanced policy, a delete or an instance with a database open time is
                    // required, while a new, never-opened instance is not.
                    if (aLocks.contains(lockKey))
                        keysThatMustBeLocked.add( lockKey );
                    else
                    {
                        if ( mRequireLocksForCommit )
                        {
                            // instance is being deleted; it must be locked
                            if (op instanceof DeferredOperations.DeleteInstance)
                                keysThatMustBeLocked.add( lockKey );
                            // an instance opened from the database must be locked
                            else if (instancePage.getDBOpenTime() != null)
                                keysThatMustBeLocked.add( lockKey );
                        }
                    }
                }
            }
        }

        // The set is a HashSet, so several operations on the same instance add its handle only
        // once.
        getLockManager().checkRequiredLocks(keysThatMustBeLocked);
    }


    /**
     * Retries after a ConnectionException only when failover support is on and the failed database
     * has a failover database configured; any other case rethrows. Each successful attempt returns
     * at once, so opCount equals that attempt's count.
     */
    int processUpdates(DeferredOperations aOps, Set aLockSet, boolean aPerformingCommit) throws DatabaseException
    {
        try
        {
            int opCount = 0;
            while( true )
            {
                try
                {
                    opCount += attemptToProcessUpdates( aOps, aLockSet, aPerformingCommit );
                    return opCount;
                }
                catch( ConnectionException e )
                {
                    // retry only when the failed database has a failover database
                    if( ConnectionManager.isFailoverSupportEnabled() )
                    {
                        // The failed database is looked up by the name carried in the exception to
                        // find its failover setting.
                        DatabaseConfiguration failedDB = ConnectionManager.getInstance().getDBConfig(e.getDBName());
                        if( failedDB.getFailoverDBName() == null )
                            throw e;
                    }
                    else
                        throw e;
                }
            }
        }
        finally
        {
            // The queue and the lock set are cleared after the last attempt, whether it succeeded
            // or threw.
            aOps.clear();
            aLockSet.clear();
        }
    }

    /**
     * Makes one pass over the queued operations and returns the number of operations that
     * succeeded. If any step before the final count fails, the open transaction is rolled back.
     * The cache is cleaned up either way.
     */
    private int attemptToProcessUpdates( DeferredOperations aOps, Set aLockSet, boolean aPerformingCommit ) throws DatabaseException
    {
        // commitOps fills this set with the databases it committed; the success count and the
        // cache cleanup both read it.
        Set committedDBs = new HashSet();
        boolean bPerformedOk = false;

        oLog.debug( "*** Performing commit ***" );

        // perform any 'commit' triggers applicable
        oLog.debug( "Performing commit: performing Commit triggers" );
        // Commit triggers run first, before the cache is touched or connections are checked out.
        performCommitTriggers();

        CacheContainer cache = CacheContainer.getInstance();

        // if caching is enabled, mark all our created/modified instances as 'dirty'
        DeferredOperations instancesMarkedDirty = null;
        oLog.debug( "Performing commit: marking instances dirty in cache" );
        // instancesMarkedDirty stays null when caching is off for this thread, which also skips
        // cleanupCache in the final block.
        if ( cache.enabled(mThread))
            instancesMarkedDirty = markInstancesDirtyInCache(aOps,cache);

        int countSuccessfulOps;

        try
        {
            mExecutingUpdate = true;

            // check out all required connections before performing the operations
            oLog.debug( "Performing commit: obtaining connections" );
            // Connections for every operation are checked out before any operation runs.
            getConnectionsForUpdates( aOps );

            try
            {
                if (mLockManager != null)
                {
                    oLog.debug( "Performing commit: making sure we have necessary locks" );
                    checkRequiredLocks( aOps, aLockSet );
                }


                oLog.debug( "Performing commit: performing the operations" );
                Set unlockedLocks = new HashSet();
                // performOps returns operation counts per database and fills unlockedLocks, which
                // the lock release step below then uses.
                Map dbOpCounts = performOps( aOps, aLockSet, unlockedLocks );

                // Remaining locks are released here only when a commit is being performed.
                if (aPerformingCommit)
                {
                    oLog.debug( "Performing commit: releasing remaining locks" );
                    releaseReleaseOnCommitLocks(aLockSet,unlockedLocks);
                }


                boolean haveConfigUpdates = false;

                if ( haveConfigUpdates(aOps) )
                    haveConfigUpdates = true;


                // Collects the operations that commitOps reports as successful, so that only those
                // are announced to other systems.
                DeferredOperations successfulOps = aOps.createEmptyCopy();

                Collection configSaves = new ArrayList();
                Collection configDeletes = new ArrayList();

                try
                {
                    commitOps( aOps, aLockSet, committedDBs, successfulOps, configSaves, configDeletes );
                }
                finally
                {
                    // These steps sit in finally, so configuration saves and deletes collected
                    // before a failure in commitOps still reach the class map, and the successful
                    // operations are still announced.
                    if (haveConfigUpdates)
                    {
                        oLog.debug( "Performing commit: evaluating changes to basic configuration Rules (class definitions, table mappings, etc.)" );
                        ClassMap.getClassMap().noteConfigInstanceChanges(configSaves, configDeletes, mThread);
                    }

                    notifyOtherSystemsAfterUpdates(successfulOps);
                }

                // Set only after commitOps returns normally; the rollback below depends on it.
                bPerformedOk = true;

                // Combines the per-database counts with the set of committed databases to get the
                // return value.
                countSuccessfulOps = countSuccessfulOps( dbOpCounts, committedDBs );
            }
            catch ( InvalidStreamError e )
            {
                oLog.error( "There was a problem saving a page", e );
                // A page stream error becomes BadInstanceDataException, with the original error
                // passed to it.
                throw new BadInstanceDataException( e, "problem saving a page: " + e.getMessage() );
            }
            finally
            {
                // If there was an error, roll back any open transactions before exiting.
                if ( !bPerformedOk && mConnectionStore.isInTransaction() )
                    mConnectionStore.rollback();
            }
        }
        finally
        {
            // update the cache whether or not the transactions were rolled back
            oLog.debug( "Performing commit: updating cache" );
            // The committed databases are passed along so the cache is reconciled for committed
            // and rolled-back work alike.
            if ( instancesMarkedDirty != null )
                cleanupCache(cache,committedDBs,instancesMarkedDirty);

            mExecutingUpdate = false;
        }

        return countSuccessfulOps;
    }
}
