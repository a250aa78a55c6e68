/*
 * Answers database questions for one engine thread. It checks whether an instance exists by
 * looking at pending deferred operations, then the shared cache, then a select on the class
 * group's table, and it retries that select on connection failures. It also acquires locks with a
 * bounded number of retries, builds readable key lists, and finds handles or opens selected
 * columns either by direct key lookup or by rule resolution. Instance state tied to the owning
 * thread (mThread, mDeferredOps, mLockManager, mReporterStack) is combined with static lock-retry
 * and read-only settings that every instance shares. The static helpers report the transaction
 * style from the current session context.
 */
package com.lanritec.belvarex.engine.database;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.rdb.ParseException;
import com.lanritec.belvarex.engine.database.rdb.SQLParser;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Primary interface for accessing database objects in the rules
 * engine
 *
 */
public final class DatabaseImpl implements PegaDatabase {

    /**
     * Static, so it is shared by every instance; openSelectedColumns marks a returned page
     * read-only only when this is true and the page's class allows locking.
     */
    private static boolean SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED;


    /**
     * Maximum number of attempts made to acquire a lock for an instance.
     */
    private static int gLockAttemptsMax;

    /**
     * Number of milliseconds to sleep after a failed lock attempt before
     * retrying.  See also <code>gLockAttemptsMax</code>.
     */
    private static int gLockAttemptRetryMS;

    /** The owning thread */
    private final PRThreadImpl mThread;

    /**
     * The deferred operations, checked before going to the database
     */
    private DeferredOperations mDeferredOps = new DeferredOperations(this);

    /** The lock manager */
    private LockManagerImpl mLockManager;

    /** The reporter stack */
    private final Reporter.Stack mReporterStack = new Reporter.Stack(this);

    /**
     * Decides existence in a fixed order: a pending deferred operation for this requestor wins,
     * then a cache hit or cached miss, and only then a database query. The handle is uppercased
     * before any lookup, so callers may pass any case and still match the stored keys.
     */
    public boolean doesInstanceExist(String aInstanceHandle) throws DatabaseException {
        // The reporter pushed here is popped in the outer finally, so the stack stays balanced on
        // every return and every thrown exception.
        Reporter reporterThis = mReporterStack.push(StringUtils.concat(0, "check for instance ", aInstanceHandle));
        try {
            // A blank handle is rejected before any class, cache or database work is done.
            if (aInstanceHandle.length() == 0) {
                throw new IllegalArgumentException("A blank handle has been specified in the database \"check for instance\" method");
            }
            // always work with uppercase
            aInstanceHandle = StringUtils.toUpperCase(null, aInstanceHandle);
            // get the class group name
            String instanceClassGroupName = InstanceName.getClassGroupFromHandle(aInstanceHandle);
            // A missing class group is an error rather than a false result, because without it
            // neither the table nor the cache partition can be chosen.
            ClassDefinitionImpl instanceClassGroup = ClassDefinitionImpl.getClass(instanceClassGroupName);
            if (instanceClassGroup == null || instanceClassGroup.equals("")) {
                oLog.error("Cannot check for instance " + aInstanceHandle + ": class or class group \"" + instanceClassGroupName + "\" does not exist.");
                throw new BadClassDefinitionException(
                    instanceClassGroupName,
                    "Cannot check for instance "
                        + aInstanceHandle
                        + ": class or class group "
                        + instanceClassGroupName
                        + " does not exist"
                );
            }
            // first check deferred values
            DeferredOperations.Operation opForInstance = mDeferredOps.get(aInstanceHandle);
            // A deferred change has not reached the table yet, so it overrides the stored state: a
            // pending delete with no error gives false, and a pending insert or update with no
            // error gives true. An operation that carries an error message falls through to the
            // cache and the database.
            if (opForInstance != null) {
                if (opForInstance instanceof DeferredOperations.DeleteInstance) {
                    DeferredOperations.DeleteInstance deleteOp = (DeferredOperations.DeleteInstance) opForInstance;
                    if (deleteOp.getErrorMsg() == null) {
                        // no error so delete has completed and the instance soon/already will not exist
                        return false;
                    }
                } else if (opForInstance instanceof DeferredOperations.InsertInstance) {
                    DeferredOperations.InsertInstance insertOp = (DeferredOperations.InsertInstance) opForInstance;
                    if (insertOp.getErrorMsg() == null) {
                        return true;
                    }
                } else if (opForInstance instanceof DeferredOperations.UpdateInstance) {
                    DeferredOperations.UpdateInstance updateOp = (DeferredOperations.UpdateInstance) opForInstance;
                    if (updateOp.getErrorMsg() == null) {
                        return true;
                    }
                }
            }
            try {
                CacheContainer theCache = CacheContainer.getInstance();
                // The cache is used only when it is enabled for this thread. A null item, or one
                // that is neither a hit nor a cached miss, goes on to the database query.
                if (theCache.enabled(mThread)) {
                    CachedItem item = theCache.get(instanceClassGroup, aInstanceHandle, this);
                    if (item != null) {
                        if (item.isCacheHit()) {
                            return true;
                        } else if (item.isCachedNotFound()) {
                            return false;
                        }
                    }
                }
                // retried on connection failures when failover is enabled and no transaction is open
                while (true) {
                    // Declared outside the try so the SQLException handler can report the table's
                    // database name, the statement's SQL and its bound values; they stay null if
                    // the failure happens before they are set.
                    DatabaseTable table = null;
                    DatabasePreparedStatement stmt = null;
                    try {
                        boolean gotRow = false, usesDeletedColumn = false;
                        PALDuration timer = null;
                        // Each existence check counts as one other-I/O operation in the PAL
                        // statistics and is timed; the timer is stopped in the finally block
                        // further down, even when the query throws.
                        PALImpl pal = (PALImpl) getThread().getPAL();
                        ((PALCount) pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
                        timer = (PALDuration) pal.getStatVal(PALStatistic.oOtherIOElapsed);
                        timer.startRecursiveTiming();
                        try {
                            // The database name selects which pooled connection to borrow; the
                            // connection is handed back in the matching finally block whatever the
                            // outcome.
                            String dbName = ClassMap.getClassMap().getTableName(instanceClassGroup.getName(), this).getDBName();
                            DatabaseConnection connection = getConnectionStore().getConnection(dbName);
                            try {
                                table = ClassMap.getClassMap().getTableName(instanceClassGroup.getName(), this);
                                String fullyQualifiedTableName = table.getFullyQualifiedTableName();
                                String checkInstanceStmt = null;
                                TableInformation tableInfo = TableInformationMap.getDBTableMap().get((DatabaseTableImpl) table, this);
                                // Builds, for example, "select pzInsKey from <table> where
                                // pzInsKey = ?", and appends " and (pzDeleted is null or pzDeleted
                                // = ?)" when the table has a deleted column. The pooled buffer is
                                // exchanged back for a String below.
                                StringBuffer query = StringBufferFactory.acquire(512);
                                query.append("select ").append("pzInsKey from ").append(fullyQualifiedTableName).append(" where ").append("pzInsKey = ?");
                                // usesDeletedColumn records whether a second placeholder exists,
                                // so binding stays in step with the SQL text.
                                if (tableInfo.hasDeletedColumn()) {
                                    query.append(" and (pzDeleted is null or pzDeleted = ?)");
                                    usesDeletedColumn = true;
                                }
                                checkInstanceStmt = StringBufferFactory.exchangeForString(query);
                                stmt = connection.prepareStatement(checkInstanceStmt, instanceClassGroup.getName(), "select", fullyQualifiedTableName);
                                try {
                                    stmt.setString(1, aInstanceHandle);
                                    if (usesDeletedColumn) {
                                        // Binding false means rows whose pzDeleted is false or
                                        // null count as present, and rows flagged as deleted are
                                        // treated as absent.
                                        stmt.setBoolean(2, false);
                                    }
                                    DatabaseResultSet resultSet = stmt.executeQuery();
                                    try {
                                        // Only whether a row comes back matters; the selected
                                        // column is never read.
                                        if (resultSet.next()) {
                                            gotRow = true;
                                        } else {
                                            // doesn't exist: mark it as non-existent
                                            int spaceIndex = aInstanceHandle.indexOf(' ');
                                            if (spaceIndex != -1) {
                                                ClassDefinitionImpl cdiEntry = ClassMap.getClassMap().getDef(aInstanceHandle.substring(0, spaceIndex));
                                                if (theCache.enabled(mThread)) theCache.put(cdiEntry, aInstanceHandle);
                                            } else {
                                                oLog.fatal("Unable to determine class of given instance request");
                                            }
                                        }
                                    } finally {
                                        // Result set and statement are closed in nested finally
                                        // blocks so each is released even if an earlier step
                                        // throws; close failures are logged only, so they never
                                        // replace the real result or exception.
                                        try {
                                            resultSet.close();
                                        } catch (SQLException ex) {
                                            oLog.warn(new StringBuffer().append("Problem closing a result set: ").append(ex.getMessage()).toString(), ex);
                                        }
                                    }
                                } finally {
                                    try {
                                        stmt.close();
                                    } catch (SQLException ex) {
                                        oLog.warn(new StringBuffer().append("Problem closing a statement after checking for an instance: ").append(ex.getMessage()).toString(), ex);
                                    }
                                }
                                // Returning here still runs the enclosing finally blocks, so the
                                // connection is returned and the timer stopped before the caller
                                // sees the value.
                                return gotRow;
                            } finally {
                                getConnectionStore().returnConnection(connection, dbName);
                            }
                        } finally {
                            if (timer != null) {
                                timer.stopTiming();
                            }
                        }
                    } catch (SQLException ex) {
                        // Wraps the SQL failure with the handle, database name, SQL text and bound
                        // values, so the log shows which query failed.
                        DatabaseException exEx = ExceptionInformation.createExceptionDueToDBFailure(
                            ex,
                            30,
                            new StringBuffer().append("Problem trying to check for existence of instance ") .append(aInstanceHandle).toString(),
                            table == null ? null : table.getDBName(),
                            stmt == null ? null : stmt.getPreparedStatementSQL(),
                            stmt == null ? null : stmt.getInserts()
                        );
                        // Non-connection errors always rethrow. A connection error rethrows inside
                        // an open transaction or when failover is off; otherwise the catch ends
                        // quietly and the while loop runs the query again with a newly obtained
                        // connection.
                        if (ExceptionInformation.isConnectionException(ex)) {
                            if (getConnectionStore().isInTransaction()) {
                                throw exEx;
                            } else if (! ConnectionManager.isFailoverEnabledForDB(table == null ? null : table.getDBName())) {
                                throw exEx;
                            }
                        } else {
                            throw exEx;
                        }
                    } catch (ConnectionException ex) {
                        if (getConnectionStore().isInTransaction()) {
                            throw ex;
                        } else if (! ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) {
                            throw ex;
                        }
                    }
                }
            } catch (DatabaseException ex) {
                // Every DatabaseException from the cache, table lookup or query is logged once
                // here with the handle and then rethrown unchanged.
                oLog.error(new StringBuffer().append("There was a problem checking for a database instance (handle: ") .append(aInstanceHandle).append("): ").append(ex.getMessage()).toString(), ex);
                throw ex;
            }
        } finally {
            // Pops exactly the reporter pushed on entry.
            mReporterStack.pop(reporterThis);
        }
    }


    /**
     * Acquire the specified lock for the current requestor
     *
     * @param aClass <code>Class</code> for the instance to be locked; used with the instance name
     * to obtain the handle
     * @param aHandle lock this handle; overrides the other values if present
     * @param aKeys keys to be locked
     * @param aInstanceName instance name to lock
     * @param aUnlockOnCommit when true, unlock on commit
     * @param aLockInfo receives information about the lock
     * @return the lock number, or -1 if the lock failed
     * @throws DatabaseException
     */
    private int performLockAttempt(ClassDefinitionImpl aClass, String aHandle, StringMap aKeys, String aInstanceName, boolean aUnlockOnCommit, StringMap aLockInfo) throws DatabaseException {
        // Tries up to gLockAttemptsMax times and sleeps gLockAttemptRetryMS after each failure,
        // including the last one. With a limit of zero no attempt is made and -1 is returned; a
        // negative limit never reaches zero, so attempts continue until the lock is granted.
        boolean bLocked = false;
        // Example: with a limit of 3 and a delay of 500, three failures make three acquireLock
        // calls and sleep 1.5 seconds in total before returning -1.
        int nAttemptCount = gLockAttemptsMax, lockAcquired = -1;
        String lockHandle;
        // generate the lock handle from whichever input is given
        if (aHandle != null) {
            lockHandle = aHandle; // simple case: best way to lock
        } else if (aKeys != null) {
            lockHandle = mLockManager.getLockHandle(aKeys);
        } else if (aInstanceName != null) {
            lockHandle = InstanceName.getHandleFromInstanceName(aClass, aInstanceName);
        } else {
            throw new IllegalArgumentException("Implementation error; attempting to lock on an object which is not a String or StringMap");
        }
        while (! bLocked) {
            if (nAttemptCount == 0) {
                break;
            } else {
                // can only reach this point if either this is the first time
                // through the loop, or the maximum number of attempts hasn't
                // been reached.
                nAttemptCount--;
                // acquireLock returns -1 on failure; any other value is the lock number handed
                // back to the caller.
                lockAcquired = mLockManager.acquireLock(lockHandle, aUnlockOnCommit, aLockInfo);
                bLocked = (lockAcquired != -1);
                if (!bLocked) {
                    // An interrupted sleep is logged and the loop goes on to the next attempt.
                    try {  Thread.sleep(gLockAttemptRetryMS);  }
                    catch (InterruptedException iEx) {
                        oLog.warn("Thread was interrupted while performing sleep during performLockAttempt", iEx);
                    }
                }
            }
        }
        // update the step status with the name of the lock causing a failure.
        if (! bLocked) {
            // A caller-supplied map is reused as the attempts left it. Otherwise a new map is
            // filled by isLocked, so the current holder's pxOwnerId can be reported.
            StringMap smLockInfo = aLockInfo;
            if (aLockInfo == null) {
                smLockInfo = new HashStringMap();
                mLockManager.isLocked(lockHandle, smLockInfo);   // find who holds this lock
            }
            if (mThread != null) {
                ProcessingStatus psInfo = mThread.getStepStatus();
                if (psInfo != null) {
                    // The step status message joins the handle and the holder's owner id with a
                    // tab, for example "HANDLE\tOWNER", so callers can see which lock blocked
                    // them.
                    psInfo.set(30, "Database-LockFailure-LockHeldByAnother", new StringBuffer().append(lockHandle).append("\t").append(smLockInfo.getString("pxOwnerId")).toString());
                }
            }
        }
        return lockAcquired;
    }

    /**
     * Instance form of generateKeyListStatic, for callers that hold a database reference.
     */
    public String generateKeyList(StringMap aKeys) {
        return generateKeyListStatic(aKeys);
    }

    /**
     * Obtain the value of the relevant properties on the page
     *
     * @param aKeys input page from which to extract values
     * @return a string representing values
     */
    public static String generateKeyListStatic(StringMap aKeys) {
        // Builds readable text for logs and messages. For example, class "Data-X" with keys A =
        // "1" and B unset gives: pxObjClass = "Data-X", A = "1", B = [ undefined ]. A null map or
        // a missing pxObjClass returns fixed text at once, without acquiring a buffer.
        if (aKeys == null) return "[ no input page ]";
        String sObjClass = aKeys.getString("pxObjClass");
        if (sObjClass == null) return "pxObjClass = [ not defined ]";
        // okay: generate the string
        StringBuffer sbKeyList = StringBufferFactory.acquire();
        sbKeyList.append("pxObjClass = \"").append(sObjClass).append("\", ");
        try {
            // A class definition failure appends an error note and is logged, so this method
            // returns partial text instead of throwing.
            ClassDefinitionImpl cdiEntry = ClassMap.getClassMap().getDef(sObjClass);
            List lstKeys = cdiEntry.getKeyPropertyList();
            if (lstKeys == null || lstKeys.isEmpty()) {
                sbKeyList.append("Class has no keys defined");
            } else {
                for (int i = 0; i < lstKeys.size(); i++) {
                    String sKeyName = (String) lstKeys.get(i), sKeyValue = aKeys.getString(sKeyName);
                    sbKeyList.append(sKeyName).append(" = ");
                    if (sKeyValue == null)
                        sbKeyList.append("[ undefined ]"); // value is not defined
                    else
                        sbKeyList.append("\"").append(sKeyValue).append("\""); // defined
                    // The separator is added only between keys, so the text has no trailing comma.
                    if (i + 1 != lstKeys.size())
                        sbKeyList.append(", ");
                }
            }
        } catch (BadClassDefinitionException bcdEx) {
            sbKeyList.append("ERROR: Unable to obtain class definition; see console for more details");
            oLog.error("Error generating key list", bcdEx);
        }
        return StringBufferFactory.exchangeForString(sbKeyList);
    }

    /**
     * Reports the static setting that openSelectedColumns uses for read-only pages.
     */
    public boolean arePagesReadOnlyWhenNotLocked() {
        return SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED;
    }

    /**
     * Finds the table for an SQL statement by parsing it. Parse and configuration errors are
     * logged, not thrown. If the parser yields no table, it falls back to the class map entry for
     * aQueryClass, and the result is null if that lookup fails too. An unknown query class is only
     * logged, and the parser then receives null.
     */
    public DatabaseTable getDBTable(String aSQL, String aQueryClass) {
        ClassDefinitionImpl queryClass = ClassDefinitionImpl.getClass(aQueryClass);
        if (queryClass == null) {
            oLog.error("The default class specified is invalid: " + aQueryClass, null);
        }
        SQLParser parser = null;
        try {
            if (oLog.isDebugEnabled()) {
                oLog.debug(new StringBuffer().append("Parsing sql statement: ").append(aSQL).toString());
            }
            parser = new SQLParser(aSQL, this, queryClass);
            parser.parse();
        } catch (ParseException ex) {
            oLog.error(new StringBuffer().append("There was an exception when trying to parse SQL: ").append(ex.getMessage()).toString(), ex);
        } catch (BadClassDefinitionException ex) {
            oLog.error(new StringBuffer().append("There was an exception when trying to parse SQL: ").append(ex.getMessage()).toString(), ex);
        } catch (ConfigurationException ex) {
            oLog.error(new StringBuffer().append("There was an exception when trying to parse SQL: ").append(ex.getMessage()).toString(), ex);
        } catch (DatabaseException ex) {
            oLog.error(new StringBuffer().append("There was an exception when trying to parse SQL: ").append(ex.getMessage()).toString(), ex);
        }
        DatabaseTable dbt = parser.getTable();
        if (dbt == null) {
            // parser didn't find it and/or wasn't able to: use old mechanism
            try {
                dbt = ClassMap.getClassMap().getTableName(aQueryClass, this);
            } catch (DatabaseException ex) {
                oLog.error(new StringBuffer().append("There was an exception when trying to determine the database table for class: ").append(aQueryClass).toString());
            }
        }
        return dbt;
    }

    /**
     * As per findHandle, without any circumstance or date overrides
     *
     * @param aKeys properties for use in resolution
     * @return instance handle, or null if resolution failed
     * @throws DatabaseException
     */
    public String findHandle(StringMap aKeys) throws DatabaseException {  return findHandle(aKeys, null, null, null);  }

    /**
     * Find the handle of the instance with the specified keys.
     *
     * @param aKeys properties for use in resolution
     * @param aCircumstanceOverride circumstance override for rule resolution
     * @param aCircumstanceDateOverride circumstance date override for rule resolution
     * @param aDateOverride date override for rule resolution
     * @return instance handle, or null if resolution failed
     * @throws DatabaseException
     */
    public String findHandle(StringMap aKeys, String aCircumstanceOverride, Date aCircumstanceDateOverride, Date aDateOverride) throws DatabaseException {
        // The requestor's ruleset list is made to include the base ruleset before any resolution
        // uses it.
        RulesetList ruleSetList = ((PRRequestorImpl) mThread.getRequestor()).getAuthorization().getRuleSets();
        ruleSetList.makeSureBaseRulesetIsIncluded();
        // The key page must name its class in pxObjClass; the class must exist and must allow
        // instances, or an exception is thrown before any lookup.
        String instanceClassName = aKeys.getString("pxObjClass");
        if (instanceClassName == null || instanceClassName.equals("")) {
            oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
            throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
        }
        ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
        if (instanceClass == null) {
            oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
            throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
        }
        if (!instanceClass.canWriteInstances()) {
            throw BadInputException.createClassCannotHaveInstancesException(instanceClassName, "Cannot open an instance of class " + instanceClassName);
        }
        // Classes that use neither inheritance nor rule resolution are found directly: the handle
        // is built from the keys and confirmed through doesInstanceExist, and null means no such
        // instance.
        if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution()) { // typical long-lived instance
            String handle = InstanceName.getHandle(aKeys, instanceClass, this);
            if (doesInstanceExist(handle)) {
                return handle;
            } else {
                return null;
            }
        } else { // more complex rule-based instance
            // Rule-resolved classes count as one rule I/O and are timed. Resolution uses the
            // instance name from the keys, the requestor's rulesets and the optional circumstance
            // and date overrides, and the timer is stopped in finally.
            PALImpl pal = (PALImpl) mThread.getPAL();
            PALDuration ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
            ((PALCount) pal.getStatVal(PALStatistic.oRuleCount)).increment();
            ruleTimer.startRecursiveTiming();
            try {
                String instanceName = InstanceName.getInstanceName(aKeys, instanceClass);
                return RuleResolver.findBestRuleHandle(instanceClass, instanceName, ruleSetList, aCircumstanceOverride, aCircumstanceDateOverride, aDateOverride, this);
            } finally {
                ruleTimer.stopTiming();
            }
        }
    }

    /*
     * @see com.lanritec.belvarex.priv.database.PegaDatabase#openSelectedColumns( com.lanritec.belvarex.pub.util.StringMap, java.lang.String[])
    */
    public ClipboardPage openSelectedColumns(StringMap aKeys, String[] aColumns) throws DatabaseException  {
        // Runs the same ruleset, pxObjClass, class and can-have-instances checks as findHandle
        // before anything is read.
        RulesetList rulesetList = ((PRRequestorImpl) mThread.getRequestor()).getAuthorization().getRuleSets();
        rulesetList.makeSureBaseRulesetIsIncluded();
        String instanceClassName = aKeys.getString("pxObjClass");
        if (instanceClassName == null || instanceClassName.equals("")) {
            oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
            throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
        }
        ClassDefinitionImpl foundClass = ClassDefinitionImpl.getClass(instanceClassName);
        if (foundClass == null) {
            oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");
            throw new BadClassDefinitionException(instanceClassName, "class " + instanceClassName + " does not exist");
        }
        if (!foundClass.canWriteInstances()) {
            throw BadInputException.createClassCannotHaveInstancesException(instanceClassName, "Cannot open an instance of class " + instanceClassName);
         }
        ClassDefinitionImpl instanceClass = foundClass;
        // The requested columns are checked against the class before either read path runs.
        Opener.verifyPropertiesAreExposed(instanceClass, aColumns, this);
        ClipboardPage result = null;
    
        if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution()) { // typical long-lived instance
            // Classes without inheritance or rule resolution are read directly by their keys,
            // returning only the requested columns.
            result = Opener.openData(instanceClass, aKeys, null, null, aColumns, false, true, true, this);
        } else { // more complex rule-based instance
            // Rule-resolved classes pick the best rule and read only the requested properties,
            // counted and timed as rule I/O like findHandle.
            PALImpl pal = (PALImpl) mThread.getPAL();
            PALDuration ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
            ((PALCount) pal.getStatVal(PALStatistic.oRuleCount)).increment();
            ruleTimer.startRecursiveTiming();
            try {
                String instanceName = InstanceName.getInstanceName(aKeys, instanceClass);
                result = RuleResolver.resolveRuleAndGetSelectedProperties(instanceClass, instanceName, rulesetList, aColumns, this);
            } finally {
                ruleTimer.stopTiming();
            }
        }
        // okay: set the read-only flag if the class allows locking and pages
        // are to be read-only when not locked
        if (result != null && instanceClass.allowsLocking() && SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED) {
            if (result instanceof ClipboardPage) {
                ((ClipboardPageAPI)result).setIsReadOnly(true);
            }
        }
        return result;
    }

    /*
     * @return true for JDBC (no T-M), false for JTA, whether using CMT or BMT
     */
    public static boolean isUsingJDBCTransaction() {
        // With no session context the thread is outside the E-tier, so this reports JDBC-managed
        // transactions; inside it, the session context decides.
        PRSessionContext prContext = ThreadInEtier.getSession();
        if (prContext != null) {
            return prContext.isContainerManagedButNoTransaction();
        } else {
            return true;  // not in Etier; so must be JDBC
        }
    }

    /*
     * @return true when the container provides our transaction
     */
    public static boolean isContainerProvidingOurTransaction() {
        // Outside the E-tier no container supplies the transaction, so this returns false.
        PRSessionContext prContext = ThreadInEtier.getSession();
        if (prContext != null) {
            return prContext.isContainerProvidingOurTransaction();
        } else {
            return false;  // not in Etier; so must be JDBC
        }
    }

    /**
     * Outside the E-tier there is no bean-managed transaction, so this returns false; inside it,
     * the session context answers.
     */
    public static boolean isBeanManaged(){
        PRSessionContext prContext = ThreadInEtier.getSession();
        if (prContext != null) {
            return prContext.IsBeanManaged();
        } else {
            return false;  // not in Etier
        }
    }
}
