package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.etier.interfaces.LockManagerBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockFailureException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.database.LockStolenException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**  
 * Class LockManagerImpl implements the LockManager interface. It is used for
 * locking instances so that other requestors cannot modify them until
 * released, either through a transaction commit or by specific unlock calls.
 * 
 * <P>
 * Database locks are stored in the System-Locks table.
 * 
 * @see com.lanritec.belvarex.pub.database.LockManager
 */
final public class LockManagerImpl implements LockManager {
    // //////////////////////////////////////////////////////////////////////////
    // IMPLEMENTATION NOTE:
    // The state needed for locking is split across a global in-memory hashtable
    // (locks on this node) and the System-Locks table (database locks).
    // //////////////////////////////////////////////////////////////////////////
    /**
     * Version information
     */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.", VERSION = ModuleVersion
            .register("$Id: LockManagerImpl.java,v 1.53 2007/04/26 17:42:03 jdoe Exp $");

    /**
     * Key in the return map of the lock() method to fetch error information
     */
    static final String sLockError = "ErrorMessage";

    /**
     * Error message associated with a lock request failing because locking is
     * not supported - see value
     */
    static final String sLockingNotSupported = "Database-LockFailure-NotSupported";

    /**
     * Cached handle to the parent's log
     */
    private static final LogHelper oLog = new LogHelper(LockManagerImpl.class);

    /*
     * Global Lock Support
     */

    /**
     * Static collection of instance keys for all currently locked items for
     * this node. The hashtable is keyed by instance keys with LockInformation
     * instances as values.
     */
    private static final Hashtable gNodeLock = new Hashtable();

    /**
     * Lock names known to have been locked by this requestor. This is used to
     * optimize releasing locks held by this requestor. Set of Strings as
     * instance keys from the gNodeLock table.
     */
    private final Vector mRequestorLocks = new Vector();

    /*
     * SQL statements for maintaining locks in a database table
     */

    /**
     * SQL statement to create new Lock records.
     */
    private final String mInsertStatement;

    /**
     * SQL statement to get rid of a specific Lock record (both instance key and
     * requestor ID must match)
     */
    private final String mDeleteStatementSpecificLock;

    /**
     * SQL statement to get rid of a lock (unconditionally).
     */
    private final String mDeleteStatementOneLock;

    /**
     * SQL statement to delete all locks associated with an operator.
     */
    private final String mDeleteStatementForOperatorId;

    /**
     * SQL statement to delete all locks for a Requestor.
     */
    private final String mDeleteStatementAllForRequestor;

    /**
     * SQL statement to delete all locks for a system.
     */
    private final String mDeleteStatementForSystem;

    /**
     * SQL statement to get information about any current locks.
     */
    private final String mSelectStatement;

    /**
     * SQL statement for updating any current lock records.
     */
    private final String mUpdateStatement;

    /**
     * DatabaseImpl instance associated with this handle (i.e., where its values
     * as set came from)
     */
    private DatabaseImpl mDB;

    /**
     * Name in mDB we will lock with.
     */
    private String mDBName;

    /**
     * The table in the locking database that has the locks in it.
     */
    private String mTableName;

    /**
     * The system name.
     */
    private String mSystemName;

    /**
     * The system node name.
     */
    private String mSystemNode;

    /**
     * The interval until a lock will expire.
     */
    private int mLockExpirationInterval;

    /*
     * Constructor
     */

    /**
     * Prepares the lock table SQL and reads the system name, node and lock
     * expiration interval.
     * 
     * @param aDB
     *            an instance of Database/DatabaseImpl
     */
    LockManagerImpl(Database aDB) throws DatabaseException {
        if (aDB == null) {
            throw new InvalidParameterException("aDB",
                    getClass().getName(), "LockManagerImpl(Database)",
                    "cannot be null");
        }

        // The handle is used as a DatabaseImpl throughout, so any other Database implementation
        // fails here with a ClassCastException rather than later.
        mDB = (DatabaseImpl) aDB;

        ClassDefinitionImpl instanceClass = ClassDefinitionImpl
                .getClass("System-Locks");
        if (instanceClass == null) {
            throw new ConfigurationException(
                    "unable to access database for Class: System-Locks");
        }
        // Lock rows live wherever System-Locks is mapped for this database, so the lock connection
        // name and table can differ from those of the data being locked.
        DatabaseTableImpl lockStorage = instanceClass.getDBStorage(mDB);
        mDBName = lockStorage.getDBName();
        mTableName = lockStorage.getFullyQualifiedTableName();

        // prepare the insert statement for new System-Locks records
        mInsertStatement = "insert into "
                .concat(mTableName)
                .concat(
                        " (pxCreateDateTime, pxCreateOpName, pxCreateOperator, pxCreateSystemID, pxExpireDateTime, pxLockHandle, pxObjClass, pxOwnerId, pxSystemName, pxSystemNode, pxUpdateDateTime, pxUpdateOpName, pxUpdateOperator, pxUpdateSystemID, pxUserHost, pyLabel, pzInsKey)")
                .concat(
                        " values (?, ?, ?, ?, ?, ?, 'System-Locks', ?, ?, ?, ?, ?, ?, ?, ?, '', ?)");

        // prepare the SQL update statement for extending instance locks in
        // System-Locks
        mUpdateStatement = "update ".concat(mTableName).concat(
                " set pxExpireDateTime = ?, pxLockHandle = ?, ")
                .concat(
                        "pxOwnerId = ?, pxSystemName = ?, pxSystemNode = ?, pxUpdateDateTime = ?, ")
                .concat(
                        "pxUpdateOpName = ?, pxUpdateOperator = ?, pxUpdateSystemID = ?, pxUserHost = ? ")
                .concat(
                        "where pzInsKey = ? and pxOwnerId = ? and pxExpireDateTime = ?");

        // Owner-qualified delete lets a requestor drop its own lock in one statement; zero
        // affected rows means the row is missing or belongs to someone else, which releaseKey then
        // sorts out.
        mDeleteStatementSpecificLock = "delete from ".concat(mTableName)
                .concat(" where pzInsKey = ? and pxOwnerId = ?");

        // delete a single lock from the lock table unconditionally
        mDeleteStatementOneLock = "delete from ".concat(mTableName).concat(
                " where pzInsKey = ?");

        // prepare the SQL statement to delete all locks for an operator
        // performed by a Requestor
        mDeleteStatementForOperatorId = "delete from ".concat(mTableName)
                .concat(" where pxUpdateOperator = ?");

        // prepare the SQL statement to delete all locks for a Requestor
        mDeleteStatementAllForRequestor = "delete from ".concat(mTableName)
                .concat(" where pxOwnerId = ?");

        // prepare the SQL delete statement for all locks of this system node
        mDeleteStatementForSystem = "delete from ".concat(mTableName).concat(
                " where pxSystemName = ? and pxSystemNode = ?");

        // prepare the SQL select statement for System-Locks records, given the
        // instance key
        mSelectStatement = "select pxOwnerId as \"pxOwnerId\", pxUpdateOperator as \"pxUpdateOperator\", pxUpdateOpName as \"pxUpdateOpName\", pxExpireDateTime as \"pxExpireDateTime\", pxUpdateDateTime as \"pxUpdateDateTime\", pxLockHandle as \"pxLockHandle\", pxCreateDateTime as \"pxCreateDateTime\" from "
                .concat(mTableName).concat(" where pzInsKey = ?");

        // initialize the system name stuff
        PropertyReference ref = PropertyReferencePool
                .get("pxProcess.pxSystemName");
        // The system name and node are captured once at construction, so every lock row this
        // instance writes carries the same pair, which is what releaseSystemLocks matches on.
        mSystemName = ref.get(mDB.getThread()).getStringValue();
        mSystemNode = mDB.getHostName();

        // read the lock expiration interval, providing a default value
        // in case the configured value is not a valid number
        ref = PropertyReferencePool.get("pxProcess.pxSystemLockExpirationInterval");
        String lockExpiration = ref.get(mDB.getThread()).getStringValue();
        try {
        	// The interval is passed unchanged to addToDate as the fourth amount argument; a value
        	// that does not parse falls back to 120.
        	mLockExpirationInterval = Integer.parseInt(lockExpiration);
        	if(oLog.isDebugEnabled()) {
        		oLog.debug("using expiration interval \"".concat(lockExpiration).concat("\""));
        	}
        } catch(NumberFormatException nfe) {
        	if(oLog.isInfoEnabled()) {
        		oLog.info("invalid lock expiration interval \"" + lockExpiration + "\", using default value");
        	}
        	// fall back to the default interval
        	mLockExpirationInterval = 2*60;
        }
    }

    /**
     * Gets the public API of the current thread, or returns null if there is
     * no current thread.
     */
    private static PublicAPI getPublicAPI(DatabaseImpl aDB) {
        // The database handle's own thread is preferred; the thread container is only consulted
        // when the handle has none.
        PRThread thisThread = aDB.getThread();
        if (thisThread == null) {
            thisThread = ThreadContainer.get();
        }

        if (thisThread != null) {
            return thisThread.getPublicAPI();
        }
        if (oLog.isDebugEnabled()) {
            oLog
                    .debug("Cannot get handle to current Thread when evaluating indexes");
        }
        return null;
    }

    /**
     * Attempts to lock the specified instance.
     * 
     * @param aInstancePage
     *            a Map/Page containing an instance whose key property is used
     *            as the lock name
     * @param aUnlockOnCommit
     *            whether the lock should be released when the current
     *            transaction is committed (true) or only explicitly by the
     *            unlock methods (false)
     * @return true if the instance was locked or cannot be locked at all
     * @throws DatabaseException
     *             if unable to lock the rule
     */
    public final boolean lock(StringMap aInstancePage,
            boolean aUnlockOnCommit) throws DatabaseException {
        return lock(aInstancePage, aUnlockOnCommit, null);
    }

    /**
     * Attempts to lock the specified instance. A second parameter specifies
     * when the lock gets released.
     * 
     * @param aInstancePage
     *            a Map/Page containing an instance whose key property is used
     *            as the lock name
     * @param aUnlockOnCommit
     *            whether the lock should be released when the current
     *            transaction is committed (true) or only explicitly by the
     *            unlock methods (false)
     * @param aInfo
     *            receives information about the lock holder and any error
     *            condition detected while attempting to lock the key
     * @return true if the instance was locked or cannot be locked at all
     * @throws DatabaseException
     *             if unable to lock the rule
     */
    public final boolean lock(StringMap aInstancePage,
            boolean aUnlockOnCommit, StringMap aInfo)
            throws DatabaseException {
        // determine the lock name--if there is no mechanism for obtaining it,
        // return true
        String lockHandle = getLockHandle(aInstancePage);
        // A null handle means the class does not allow locking, so the caller is told it succeeded
        // without any authorization check or database work.
        if (lockHandle == null) {
            return true;
        }

        // first, determine whether or not to actually lock the rule instance by
        // seeing if the current requestor is allowed to modify it
        PRThreadImpl thread = mDB.getThread();
        PRRequestorImpl req = (PRRequestorImpl) thread.getRequestor();
        boolean haveAccess;
        // Clipboard pages are checked with the page itself as the frame; plain maps are checked by
        // their pyClassName string instead.
        if (aInstancePage instanceof ClipboardPage) {
            haveAccess = req
                    .getAuthorization()
                    .haveAccessWithFrame(
                            thread,
                            aInstancePage.getString("pxObjClass"),
                            1,
                            (ClipboardPage) aInstancePage);
        } else {
            haveAccess = req
                    .getAuthorization()
                    .haveAccessWithFrame(
                            thread,
                            aInstancePage.getString("pxObjClass"),
                            aInstancePage.getString("pyClassName"),
                            1);
        }

        // The error key is written before the throw so callers that catch the exception can still
        // read the reason from aInfo.
        if (!haveAccess) {
            if (aInfo != null) {
                aInfo
                        .putString(sLockError,
                                "Database-Authorization-NoModifyAccess");
            }
            throw AuthorizationException.createCannotModifyException(mDB
                    .getHandle(aInstancePage));
        }

        return lock(lockHandle, aUnlockOnCommit, aInfo);
    }

    /**
     * Attempts to lock the instance specified by aLockName. A second parameter
     * specifies when the lock gets released.
     * 
     * @param aLockName
     *            locking name to use
     * @param aUnlockOnCommit
     *            whether the lock should be released when the next Requestor
     *            commit occurs (true) or only explicitly by the unlock methods
     *            (false)
     * @return true if the instance was locked
     * @throws DatabaseException
     *             if unable to lock the rule
     */
    public final boolean lock(String aLockName, boolean aUnlockOnCommit)
            throws DatabaseException {
        return lock(aLockName, aUnlockOnCommit, null);
    }

    /**
     * Attempts to lock the instance specified by aLockName. A second parameter
     * specifies when the lock gets released.
     * 
     * @param aLockName
     *            locking name to use
     * @param aUnlockOnCommit
     *            whether the lock should be released when the current
     *            transaction is committed (true) or only explicitly by the
     *            unlock methods (false)
     * @param aInfo
     *            transfers information about any error condition detected while
     *            attempting to lock the key
     * @return true if the instance was locked
     * @throws DatabaseException
     *             if unable to lock the rule
     */
    public final boolean lock(String aLockName, boolean aUnlockOnCommit,
            StringMap aInfo) throws DatabaseException {
        int nLockStatus = acquireLock(aLockName, aUnlockOnCommit, aInfo);
        // Both 0 (already held) and 1 (newly acquired) count as success for the boolean form.
        if (nLockStatus == -1) {
            return false;
        }
        return true;
    }

    /**
     * Attempts to lock the instance specified by aLockName. A second parameter
     * specifies when the lock gets released.
     * 
     * @param aLockName
     *            locking name to use
     * @param aUnlockOnCommit
     *            whether the lock should be released when the current
     *            transaction is committed (true) or only explicitly by the
     *            unlock methods (false)
     * @param aInfo
     *            transfers information about any error condition detected while
     *            attempting to lock the key
     * @return 0 if the lock was already held by this <code>Requestor</code>, 1
     *         if the lock was acquired successfully, and -1 for failure
     * @throws DatabaseException
     *             if unable to lock anything or determine the status of the
     *             lock
     */
    public final int acquireLock(String aLockName,
            boolean aUnlockOnCommit, StringMap aInfo)
            throws DatabaseException {
        if (aLockName == null || aLockName.length() == 0) {
            throw new InvalidParameterException("aLockName",
                    getClass().getName(),
                    "lock(String, boolean)",
                    "cannot be null or empty");
        }

        // When the lock bean is configured, all work is delegated to it and nothing in this class
        // touches the System-Locks table or the node table.
        if( DatabaseImpl.isLockingWithLockBean()) {
            try {
                LockManagerBILocal lockManagerBean =  (LockManagerBILocal) EtierEnvironment.getInstance().getDelegate("LockManager");
                return lockManagerBean.acquireLock(aLockName,aUnlockOnCommit,aInfo);
            } catch(Exception e ) {
                throw new DatabaseException(e,"Error during acquireLock bean method call");
            }
        }

        int nLockStatus;
        // retry while the Connection Manager fails over
        while (true) {
            LockAttemptStatus stat;
            try {
                DatabaseConnection conn = mDB.getConnectionStore().getConnection(mDBName);
    
                try {
                    // Passing true extends the expiration of a lock this requestor already holds,
                    // so a repeated lock call refreshes the lease.
                    stat = lockKey(aLockName, true, conn);
                    if (stat.getResult() == -1) {
                        // failed to obtain a lock
                        LockInformation lockInfo = stat.getLockInfo();
                        if (lockInfo != null) {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Unable to obtain lock \"" +
                                                aLockName + "\"; already owned by "
                                                + lockInfo.getRequestorID());
                            }
    
                            if (aInfo != null) {
                                aInfo
                                        .putString("pxObjClass", "System-Locks");
                                aInfo.putString("pxOwnerId", lockInfo
                                        .getRequestorID());
                                aInfo
                                        .putString(
                                                "pxExpireDateTime",
                                                mDB
                                                        .getThread()
                                                        .getDateTimeUtils()
                                                        .formatDateTimeStamp(
                                                                lockInfo
                                                                        .getExpireTime()));
                                aInfo.putString("pxUpdateOperator",
                                        lockInfo.getOperatorID());
                                aInfo.putString("pxUpdateOpName",
                                        lockInfo.getOperatorName());
                                aInfo.putString("pxLockHandle",
                                        lockInfo.getLockHandle());
    
                                aInfo
                                        .putString(
                                                sLockError,
                                                "Database-LockFailure-LockHeldByAnother");
                            }
                        } else if (oLog.isDebugEnabled()) {
                            oLog.debug("Unable to obtain lock \"".concat(
                                    aLockName).concat("; no lock information available"));
                        }
                    }
                } finally {
                    // The connection goes back to the store before the retry decision, so a
                    // retried pass never reuses the failed connection.
                    mDB.getConnectionStore().returnConnection(conn, mDBName);
                }
            } catch (ConnectionException ex) {
                // recoverable connection error -- retry if appropriate,
                // otherwise rethrow
                if (mDB != null
                        && mDB.getConnectionStore().isInTransaction()) {
                    throw ex; // will maintain original exception type
                }
                if (!ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) {
                    throw ex;
                }
                if (oLog.isInfoEnabled()) {
                    oLog.info("Encountered connection problem when locking \""
                            .concat(aLockName)
                            .concat("\"; retrying operation"), ex);
                }
                continue;
            }

            PegaAPI pega = (PegaAPI)getPublicAPI(mDB);
            /*
             * if trace is turned on, write out the appropriate Locking
             * trace record
             */
            String traceName = "";
            nLockStatus = stat.getResult();
            if (nLockStatus == 0 || nLockStatus == 1) {
                if (nLockStatus == 1) {
                    traceName = "Acquired Lock";
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Obtained lock \"".concat(
                                        aLockName).concat("\""));
                    }
                } else {
                    traceName = "Already Owned Lock";
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Already own lock \"".concat(
                                        aLockName).concat("\""));
                    }
                }

                if (pega != null
                        && pega.isTraceEnabled("Locking", null)) {
                    pega.logTraceEvent("Locking", traceName, null, null,
                            aLockName, null, false, null, null, null);
                }

                // The lock is registered with the database handle only when it should go away at
                // commit; otherwise any earlier commit registration is dropped so the lock
                // survives the commit.
                if (aUnlockOnCommit) {
                    mDB.addLock(aLockName);
                } else {
                    mDB.removeLock(aLockName);
                }
            }
            return nLockStatus;
        }
    }

    /**
     * Checks whether the specified instance is locked
     * 
     * @param aLockPage
     *            a Map containing an instance whose key property is used as the
     *            lock name
     * @param aInfo
     *            returns information about the lock (creation time, update
     *            time, expiration time, requestor info, etc.)
     * @return true if the instance is locked by the current Requestor or cannot
     *         be locked at all
     * @throws DatabaseException
     *             if problem occurs checking locks
     */
    public boolean isLocked(StringMap aLockPage, StringMap aInfo)
            throws DatabaseException {
        // determine the lock name--if there is no mechanism for obtaining it,
        // return true
        String sLockHandle = getLockHandle(aLockPage);
        if (sLockHandle == null) {
            oLog.debug("No sLockHandle for page; not locking");
            return true;
        }

        // check the lock itself
        return isLocked(sLockHandle, aInfo);
    }

    /**
     * Checks for the existence of the instance specified by aLockName
     * 
     * @param aLockName
     *            locking name to use
     * @param aInfo
     *            returns information about the lock (creation time, update
     *            time, expiration time, requestor info, etc.)
     * @return whether the lock exists and is held by the current Requestor
     * @throws DatabaseException
     *             if problem occurs checking the lock
     */
    public boolean isLocked(String aLockName, StringMap aInfo)
            throws DatabaseException {
        if (aLockName == null || aLockName.length() == 0) {
            throw new InvalidParameterException("aLockName",
                    getClass().getName(),
                    "isLocked(String, Map)",
                    "cannot be null or empty");
        }

        if (DatabaseImpl.isLockingWithLockBean()) {
            try {
                LockManagerBILocal lockManagerBean = (LockManagerBILocal) EtierEnvironment.getInstance().getDelegate(
                        "LockManager");
                boolean lockStatus = lockManagerBean.isLocked(aLockName, aInfo);
                return lockStatus;
            } catch (Exception e) {
                throw new DatabaseException(e,
                        "Error during acquireLock bean method call");
            }
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Attempting to check lock for ID: ".concat(aLockName));
        }
        // retry while the Connection Manager fails over
        while (true) {
            try {
                DatabaseConnection conn = mDB.getConnectionStore().getConnection(
                        mDBName);

                try {
                    // check for the instance already having the lock
                    LockInformation liEntry = checkLockInstance(aLockName,
                            conn);

                    // no lock exists for this name
                    if (liEntry == null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("No lock found for ID: ".concat(aLockName));
                        }
                        return false;
                    }

                    // Ownership is decided by requestor ID only; a lock held by another requestor
                    // of the same operator counts as not owned.
                    boolean iOwnedIt = liEntry.getRequestorID().equals(
                            mDB.getThread().getRequestor().getId());

                    if (aInfo != null) {
                        aInfo.putString("pxObjClass", "System-Locks");
                        aInfo.putString("pxOwnerId", liEntry.getRequestorID());
                        aInfo
                                .putString(
                                        "pxExpireDateTime",
                                        mDB
                                                .getThread()
                                                .getDateTimeUtils()
                                                .formatDateTimeStamp(
                                                        liEntry.getExpireTime()));
                        aInfo.putString("pxUpdateOperator", liEntry
                                .getOperatorID());
                        aInfo.putString("pxUpdateOpName", liEntry
                                .getOperatorName());
                        aInfo.putString("pxLockHandle", liEntry.getLockHandle());
                        // Create and update times are only reported to the owner; other callers
                        // see just holder, operator, handle and expiry.
                        if (iOwnedIt) {
                            aInfo
                                    .putString(
                                            "pxCreateDateTime",
                                            mDB
                                                    .getThread()
                                                    .getDateTimeUtils()
                                                    .formatDateTimeStamp(
                                                            liEntry
                                                                    .getCreateTime()));
                            aInfo
                                    .putString(
                                            "pxUpdateDateTime",
                                            mDB
                                                    .getThread()
                                                    .getDateTimeUtils()
                                                    .formatDateTimeStamp(
                                                            liEntry
                                                                    .getUpdateTime()));
                        }
                    }

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Lock ".concat(iOwnedIt ? ""
                                : "not").concat(" owned by this requestor"));
                    }
                    return iOwnedIt;
                } finally {
                    mDB.getConnectionStore().returnConnection(conn, mDBName);
                }
            } catch (ConnectionException ex) {
                // recoverable connection error -- retry if appropriate,
                // otherwise rethrow
                if (mDB != null
                        && mDB.getConnectionStore().isInTransaction()) {
                    throw ex; // will maintain original exception type
                }
                if (!ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) {
                    throw ex;
                }
                if (oLog.isInfoEnabled()) {
                    oLog.info("Encountered connection problem when locking \""
                            .concat(aLockName)
                            .concat("\"; retrying operation"), ex);
                }
            }
        }
    }

    /**
     * Checks for an instance lock and locks that instance or extends the
     * expiration time. The status result is -1 if not successful, 0 if the lock
     * was already held or 1 if the lock was obtained.
     * 
     * @param aLockName
     *            the lock name
     * @param aExtendExpirationTime
     *            whether to update the expiration date/time of this instance's
     *            lock
     * @param aConnection
     *            a connection to the database containing the lock info table
     * @return information about the lock, i.e., requestor, operator, expiration
     *         date/time, lock handle, plus the status result
     * @throws DatabaseException
     *             if unable to lock anything or determine the status of the
     *             lock
     */
    LockAttemptStatus lockKey(String aLockName,
            boolean aExtendExpirationTime, DatabaseConnection aConnection)
            throws DatabaseException {
        // step 1: get the current time
        Date now = new Date();

        if (oLog.isDebugEnabled()) {
            oLog.debug("Attempting to lock \"".concat(aLockName).concat("\""));
        }

        // step 2: try to obtain a lock
        LockInformation lockInfo = createLockInstance(aLockName, now,
                aConnection);
        // A successful insert means no one held the lock, so the result is 1 without reading the
        // table.
        if (lockInfo != null) {
            return new LockAttemptStatus(lockInfo, 1);
        }

        // step 3: we did not obtain a new lock--check the existing lock
        // against the lock expiration policy
        LockInformation oldLockInfo = checkLockInstance(aLockName, aConnection);
        // The row vanished between the failed insert and the select, so one more insert is tried;
        // losing that race too gives -1 with no holder information.
        if (oldLockInfo == null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("No previous lock for \"".concat(aLockName)
                        .concat("\" exists--acquiring the lock"));
            }
            LockInformation newLockInfo = createLockInstance(aLockName, now,
                    aConnection);
            if (newLockInfo == null) {
                return new LockAttemptStatus(null, -1);
            }
            return new LockAttemptStatus(newLockInfo, 1);
        }

        // get the current requestor id to compare against the lock that
        // prevented the creation of a new lock instance
        String currentRequestorID = getCurrentRequestorID();

        // A requestor that already holds the lock gets 0 whether or not its lease had run out, as
        // long as the conditional update succeeds.
        if (currentRequestorID.equals(oldLockInfo.getRequestorID())) {
            // we already have a lock on this instance

            // check to see if the lock has expired
            if (oldLockInfo.getExpireTime().after(now)) {
                // we already have the lock on this instance and the lock hasn't
                // expired
                // and we're supposed to extend the expiration time, so do it
                if (aExtendExpirationTime) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("This Requestor already holds a lock on \""
                                .concat(aLockName)
                                .concat("\"--extending the expiration date"));
                    }

                    // get a new lock with a new expiration date
                    LockInformation newLockInfo = updateLockInstance(
                            aLockName, oldLockInfo.getRequestorID(),
                            oldLockInfo.getExpireTime(), now, oldLockInfo
                                    .getCreateTime(), aConnection);
                    // A fresh, self-owned lock that cannot be updated means another process
                    // replaced or deleted it in the meantime; the row is reread so the caller sees
                    // the current holder.
                    if (newLockInfo == null) {
                        // sanity check against odd concurrency problem
                        oLog
                                .error("The lock "
                                        .concat(aLockName)
                                        .concat(
                                                " was still fresh for requestor ")
                                        .concat(oldLockInfo.getRequestorID())
                                        .concat(
                                                ", but now appears to be missing."));
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Stack trace of assertion failure",
                                    new Throwable());
                        }
                        LockInformation liValidate = checkLockInstance(
                                aLockName, aConnection);
                        return new LockAttemptStatus(liValidate, -1);
                    }
                    return new LockAttemptStatus(newLockInfo, 0);
                }

                if (oLog.isDebugEnabled()) {
                    oLog.debug("This Requestor already holds a lock on \""
                            .concat(aLockName).concat("\""));
                }
                return new LockAttemptStatus(oldLockInfo, 0);
            }

            // we already have a lock on this instance, but the lock *HAS*
            // expired
            // get a new lock with a new expiration date
            if (oLog.isDebugEnabled()) {
                oLog.debug("This Requestor has an expired lock on \""
                        .concat(aLockName)
                        .concat("\"--obtaining it again"));
            }

            LockInformation newLockInfo = updateLockInstance(aLockName,
                    oldLockInfo.getRequestorID(), oldLockInfo
                            .getExpireTime(), now, oldLockInfo
                            .getCreateTime(), aConnection);
            if (newLockInfo == null) {
                // we lost the lock
                oLog.debug("Requestor lost soft lock");
                oldLockInfo = checkLockInstance(aLockName, aConnection);
                return new LockAttemptStatus(oldLockInfo, -1);
            }
            return new LockAttemptStatus(newLockInfo, 0);
        }

        // some other requestor has a lock on this instance--check to see if the
        // lock
        // has expired
        if (oldLockInfo.getExpireTime().after(now)) {
            // the lock belongs to another requestor, and it has not expired

            if (oLog.isDebugEnabled()) {
                oLog.debug("Another Requestor holds the lock on \""
                        .concat(aLockName).concat("\"."));
            }
            return new LockAttemptStatus(oldLockInfo, -1);
        }

        // the lock belongs to another requestor, but it *HAS* expired
        // get a new lock with a new expiration date
        if (oLog.isDebugEnabled()) {
            oLog.debug("Another Requestor has an expired lock on \""
                    .concat(aLockName).concat("\"--obtaining it for this Requestor."));
        }

        // The takeover reuses the same compare-and-set update, so of two requestors racing for an
        // expired lock only one changes the row; the loser reads the winner's row and gets -1.
        LockInformation newLockInfo = updateLockInstance(aLockName,
                oldLockInfo.getRequestorID(), oldLockInfo.getExpireTime(), now,
                oldLockInfo.getCreateTime(), aConnection);
        if (newLockInfo == null) {
            // we lost the lock
            oldLockInfo = checkLockInstance(aLockName, aConnection);

            oLog.debug("Unable to take soft lock");
            return new LockAttemptStatus(oldLockInfo, -1);
        }
        // Taking over an expired foreign lock reports 1, like a fresh acquisition, though the
        // global lock count is not incremented on this path.
        return new LockAttemptStatus(newLockInfo, 1);
    }

    /**
     * Checks that this requestor still holds all locks indicated by a key set.
     * If any of the locks have been lost, an exception will be thrown
     * explaining which lock has been lost.
     * 
     * @param keyset
     *            the set of String objects corresponding to lock names owned by
     *            the current Requestor
     * @throws DatabaseException
     *             if one of the locks in the lock set is not held by this
     *             Requestor
     */
    public void checkRequiredLocks(Set keyset) throws DatabaseException {
        // An empty set returns before a connection is taken or the bean is looked up.
        if (keyset.size() == 0) {
            return;
        }

        if (DatabaseImpl.isLockingWithLockBean()) {
            try {
                LockManagerBILocal lockManagerBean = (LockManagerBILocal) EtierEnvironment.getInstance().getDelegate(
                        "LockManager");
                lockManagerBean.checkRequiredLocks(keyset);
                return;
            } catch (Exception e) {
                throw new DatabaseException(e,
                        "Error during checkRequiredLocks bean method call");
            }
        }
        Iterator keysetItr = keyset.iterator();

        DatabaseConnection lockConnection = mDB.getConnectionStore().getConnection(
                mDBName);
        
        try {
        while (keysetItr.hasNext()) {
            String lockKey = (String) keysetItr.next();
            if (oLog.isDebugEnabled()) {
                oLog.debug("\tVerifying that we still hold lock ".concat(lockKey));
            }

            // see if we still hold the lock--if no lock info is returned,
            // we have lost it--if not, we are still all set
            LockInformation lockInfo = holdsLock(lockKey, lockConnection);
            // The first lock found missing or owned by someone else aborts the check with a
            // LockGoneException; later keys are not examined.
            if (lockInfo == null) {
                StringBuffer msg = StringBufferFactory.acquire(256);
                try {
                    msg.append("The lock \"");
                    msg.append(lockKey);
                    msg.append("\", required for this commit, is not held");
    
                    throw new LockGoneException(lockKey, null, 30, msg.substring(0, msg.length()), null, null);
                } finally {
                    StringBufferFactory.release(msg);
                }
            }
        }
        
        } finally {
        // The connection is returned whether every key passes or the check throws.
        mDB.getConnectionStore().returnConnection(lockConnection, mDBName);
        }
    }

    /**
     * Returns information about a lock belonging to this Requestor.
     * 
     * @param aLockName
     *            the lock to query
     * @param aConnection
     *            optional database connection where the lock information is
     *            stored; if this parameter is null, a connection to the lock
     *            database is obtained and returned afterwards
     * @return the lock information, or null if this Requestor does not hold
     *         the lock
     */
    LockInformation holdsLock(String aLockName,
            DatabaseConnection aConnection) throws DatabaseException {
        // Only a connection taken here is returned here; a caller-supplied connection stays with
        // the caller.
        boolean gotConnection = false;
        if (aConnection == null) {
            aConnection = mDB.getConnectionStore().getConnection(mDBName);
            gotConnection = true;
        }
        try {
            // check for the instance already having the lock
            LockInformation liEntry = checkLockInstance(aLockName, aConnection);

            if (liEntry == null) { // the lock does not even exist!
                return null;
            }

            // get the requestor ID from the current requestor
            if (liEntry.getRequestorID().equals(getCurrentRequestorID())) {
                // yes, the current requestor owns the lock
                return liEntry;
            }

            // no, the current requestor does not own the lock
            return null;
        } finally {
        	if (gotConnection) {
        		mDB.getConnectionStore().returnConnection(aConnection, mDBName);
        	}
        }
    }

    /**
     * Checks whether a lock is currently being held.
     * 
     * @param aLockName the lock name
     * @param conn the database connection
     * @return information about the lock, or null if there is no lock
     * @throws DatabaseException if problem occurs determining lock
     */
    private LockInformation checkLockInstance(String aLockName,
            DatabaseConnection conn) throws DatabaseException {
        String sqlStatement = mSelectStatement;
        DatabasePreparedStatement stmt;
        String insKey;

        try {
            stmt = conn.prepareStatement(sqlStatement, "System-Locks",
                    "select", mTableName);
            // insKey is set before it is known so the error reports below can always include it.
            insKey = "";
        } catch (SQLException e) {
            String errorMsg = "Problem trying to prepare SQL for lock check";
            DatabaseException ex = ExceptionInformation
                    .createExceptionDueToDBFailure(e, 30,
                            errorMsg, conn.getDBName(), sqlStatement,
                            new String[] {});
            oLog.error(errorMsg, ex);
            throw ex;
        }

        try {
            insKey = makeInsKey(aLockName);
            stmt.setString(1, insKey);
        } catch (SQLException e) {
            String errorMsg = "Problem preparing SQL parameters for lock check";
            DatabaseException ex = ExceptionInformation
                    .createExceptionDueToDBFailure(e, 30,
                            errorMsg, conn.getDBName(), sqlStatement,
                            new String[] { insKey });
            oLog.error(errorMsg, ex);
            throw ex;
        }

        DatabaseResultSet result = null;

        if (oLog.isDebugEnabled()) {
            oLog.debug("Running following SQL to check a lock: "
                    .concat(sqlStatement));
        }
        try {
            try {
                result = stmt.executeQuery();
            } catch (SQLException e) {
                String errorMsg = "Problem executing lock check";
                DatabaseException ex = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, errorMsg,
                                conn.getDBName(), sqlStatement, new String[] { insKey });
                oLog.error(errorMsg, ex);
                throw ex;
            }

            try {
                // check whether or not there is a lock corresponding with the
                // instance key
                if (result.next()) {
                    // the lock exists: wrap it in a LockInformation instance
                    // and return it
                    return new LockInformation(result.getString("pxOwnerId"),
                            result.getString("pxUpdateOperator"), result
                                    .getString("pxUpdateOpName"), result
                                    .getTimestamp("pxExpireDateTime"), result
                                    .getTimestamp("pxUpdateDateTime"), result
                                    .getString("pxLockHandle"), result
                                    .getTimestamp("pxCreateDateTime"), result
                                    .getTimestamp("pxUpdateDateTime"));
                }
                // no lock for the specified instance was found: return
                // null and move on
                return null;
            } catch (SQLException ex) {
                String errorMsg = "Problem checking existance of lock \""
                        + aLockName + "\": " + ex.getMessage();
                DatabaseException dbex = ExceptionInformation
                        .createExceptionDueToDBFailure(ex,
                                30, errorMsg,
                                conn.getDBName(), sqlStatement, new String[] { insKey });
                oLog.error(errorMsg, dbex);
                throw dbex;
            }
        } finally {
            try {
                if (result != null) {
                    result.close();
                    result = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String errorMsg = "Problem closing lock check";
                DatabaseException ex = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, errorMsg,
                                conn.getDBName(), sqlStatement, new String[] { insKey });
                oLog.error(errorMsg, ex);
                throw ex;
            }
        }
    }

    /**
     * Attempts to acquire a lock.
     * 
     * @param aLockName
     *            the lock name
     * @param aNow
     *            the date/time when this lock request occurred (used as the
     *            creation date/time)
     * @param aConnection
     *            a connection to the database containing the lock info table
     * @return information about the lock that was created or null if the lock
     *         was not created
     * @throws DatabaseException
     *             if unable to insert the row
     */
    private LockInformation createLockInstance(String aLockName,
            Date aNow, DatabaseConnection aConnection)
            throws DatabaseException {
        String requestorId = getCurrentRequestorID();
        PropertyReference ref = PropertyReferencePool
                .get("pxRequestor.pyUserIdentifier");
        String operatorId = ref.get(mDB.getThread()).getStringValue();
        ref = PropertyReferencePool.get("pxRequestor.pyUserName");
        String userName = ref.get(mDB.getThread()).getStringValue();
        ref = PropertyReferencePool.get("pxRequestor.pxReqRemoteHost");
        String userHost = ref.get(mDB.getThread()).getStringValue();

        // An empty remote host means the request came from inside the server, so a fixed label is
        // stored instead of an empty value.
        if (userHost.equals("")) {
            userHost = "Server Process";
        }
        DatabasePreparedStatement stmt = null;

        // calculate the expiration information
        Timestamp now = new Timestamp(aNow.getTime());
        // Both the insert and the expiration are based on the caller's time, so create, update and
        // expiry in one row are consistent with each other.
        Date expirationTime = calculateExpirationDate(aNow);

        String lockInsKey = makeInsKey(aLockName);

        try {
            try {
                // prepare the SQL statement and inject parameters into the SQL
                stmt = aConnection.prepareStatement(
                        mInsertStatement, "System-Locks",
                        "insert", mTableName);
            } catch (SQLException e) {
                String prepMsg = "Problem trying to prepare SQL for lock insert \""
                        .concat(mInsertStatement).concat("\"");
                DatabaseException prepEx = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, prepMsg,
                                aConnection.getDBName(), mInsertStatement,
                                new String[] {});
                oLog.error(prepMsg, prepEx);
                throw prepEx;
            }

            try {
                stmt.setTimestamp(1, now); // pxCreateDateTime
                stmt.setString(2, userName); // pxCreateOpName
                stmt.setString(3, operatorId); // pxCreateOperator
                stmt.setString(4, mSystemName); // pxCreateSystemID
                stmt.setTimestamp(5, new Timestamp(expirationTime.getTime())); // pxExpireDateTime
                stmt.setString(6, aLockName); // pxLockHandle
                stmt.setString(7, requestorId); // pxOwnerId
                stmt.setString(8, mSystemName); // pxSystemName
                stmt.setString(9, mSystemNode); // pxSystemNode
                stmt.setTimestamp(10, now); // pxUpdateDateTime
                stmt.setString(11, userName); // pxUpdateOpName
                stmt.setString(12, operatorId); // pxUpdateOperator
                stmt.setString(13, mSystemName); // pxUpdateSystemID
                stmt.setString(14, userHost); // pxUserHost
                stmt.setString(15, lockInsKey); // pzInsKey
            } catch (SQLException e) {
                String bindMsg = "Problem binding SQL parameters for lock insert";
                DatabaseException bindEx = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, bindMsg,
                                aConnection.getDBName(), mInsertStatement,
                                new String[] { now.toString(), userName,
                                        operatorId, mSystemName, expirationTime.toString(),
                                        aLockName, requestorId, mSystemName, mSystemNode,
                                        now.toString(), userName, operatorId,
                                        mSystemName, userHost, lockInsKey });
                oLog.error(bindMsg, bindEx);
                throw bindEx;
            }

            if (oLog.isDebugEnabled()) {
                oLog.debug("Running following SQL to add a lock: ".concat(mInsertStatement));
            }

            try {
                // The global lock count is raised only after the insert succeeds; a failed insert
                // leaves it unchanged.
                stmt.executeUpdate();
                ((PRRequestorImpl) mDB.getThread().getRequestor())
                        .incrementGlobalLockCount();

                LockInformation lockInfo = new LockInformation(requestorId,
                        operatorId, userName, expirationTime, now, aLockName,
                        now, now);
                return lockInfo;
            } catch (SQLException e) {
                // Only connection-level SQL errors are rethrown; any other insert failure, such as
                // a duplicate key, falls through to return null so the caller treats it as "lock
                // already exists".
                if (ExceptionInformation.exceptionHasSQLState(e)
                        && ExceptionInformation.isConnectionException(e)) {
                    DatabaseException dbEx = ExceptionInformation
                            .createExceptionDueToDBFailure(e,
                                    30,
                                    "Problem executing lock insert", aConnection
                                            .getDBName(), stmt
                                            .getPreparedStatementSQL(), stmt
                                            .getInserts());
                    oLog.error("Problem executing lock insert", dbEx);
                    throw dbEx;
                }
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                String errorMsg = "Problem closing lock statement";
                DatabaseException ex = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, errorMsg, aConnection
                                        .getDBName(), mInsertStatement,
                                new String[] { now.toString(), userName,
                                        operatorId, mSystemName, expirationTime.toString(),
                                        aLockName, requestorId, mSystemName, mSystemNode,
                                        now.toString(), userName, operatorId,
                                        mSystemName, userHost, lockInsKey });
                oLog.error(errorMsg, ex);
                throw ex;
            }
        }
        // the insert failed, most likely because the lock already exists
        return null;
    }

    /**
     * Updates an instance lock record in the System-Locks table.
     * 
     * @param aLockName
     *            the lock name
     * @param aHoldingRequestorID
     *            the current Requestor ID holding the lock
     * @param aHoldingExpireTime
     *            the current expiration time for the lock
     * @param aNow
     *            the date/time of this lock request (used as the new update
     *            time)
     * @param aCreateTime
     *            the creation time of the lock
     * @param aConnection
     *            a connection to the database containing the lock info table
     * @return the lock as it exists after this update call or null if the lock
     *         instance was not updated
     */
    private LockInformation updateLockInstance(String aLockName,
            String aHoldingRequestorID, Date aHoldingExpireTime, Date aNow,
            Date aCreateTime, DatabaseConnection aConnection)
            throws DatabaseException {
        String requestorId = getCurrentRequestorID();
        PropertyReference ref = PropertyReferencePool
                .get("pxRequestor.pyUserIdentifier");
        String operatorId = ref.get(mDB.getThread()).getStringValue();
        ref = PropertyReferencePool.get("pxRequestor.pyUserName");
        String userName = ref.get(mDB.getThread()).getStringValue();
        ref = PropertyReferencePool.get("pxRequestor.pxReqRemoteHost");
        String userHost = ref.get(mDB.getThread()).getStringValue();

        Date expirationTime = calculateExpirationDate(aNow);

        DatabasePreparedStatement stmt = null;
        try {
            try {
                // prepare the update statement
                stmt = aConnection.prepareStatement(
                        mUpdateStatement, "System-Locks",
                        "update", mTableName);
            } catch (SQLException e) {
                String prepMsg = "Problem trying to prepare SQL for lock insert";
                DatabaseException prepEx = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, prepMsg,
                                aConnection.getDBName(), mUpdateStatement,
                                new String[] {});
                oLog.error(prepMsg, prepEx);
                throw prepEx;
            }

            // The update time is captured from aNow so the returned LockInformation matches the
            // value written to pxUpdateDateTime.
            long updateTime = aNow.getTime();

            try {
                // set the proper parameters
                stmt.setTimestamp(1, new Timestamp(expirationTime.getTime())); // pxExpireDateTime
                stmt.setString(2, aLockName); // pxLockHandle
                stmt.setString(3, requestorId); // pxOwnerId
                stmt.setString(4, mSystemName); // pxSystemName
                stmt.setString(5, mSystemNode); // pxSystemNode
                stmt.setTimestamp(6, new Timestamp(aNow.getTime())); // pxUpdateDateTime
                stmt.setString(7, userName); // pxUpdateOpName
                stmt.setString(8, operatorId); // pxUpdateOperator
                stmt.setString(9, mSystemName); // pxUpdateSystemID
                stmt.setString(10, userHost); // pxUserHost
                stmt.setString(11, makeInsKey(aLockName)); // pzInsKey
                // Parameters 12 and 13 are the owner and expiry the caller last read; together
                // with pzInsKey they make the update succeed only if the row is unchanged since
                // then.
                stmt.setString(12, aHoldingRequestorID); // pxOwnerId
                // The cast relies on the expiry having come from a database read, where it is a
                // Timestamp; a plain Date here would throw ClassCastException.
                stmt.setTimestamp(13, (Timestamp) aHoldingExpireTime); // pxExpireDateTime
            } catch (SQLException e) {
                String bindMsg = "Problem binding SQL parameters for lock insert";
                DatabaseException bindEx = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, bindMsg,
                                aConnection.getDBName(), mUpdateStatement, stmt
                                        .getInserts());
                oLog.error(bindMsg, bindEx);
                throw bindEx;
            }

            if (oLog.isDebugEnabled()) {
                oLog.debug("Running following SQL to add a lock: "
                        .concat(mUpdateStatement));
            }

            try {
                // tentatively update the lock info
                int i = stmt.executeUpdate();
                // Exactly one updated row means the compare-and-set won; zero rows means the row
                // changed or vanished and null is returned.
                if (i == 1) {
                    return new LockInformation(requestorId, operatorId, userName,
                            expirationTime, aNow, aLockName, aCreateTime, new Date(
                                    updateTime));
                }
            } catch (SQLException e) {
                String updMsg = "Problem updating the lock for \"".concat(
                        aLockName).concat("\"");
                DatabaseException updEx = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, updMsg, aConnection
                                        .getDBName(), mUpdateStatement, stmt
                                        .getInserts());
                oLog.error(updMsg, updEx);
                throw updEx;
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String errorMsg = "Problem closing lock statement: " + e
                        .getMessage();
                oLog.error(errorMsg, e);
                throw new DatabaseException(errorMsg);
            }
        }
        // if we get here, the lock was lost
        return null;
    }

    /**
     * Calculates the lock expiration date.
     * 
     * @return the calculated expiration date
     */
    private Date calculateExpirationDate(Date aNow) {
        // add the configured lock expiration interval to the current date
        String date = mDB.getDateFormat().format(aNow);

        // The expiry is computed through formatted date strings: the current time is formatted,
        // the interval added to the string, and the result parsed back, so precision finer than
        // the date format is lost.
        String expires = PREnvironment.oDateTimeUtils.addToDate(date,
                "", "", Integer.toString(mLockExpirationInterval), "");
        try {
            Date expireDate = mDB.getDateFormat().parse(expires);
            return new Date(expireDate.getTime());
        } catch (ParseException ex) {
            oLog
                    .error(
                            "Problem parsing dates when calculating when a lock expires: " + ex.getMessage(),
                            ex);
            throw new PRRuntimeException("problem parsing dates when calculating when a lock expires: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unlocks the instance corresponding with the page as specified when the
     * lock was obtained.
     * 
     * @param aInstancePage
     *            a Map/Page containing an instance whose key property is used
     *            as the lock name
     * @param aInDifferentRequestor
     *            whether the lock should be released in the current Requestor
     *            (false) or in any Requestor (true)
     * @return true if the instance was unlocked or cannot be locked at all
     * @throws DatabaseException
     *             if unable to free the lock
     */
    public final boolean unlock(StringMap aInstancePage,
            boolean aInDifferentRequestor) throws DatabaseException {
        // determine the lock name--if there is not mechanism for obtaining it,
        // return true;
        String lockHandle = getLockHandle(aInstancePage);
        if (lockHandle == null) {
            return true;
        }

        return unlock(lockHandle, aInDifferentRequestor);
    }

    /**
     * Unlocks the instance specified by aLockName for the current Requestor.
     * 
     * @param aLockName
     *            locking name to use
     * @param aInDifferentRequestor
     *            whether the lock should be released in the current Requestor
     *            (false) or in any Requestor (true)
     * @return true if the instance was unlocked
     * @throws DatabaseException
     *             if unable to free the lock
     */
    public final boolean unlock(String aLockName,
            boolean aInDifferentRequestor) throws DatabaseException {
        return unlock(aLockName, aInDifferentRequestor, true);
    }

    /**
     * Unlocks the instance specified by aLockName in the appropriate
     * requestor--the current Requestor or any Requestor, depending on the
     * aInDifferentRequestor flag.
     * 
     * @param aLockName
     *            locking name to use
     * @param aInDifferentRequestor
     *            whether the lock should be released in the current Requestor
     *            (false) or in any Requestor (true)
     * @param aRemoveLock
     *            whether to also remove the lock from the database handle's
     *            list of locks
     * @return true if the instance was unlocked
     * @throws DatabaseException
     *             if unable to free the lock
     */
    public final boolean unlock(String aLockName,
            boolean aInDifferentRequestor, boolean aRemoveLock)
            throws DatabaseException {
        // Empty names are rejected like null ones, since the lock name is also the table key.
        if (aLockName == null || aLockName.length() == 0) {
            throw new InvalidParameterException("aLockName",
                    getClass().getName(),
                    "unlock(String, boolean, boolean)",
                    "cannot be null or empty");
        }

        if (DatabaseImpl.isLockingWithLockBean()) {
            try {
                LockManagerBILocal lockManagerBean = (LockManagerBILocal) EtierEnvironment.getInstance().getDelegate(
                        "LockManager");
                boolean lockStatus = lockManagerBean.unlock(aLockName, aInDifferentRequestor, aRemoveLock);
                return lockStatus;
            } catch (Exception e) {
                throw new DatabaseException(e,
                        "Error during acquireLock bean method call");
            }
        }

        // invoke the delete lock method and return whether it was successful or
        // not
        while (true) {
            boolean bLockStatus;
            try {
                DatabaseConnection conn = mDB.getConnectionStore().getConnection(
                        mDBName);
                try {
                    // A true result means this requestor owned the lock, so only then is one lock
                    // removed from the requestor's global lock count.
                    if (releaseKey(aLockName, aInDifferentRequestor,
                            false /*
                                   * no need to set an error status: the lock
                                   * is being removed anyway
                                   */, conn)) {
                        // decrement the global lock count, as we have successful
                        // freed a System-Locks table lock
                        ((PRRequestorImpl) mDB.getThread().getRequestor())
                                .decrementGlobalLockCount(1);
                    }
                    // the lock has been released
                    bLockStatus = true;
                } finally {
                    mDB.getConnectionStore().returnConnection(conn, mDBName);
                }
            } catch (LockStolenException ex) {
                // the lock has been stolen
                return false;
            } catch (LockGoneException ex) {
                // the lock has disappeared
                return true;
            } catch (ConnectionException ex) {
                // recoverable connection error -- retry if appropriate,
                // otherwise rethrow
                if (mDB != null
                        && mDB.getConnectionStore().isInTransaction()) {
                    throw ex; // will maintain original exception type
                }
                if (!ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) {
                    throw ex;
                }
                if (oLog.isInfoEnabled()) {
                    oLog.info("Encountered connection problem when unlocking \""
                            .concat(aLockName)
                            .concat("\"; retrying operation"), ex);
                }
                continue;
            } finally {
                // ALWAYS remove the lock from this requestor if told to
                if (aRemoveLock) {
                    mDB.removeLock(aLockName);
                }
            }

            return bLockStatus;
        }
    }

    /**
     * Removes an instance lock from the System-Locks table.
     * 
     * @param aLockName
     *            the lock name
     * @param aInDifferentRequestor
     *            whether the lock may also be removed when it is held by
     *            another Requestor of the same operator (true) or only when it
     *            is owned by the current Requestor (false)
     * @param aSetStatusIfLost
     *            whether a missing lock should be reported with an error status
     * @param aConnection
     *            the database connection to use when determining what to do
     * @return whether this requestor originally owned the lock
     * @throws DatabaseException
     *             if unable to release a lock due to a database-level error
     *             or because the lock is gone or held by another Requestor
     */
    boolean releaseKey(String aLockName,
            boolean aInDifferentRequestor, boolean aSetStatusIfLost,
            DatabaseConnection aConnection) throws DatabaseException {
        // step tracks the last operation started so a SQLException message names where it failed.
        String step = null; // used for error messages only
        DatabasePreparedStatement stmt = null;

        try {
            String traceName = "";

            if (aInDifferentRequestor) {
                traceName = "Release All Owned Locks";
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Attempting to unlock \"".concat(aLockName)
                            .concat("\" on any Requestor"));
                }
            } else {
                traceName = "Release Lock";
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Attempting to unlock \"".concat(aLockName)
                            .concat("\""));
                }
            }

            PegaAPI pega = (PegaAPI)getPublicAPI(mDB);
            if (pega != null && pega.isTraceEnabled("Locking", null)) {
                pega.logTraceEvent("Locking", traceName, null, null,
                        aLockName, null, false, null, null, null);
            }

            // first try a quick release of a lock held by this requestor: if
            // this query doesn't succeed, we have to manually determine how to
            // delete it
            int numRows = 0;

            String requestorId = getCurrentRequestorID();
            String sqlStatement = mDeleteStatementSpecificLock;
            step = StringUtils.concat(0, "trying to prepare SQL for quick lock delete: ", sqlStatement);
            stmt = aConnection.prepareStatement(sqlStatement, "System-Locks", "delete", mTableName);

            try {

                step = "preparing SQL parameters for quick lock delete";
                stmt.setString(1, makeInsKey(aLockName));
                stmt.setString(2, requestorId);

                if (oLog.isDebugEnabled()) {
                    oLog.debug("Running following SQL to quick delete a lock: "
                            .concat(sqlStatement));
                }

                step = "executing quick lock delete";
                numRows = stmt.executeUpdate();
                
                // the quick lock delete was successful
                if (numRows > 0) {
                    return true;
                }

            } finally {
                stmt.close();
            }

            // if we get here, the lock is stolen, isn't from this requestor or
            // isn't held by anyone

            // the quick lock delete failed--we have a problem.
            // First, let's find out who holds this lock
            sqlStatement = mSelectStatement;
            step = "trying to prepare SQL for lock check";
            stmt = aConnection.prepareStatement(sqlStatement,
                    "System-Locks", "select",
                    mTableName);
            String lockRequestorId;
            String sLockCreator;
            String sCurrentID;
            try {

                step = "preparing SQL parameters for lock check";
                stmt.setString(1, makeInsKey(aLockName));

                // execute the query into a result set
                DatabaseResultSet result = null;
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Running following SQL to check a lock: "
                            .concat(sqlStatement));
                }

                step = "executing lock check";
                result = stmt.executeQuery();

                // obtain and use the first row in the result set as needed
                try {
                    step = StringUtils.concat(0, "checking requestor ID of lock: ", aLockName);

                    // determine whether we have a row or not
                    if (!result.next()) {
                        StringBuffer descr = StringBufferFactory.acquire(256);
                        descr.append("This Requestor cannot release lock \"");
                        descr.append(aLockName);
                        descr.append("\" because it does not exist");
                        // A missing lock is reported with severity 30 only when the caller asked
                        // for that; unlock passes false, giving 0.
                        throw new LockGoneException(aLockName, null, aSetStatusIfLost ? 30 : 0, StringBufferFactory.exchangeForString(descr), sqlStatement, stmt.getInserts());
                    }

                    // get the Requestor ID string who owns this lock
                    lockRequestorId = result.getString("pxOwnerId");
                    // get the operator ID string who created this lock
                    sLockCreator = result.getString("pxUpdateOperator");
                    // get the current operator ID who is trying to unlock
                    sCurrentID = ((PRRequestorImpl) mDB.getThread().getRequestor())
                             .getAuthentication().getUserName();

                } finally {
                    result.close();
                }
            } finally {
                stmt.close();
            }

            boolean lockInSameRequestor = requestorId.equals(lockRequestorId);
            // When the current requestor has no user name, the lock counts as the same operator's
            // only if its stored operator is also null or empty.
            boolean bLockedBySameID = sCurrentID == null ? (sLockCreator == null || sLockCreator
                    .equals("")) : sCurrentID.equals(sLockCreator);

            // The quick delete already failed, so a row owned by this requestor appearing here
            // means it was written in between; it is deleted without the owner condition.
            if (lockInSameRequestor) {
                // the currently owning requestor ID is the current one--release
                // the lock
                sqlStatement = mDeleteStatementOneLock;
                step = StringUtils.concat(0, "trying to prepare SQL for lock delete: ", sqlStatement);
                stmt = aConnection.prepareStatement(
                        sqlStatement, "System-Locks",
                        "delete", mTableName);
                try {
                    step = "preparing SQL parameters for lock delete";
                    stmt.setString(1, makeInsKey(aLockName));

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Running following SQL to delete a lock: "
                                .concat(sqlStatement));
                    }

                    // do the deed
                    step = "executing lock delete";
                    numRows = stmt.executeUpdate();

                } finally {
                    stmt.close();
                }

                // the lock corresponding with this requestor gets removed
                return true;
            } else if ((!lockInSameRequestor) && (bLockedBySameID)
                    && (aInDifferentRequestor)) {
                // the lock belongs to another requestor of the same operator
                // and we may release it there
                sqlStatement = mDeleteStatementOneLock;
                step = StringUtils.concat(0, "trying to prepare SQL for lock delete: ", sqlStatement);
                stmt = aConnection.prepareStatement(
                        sqlStatement, "System-Locks",
                        "delete", mTableName);
                try {
                    step = "preparing SQL parameters for lock delete";
                    stmt.setString(1, makeInsKey(aLockName));

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Running following SQL to delete a lock: "
                                .concat(sqlStatement));
                    }

                    // do the deed
                    step = "executing lock delete";
                    numRows = stmt.executeUpdate();

                } finally {
                    stmt.close();
                }
                return false;
            } else {
                // otherwise, the lock corresponds to a different requestor or
                // the current user doesn't have a name associated with it"
                StringBuffer descr = StringBufferFactory.acquire(256);
                descr.append("This Requestor cannot release lock \"");
                descr.append(aLockName);
                descr.append("\" because Requestor ");
                descr.append(lockRequestorId);
                descr.append(" owns it");

                // stmt here is the closed select statement, so its inserts describe the ownership
                // check that failed.
                throw new LockStolenException(aLockName, lockRequestorId, null, 30, StringBufferFactory
                                .exchangeForString(descr), sqlStatement, stmt.getInserts());
            }
        } catch (SQLException e) {
            String errorMsg = StringUtils.concat(0, "Problem ", step, ": ", e.getMessage());

            DatabaseException ex = ExceptionInformation
                    .createExceptionDueToDBFailure(
                    e, 30, errorMsg, aConnection.getDBName(), stmt == null ? null : stmt.getPreparedStatementSQL(), stmt != null ? stmt.getInserts() : null);
            oLog.error(errorMsg, ex);
            throw ex;
        }
    }

    /**
     * Unlocks all locks owned by this operator, even if held by different
     * Requestors. In addition, unlocks locks for this Requestor that are held
     * on this node, i.e., cached lock data.
     * 
     * @return number of locks cleared
     * @throws DatabaseException
     *             if problem occurs releasing the locks (which may not have any
     *             to begin with)
     */
    public final int unlockAllForOperator() throws DatabaseException {
        int numRows = 0;

        if (DatabaseImpl.isLockingWithLockBean()) {
            try {
                LockManagerBILocal lockManagerBean = (LockManagerBILocal) EtierEnvironment.getInstance().getDelegate(
                        "LockManager");
                numRows = lockManagerBean.unlockAllForOperator();
                return numRows;
            } catch (Exception e) {
                throw new DatabaseException(e,
                        "Error during acquireLock bean method call");
            }
        }

        // get the current operator ID
        PropertyReference ref = PropertyReferencePool
                .get("pxRequestor.pyUserIdentifier");
        String operatorId = ref.get(mDB.getThread()).getStringValue();
        // With no operator ID the operator delete would match rows with an empty operator, so
        // unlocking falls back to this requestor's own locks.
        if (operatorId == null || operatorId.length() == 0) {
            // without an operator ID, just do the regular requestor-based
            // unlocking to avoid deleting every lock without an operator
            return (unlockForRequestor() + unlockOnNodeForRequestor());
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("attempting to unlock all locks for operator \""
                    .concat(operatorId).concat("\""));
        }

        // delete locks owned by this operator
        boolean retry;
        do {
            retry = false;
            try {
                DatabaseConnection conn = mDB.getConnectionStore().getConnection(
                        mDBName);
                try {
                    DatabasePreparedStatement stmt = conn.prepareStatement(
                            mDeleteStatementForOperatorId, "System-Locks",
                            "delete", mTableName);

                    try {
                        stmt.setString(1, operatorId);

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Running following SQL to delete a lock: "
                                    .concat(mDeleteStatementForOperatorId));
                        }

                        // execute the query: after having assigned all the
                        // query params
                        numRows = stmt.executeUpdate();

                        // update the global lock count for this requestor
                        ((PRRequestorImpl) mDB.getThread().getRequestor()).decrementGlobalLockCount(numRows);
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("cleared ".concat(Integer.toString(numRows))
                                    .concat(" lock(s) for operator ").concat(operatorId));
                        }
                    } finally {
                        stmt.close();
                        stmt = null;
                    }
                } finally {
                    mDB.getConnectionStore().returnConnection(conn, mDBName);
                }
            } catch (SQLException e) {
                String errorMsg = "Problem deleting all locks for operator "
                        .concat(operatorId);
                DatabaseException ex = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, errorMsg, mDBName,
                                mDeleteStatementForOperatorId,
                                new String[] { operatorId });
                if (ex instanceof ConnectionException) {
                    // a connection error occurred: throw an exception unless
                    // failover is enabled
                    if (mDB != null
                            && mDB.getConnectionStore().isInTransaction()) {
                        oLog.error(errorMsg, ex);
                        throw ex;
                    }
                    if (!ConnectionManager
                            .isFailoverEnabledForDB(((ConnectionException) ex)
                                    .getDBName())) {
                        oLog.error(errorMsg, ex);
                        throw ex;
                    }
                    retry = true;
                    if (oLog.isInfoEnabled()) {
                        oLog
                                .info(
                                        "Connection error encountered when deleting all "
                                                .concat(
                                                        "locks for operation ")
                                                .concat(
                                                        operatorId)
                                                .concat(
                                                        "; retrying operation"),
                                        ex);
                    }
                } else {
                    // we have a different error that should be left to the
                    // developer
                    oLog.error(errorMsg, ex);
                    throw ex;
                }
            }
        } while (retry);

        // also release the locks this requestor holds on this node
        return numRows + unlockOnNodeForRequestor();
    }

    /**
     * Unlocks all locks owned by this Requestor.
     * 
     * @return number of locks cleared
     * @throws DatabaseException
     *             if problem occurs releasing the locks
     */
    public final int unlockForRequestor() throws DatabaseException {
        int numRows = 0;

        if (DatabaseImpl.isLockingWithLockBean()) {
            try {
                LockManagerBILocal lockManagerBean = (LockManagerBILocal) EtierEnvironment.getInstance().getDelegate(
                        "LockManager");
                numRows = lockManagerBean.unlockForRequestor();
                return numRows;
            } catch (Exception e) {
                throw new DatabaseException(e,
                        "Error during acquireLock bean method call");
            }
        }

        // step 1: get the current Requestor ID
        PropertyReference ref = PropertyReferencePool
                .get("pxRequestor.pzRequestorId");
        String requestorId = ref.get(mDB.getThread()).getStringValue();

        // step 2: determine how many locks the Requestor has
        PRRequestorImpl requestor = (PRRequestorImpl) mDB.getThread().getRequestor();
        int lockCount = requestor.getGlobalLockCount();

        if (oLog.isDebugEnabled()) {
            ClipboardPage requestorPage = requestor.getRequestorPage();
            String operatorID = null;
            if (requestorPage != null) {
                operatorID = requestorPage.getStringIfPresent("pyUserIdentifier");
            }
            if (operatorID == null) {
                oLog.debug("Unlocking all locks for Requestor ".concat(requestorId));
            } else {
                oLog.debug("Unlocking all locks for Requestor ".concat(requestorId).concat(" (operator ").concat(operatorID).concat(")"));
            }
            oLog.debug("\tEstimated lock count: ".concat(Integer.toString(lockCount)));
        }

        // step 3: if there are no locks for this requestor, there's no reason
        // to try trying to unlock all locks
        if (lockCount == 0) {
            return 0;
        }

        // step 4: delete all instance locks from the System-Locks
        boolean retry;
        do {
            retry = false;
            try {
                DatabaseConnection conn = mDB.getConnectionStore().getConnection(
                        mDBName);
                try {
                    DatabasePreparedStatement stmt = conn.prepareStatement(
                            mDeleteStatementAllForRequestor,
                            "System-Locks", "delete",
                            mTableName);

                    try {
                        stmt.setString(1, requestorId);

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Running following SQL to delete a lock: "
                                    .concat(mDeleteStatementAllForRequestor));
                        }

                        // execute the query: after having assigned all the
                        // query params
                        numRows = stmt.executeUpdate();
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("cleared ".concat(Integer.toString(numRows))
                                    .concat(" lock(s) for requestor ").concat(requestorId));
                        }

                        // all done!
                        // clear the global lock count, as all the database-based
                        // locks have been cleared
                        ((PRRequestorImpl) mDB.getThread().getRequestor())
                                .clearGlobalLockCount();
                    } finally {
                        stmt.close();
                        stmt = null;
                    }
                } finally {
                    mDB.getConnectionStore().returnConnection(conn, mDBName);
                }
            } catch (SQLException e) {
                String errorMsg = "Problem executing lock delete";
                DatabaseException ex = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, errorMsg, mDBName,
                                mDeleteStatementAllForRequestor,
                                new String[] { requestorId });
                if (ex instanceof ConnectionException) {
                    // a connection error occurred: throw an exception unless
                    // failover is enabled
                    if (mDB != null
                            && mDB.getConnectionStore().isInTransaction()) {
                        oLog.error(errorMsg, ex);
                        throw ex;
                    }
                    if (!ConnectionManager
                            .isFailoverEnabledForDB(((ConnectionException) ex)
                                    .getDBName())) {
                        oLog.error(errorMsg, ex);
                        throw ex;
                    }
                    retry = true;
                    if (oLog.isInfoEnabled()) {
                        oLog
                                .info(
                                        "Connection error encountered when deleting all "
                                                .concat(
                                                        "locks for Requestor ")
                                                .concat(
                                                        requestorId)
                                                .concat(
                                                        "; retrying operation"),
                                        ex);
                    }
                } else {
                    // we have a different error that should be left to the
                    // developer
                    oLog.error(errorMsg, ex);
                    throw ex;
                }
            }
        } while (retry);

        return numRows;
    }

    /*
     * ***************************************************************
     * Miscellaneous public methods *
     * ***************************************************************
     */

    /**
     * Returns whether instances of the specified class can be locked.
     * 
     * @param aClassName
     *            a class name of the rule
     * @return true if a lock operation on an instance of this class will work
     * @throws BadClassDefinitionException
     *             if problem occurs checking for locks
     */
    public final boolean isLockable(String aClassName)
            throws BadClassDefinitionException {
        ClassDefinitionImpl instanceClass = ClassMap.getClassMap()
                .getDef(aClassName);
        return instanceClass.allowsLocking();
    }

    /**
     * Returns the lock handle string to use to lock the specified instance,
     * without actually locking the instance.
     * 
     * @param aInstancePage
     *            a Map containing an instance whose key property is used as
     *            the lock handle
     * @return the lock handle to use when locking the specified instance, or
     *         null if its class does not allow locking
     * @throws DatabaseException
     *             if problem occurs computing handle
     */
    public final String getLockHandle(StringMap aInstancePage)
            throws DatabaseException {
        String className;

        if (aInstancePage == null) {
            throw new InvalidParameterException("aInstancePage",
                    getClass().getName(),
                    "getLockHandle(StringMap)",
                    "cannot be null");
        }

        className = aInstancePage.getString("pxObjClass");
        // A missing class is reported as a bad input error, not as "not lockable"; getString is
        // expected to give an empty string rather than null here.
        if (className.equals("")) {
            oLog
                    .error("Trying to extract a lock handle from a page that does not have a pxObjClass property.");
            throw new BadInputException(
                    "page does not have an object class (pxObjClass property)");
        }

        ClassDefinitionImpl instanceClass = ClassMap.getClassMap()
                .getDef(className);

        if (!instanceClass.allowsLocking()) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("class \"".concat(className)
                        .concat("\" does not allow locking"));
            }
            return null;
        }

        if (oLog.isDebugEnabled()) {
            oLog
                    .debug("getting lock handle for an instance of class \"".concat(className)
                            .concat("\""));
        }

        return InstanceName.getLockHandle(aInstancePage, instanceClass, mDB);
    }

    /**
     * Releases all System-Locks table instance locks created using the current
     * system name and node.
     */
    public void releaseSystemLocks() throws DatabaseException {
        if (DatabaseImpl.isLockingWithLockBean()) {
            try {
                LockManagerBILocal lockManagerBean = (LockManagerBILocal) EtierEnvironment.getInstance().getDelegate(
                        "LockManager");
                lockManagerBean.releaseSystemLocks();
                return;
            } catch (Exception e) {
                throw new DatabaseException(e,
                        "Error during acquireLock bean method call");
            }
        }
        if (oLog.isInfoEnabled()) {
            oLog.info("cleaning up old locks for this system on node \""
                    + mSystemNode
                    + "\" with name \"" + mSystemName + "\"");
        }

        DatabasePreparedStatement stmt;

        boolean retry;
        do {
            retry = false;

            try {
                DatabaseConnection conn = mDB.getConnectionStore().getConnection(
                        mDBName);
                try {
                    stmt = conn.prepareStatement(
                            mDeleteStatementForSystem, "System-Locks",
                            "delete", mTableName);
                    try {
                        stmt.setString(1, mSystemName);
                        stmt.setString(2, mSystemNode);

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Running following SQL to cleanup locks: "
                                    .concat(mDeleteStatementForSystem));
                        }

                        // delete lingering locks in the table
                        int numRows = stmt.executeUpdate();

                        // The guard checks info level but the message is written at debug level,
                        // so it shows only when both are on.
                        if (oLog.isInfoEnabled()) {
                            oLog.debug("cleared ".concat(Integer.toString(numRows))
                                    .concat(" lock(s)"));
                        }
                    } finally {
                        stmt.close();
                        stmt = null;
                    }
                } finally {
                    mDB.getConnectionStore().returnConnection(conn, mDBName);
                }
            } catch (SQLException e) {
                String errorMsg = "Problem executing lock delete";
                DatabaseException ex = ExceptionInformation
                        .createExceptionDueToDBFailure(e,
                                30, errorMsg, mDBName,
                                mDeleteStatementForSystem, new String[] {
                                        mSystemName, mSystemNode });

                oLog.error(errorMsg, ex);
                if (ex instanceof ConnectionException) {
                    // a connection error occurred: throw an exception unless
                    // failover is enabled
                    if (mDB != null
                            && mDB.getConnectionStore().isInTransaction()) {
                        throw ex;
                    }
                    if (!ConnectionManager
                            .isFailoverEnabledForDB(((ConnectionException) ex)
                                    .getDBName())) {
                        throw ex;
                    }
                    retry = true;
                } else {
                    // we have a different error that should be left to the
                    // developer
                    throw ex;
                }
            }
        } while (retry);
    }

    /*
     * *******************************************************************
     * Support methods for making database table locking work
     * *******************************************************************
     */

    /**
     * Computes the instance key to use in the System-Locks table for a lock
     * name (currently the lock name itself).
     * 
     * @param aLockName
     *            the lock name
     * @return the instance key for the lock
     */
    private String makeInsKey(String aLockName) {
        // The lock name is used unchanged as pzInsKey; every SQL here depends on that, so a change
        // must apply to all reads and writes alike.
        return aLockName;
    }

    /*
     * ***************************************************************
     * Global lock methods *
     * ***************************************************************
     */

    /*
     * Public API for global lock management
     */

    /**
     * Locks the specified lock key but does not use a System-Locks table
     * instance lock. The lock will be kept for current Requestor in the current
     * node, i.e., the Requestor will lock completely in-memory.
     * 
     * @param aLockName
     *            the lock name
     * @return true if the lock name was successfully locked
     */
    public final boolean lockOnNode(String aLockName) {
        return lockOnNode(aLockName, null);
    }

    /**
     * Locks the specified lock key but does not use a System-Locks table
     * instance lock. The lock will be kept for current Requestor in the current
     * node, i.e., the Requestor will lock completely in-memory.
     * 
     * @param aLockName
     *            the lock name
     * @param aInfo
     *            transfers information about any error condition detected while
     *            attempting to lock the key
     * @return true if the lock name was successfully locked
     */
    public final boolean lockOnNode(String aLockName,
            StringMap aInfo) {
        if (aLockName == null || aLockName.length() == 0) {
            throw new InvalidParameterException("aLockName",
                    getClass().getName(),
                    "lockOnNode(String, StringMap)",
                    "cannot be null or empty");
        }

        // do the locking work: a null result means the lock was acquired,
        // otherwise it describes the current holder
        LockInformation stat = lockKeyOnNode(aLockName, true);
        if (stat != null && aInfo != null) {
            aInfo.putString("pxObjClass", "System-Locks");
            aInfo.putString("pxOwnerId", stat.getRequestorID());
            aInfo.putString("pxExpireDateTime", mDB.getThread()
                    .getDateTimeUtils().formatDateTimeStamp(
                            stat.getExpireTime()));
            aInfo.putString("pxUpdateOperator", stat.getOperatorID());
            aInfo.putString("pxUpdateOpName", stat.getOperatorName());
            aInfo.putString("pxLockHandle", stat.getLockHandle());

            oLog.infoForced("[lockOnNode] Failed to lock ".concat(aLockName)
                    .concat(" - owned by: ").concat(stat.getRequestorID()));
        }
        if (stat == null) {
            return true;
        }
        return false;
    }

    /**
     * Unlocks the specified lock locking name in the current Requestor.
     * 
     * @param aLockName
     *            the lock name
     * @param aInDifferentRequestor
     *            whether the lock should be released in the current Requestor
     *            (false) or in any Requestor (true)
     * @return true if the lock was released or no longer exists
     */
    public final boolean unlockOnNode(String aLockName,
            boolean aInDifferentRequestor) {
        if (aLockName == null || aLockName.length() == 0) {
            throw new InvalidParameterException("aLockName",
                    getClass().getName(),
                    "unlockOnNode(String, boolean)",
                    "cannot be null or empty");
        }

        // have a try/catch loop to absorb the exceptions and return a boolean
        // rather
        // than needing to require callers to catch them
        try {
            releaseKeyOnNode(aLockName, aInDifferentRequestor);
            return true;
        } catch (LockGoneException ex) {
            return true;
        } catch (LockFailureException ex) {
            return false;
        }
    }

    /**
     * Removes all in-memory locks on this node that are held by the current
     * Requestor.
     * 
     * @return number of locks unlocked
     */
    public final int unlockOnNodeForRequestor() {
        int nUnlockCount = 0;
        String sRequestorID;

        sRequestorID = mDB.getThread().getRequestor().getId();
        // The list holds only names this instance locked on the node, so a requestor using another
        // LockManagerImpl instance does not see them here.
        if (mRequestorLocks.size() == 0) {
            return 0;
        }

        synchronized (gNodeLock) {
            while (mRequestorLocks.size() != 0) {
                // Each name is removed from both structures; an entry that another requestor took
                // over after expiry is put back into the node table.
                String sKey = (String) mRequestorLocks.remove(0);
                LockInformation liEntry = (LockInformation) gNodeLock
                        .remove(sKey);
                if (liEntry == null) {
                    // the lock has already been released elsewhere
                    continue;
                }
                if (liEntry.getRequestorID().equals(sRequestorID)) {
                    ++nUnlockCount;
                } else {
                    gNodeLock.put(sKey, liEntry);
                }
            }
        }
        return nUnlockCount;
    }

    /**
     * Generates a comma-separated value list of the database locks as contained
     * in the System-Locks table, which corresponds with global database locks
     * as obtained via lock()
     * 
     * @param aWriter
     *            where to print out the comma-separated value list
     */
    public static void dumpLockInfo(PrintWriter aWriter) {
        DatabaseTableImpl table = null;
        String selectStmt = null;
        try {
            ClassDefinitionImpl instanceClass = ClassMap
                    .getClassMap().getDef("System-Locks");
            // This static method takes its own connection from the connection manager because it
            // has no requestor database handle.
            table = ClassMap.getClassMap().getTableName(instanceClass
                    .getName(), null);
            String tableName = table.getFullyQualifiedTableName();

            selectStmt = "select pxLockHandle, pxOwnerId, pxCreateDateTime, pxCreateOperator, pxCreateOpName, pxCreateSystemID, pxUpdateDateTime, pxUpdateOperator, pxUpdateOpName, pxExpireDateTime, pxSystemName, pxSystemNode, pxUserHost, pzInsKey from "
                            .concat(tableName);

            // write the column names out
            aWriter
                    .print("Lock Key,Owner (Requestor ID),Create Date/Time,Create Operator,Create Operator Name,Create System ID,Update Date/Time,Update Operator,Update Operator Name,Expire Date/Time,System Name,System Node,User Host,Handle (pzInsKey)\n");
            DatabaseConnection connection = ConnectionManager.getInstance()
                    .getConnection(table.getDBName(), null, false);
            try {
                DatabasePreparedStatement stmt = connection.prepareStatement(
                        selectStmt, "System-Locks",
                        "select", tableName);
                try {
                    DatabaseResultSet results = stmt.executeQuery();

                    try {
                        // step through all lock records, dumping out their
                        // contents
                        while (results.next()) {
                            // write the lock key

                            StringUtils.writeEscapedCSVEntry(results.getString(1),
                                    aWriter);
                            aWriter.write(',');

                            // write the Requestor ID
                            StringUtils.writeEscapedCSVEntry(results.getString(2),
                                    aWriter);
                            aWriter.write(',');

                            // write the create date/time
                            aWriter.write(PRDateFormat
                                    .formatInternalDateTime(new Date(results
                                            .getTimestamp(3).getTime())));
                            aWriter.write(',');

                            // write the create operator ID
                            StringUtils.writeEscapedCSVEntry(results.getString(4),
                                    aWriter);
                            aWriter.write(',');

                            // write the create operator name
                            StringUtils.writeEscapedCSVEntry(results.getString(5),
                                    aWriter);
                            aWriter.write(',');

                            // write the create system ID
                            StringUtils.writeEscapedCSVEntry(results.getString(6),
                                    aWriter);
                            aWriter.write(',');

                            // write the update date/time
                            aWriter.write(PRDateFormat
                                    .formatInternalDateTime(new Date(results
                                            .getTimestamp(7).getTime())));
                            aWriter.write(',');

                            // write the update operator ID
                            StringUtils.writeEscapedCSVEntry(results.getString(8),
                                    aWriter);
                            aWriter.write(',');

                            // write the update operator name
                            StringUtils.writeEscapedCSVEntry(results.getString(9),
                                    aWriter);
                            aWriter.write(',');

                            // write the expire date/time
                            aWriter.write(PRDateFormat
                                    .formatInternalDateTime(new Date(results
                                            .getTimestamp(10).getTime())));
                            aWriter.write(',');

                            // write the system name
                            StringUtils.writeEscapedCSVEntry(results.getString(11),
                                    aWriter);
                            aWriter.write(',');

                            // write the system host
                            StringUtils.writeEscapedCSVEntry(results.getString(12),
                                    aWriter);
                            aWriter.write(',');

                            // write the locking host
                            StringUtils.writeEscapedCSVEntry(results.getString(13),
                                    aWriter);
                            aWriter.write(',');

                            // write the handle (pzInsKey)
                            StringUtils.writeEscapedCSVEntry(results.getString(14),
                                    aWriter);
                            aWriter.write('\n');
                        }
                    } finally {
                        results.close();
                    }
                } finally {
                    stmt.close();
                }
            } finally {
                ConnectionManager.getInstance().returnConnection(connection,
                        table.getDBName());
            }
        } catch (SQLException ex) {
            DatabaseException dbEx = ExceptionInformation
                    .createExceptionDueToDBFailure(ex,
                            0,
                            "Problem writing lock information to a CSV file",
                            table == null ? null : table.getDBName(),
                            selectStmt == null ? null : selectStmt,
                            new String[] {});
            oLog
                    .error(
                            "Encountered error when writing lock information to a CSV file",
                            dbEx);

            aWriter
                    .print("\nEncountered error when getting lock information");
            aWriter.print("\n");
            aWriter.print(ex.getMessage());
            ex.printStackTrace(aWriter);
        } catch (DatabaseException ex) {
            oLog
                    .error(
                            "Encountered error when writing lock information to a CSV file",
                            ex);

            aWriter
                    .print("\nEncountered error when getting lock information");
            aWriter.print("\n");
            aWriter.print(ex.getMessage());
            ex.printStackTrace(aWriter);
        }
    }

    /*
     * Internal support for global lock management
     */

    /**
     * Locks the specified lock key but does not use a system lock. The lock
     * will be kept for current Requestor in the current node, i.e., the
     * Requestor will lock completely in-memory.
     * 
     * @param aLockName
     *            the lock name
     * @param aExtendExpirationTime
     *            whether to extend the expiration time of a lock already held
     *            by the current Requestor
     * @return locking status information if unable to acquire lock, otherwise
     *         return null
     */
    private LockInformation lockKeyOnNode(String aLockName,
            boolean aExtendExpirationTime) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Attempting to lock \"".concat(aLockName).concat("\""));
        }

        // the time of this lock request is always now
        String sRequestorID = mDB.getThread().getRequestor().getId();
        // The operator field holds the authentication user name, not pyUserIdentifier as the table
        // locks do, and the same name fills the operator name.
        String sOperatorID = ((PRRequestorImpl) mDB.getThread().getRequestor())
                .getAuthentication().getUserName();
        String sOperatorName = (sOperatorID == null ? "" : sOperatorID);
        Date dtAcquisitionTime = new Date();

        // calculate the expiration information
        Date dtExpireTime = calculateExpirationDate(dtAcquisitionTime);

        LockInformation liCurrent = null;
        // synchronize on the lock table shared by all instances on this node
        synchronized (gNodeLock) {
            // first, determine whether or not there is an existing lock for this
            // instance
            liCurrent = (LockInformation) gNodeLock
                    .remove(aLockName);

            // if there is no existing lock, create the new lock and return
            if (liCurrent == null) {
                gNodeLock.put(aLockName, new LockInformation(sRequestorID,
                        sOperatorID, sOperatorName, dtExpireTime,
                        dtAcquisitionTime, aLockName, dtAcquisitionTime,
                        dtAcquisitionTime));
                mRequestorLocks.add(aLockName);
            } else {
                // some one owns the lock
                if (liCurrent.getRequestorID().equals(sRequestorID)) {
                    // by a lock from the current Requestor--update the lock
                    if (aExtendExpirationTime) {
                        gNodeLock.put(aLockName, new LockInformation(sRequestorID,
                                sOperatorID, sOperatorName, dtExpireTime, liCurrent
                                        .getAcquisitionTime(), aLockName, liCurrent
                                        .getCreateTime(), new Date()));
                    }

                    // return null to signify no failure
                    liCurrent = null;

                } else if (dtAcquisitionTime.after(liCurrent.getExpireTime())) {
                    // the lock has expired: we can create a new lock
                    gNodeLock.put(aLockName, new LockInformation(sRequestorID,
                            sOperatorID, sOperatorName, dtExpireTime,
                            dtAcquisitionTime, aLockName, dtAcquisitionTime,
                            dtAcquisitionTime));

                    // A lock taken over from another requestor is added to this instance's list,
                    // while the previous owner's list still holds the name;
                    // unlockOnNodeForRequestor skips such entries by owner.
                    mRequestorLocks.add(aLockName);
                } else {
                    // otherwise, the lock has not expired and we cannot do
                    // anything
                    gNodeLock.put(aLockName, liCurrent);
                }
            }
        }

        return liCurrent;
    }

    /**
     * Releases the specified in-memory lock, either for the current Requestor
     * or, if allowed, for another Requestor of the same operator.
     * 
     * @param aLockName
     *            the lock name to unlock
     * @param aInDifferentRequestor
     *            whether the lock may be released when another Requestor of
     *            the same operator holds it
     */
    private void releaseKeyOnNode(String aLockName,
            boolean aInDifferentRequestor) throws LockFailureException {
        // synchronize on the lock table shared by all instances on this node
        LockInformation liCurrent = null;
        synchronized (gNodeLock) {
            // purge the gNodeLock hashtable of the lock
            liCurrent = (LockInformation) gNodeLock.remove(aLockName);

            if (liCurrent == null) {
                StringBuffer msg = StringBufferFactory.acquire(256);
                try {
                    msg.append("Could not release lock \"");
                    msg.append(aLockName);
                    msg.append("\" on this node as it no longer exists");

                    // Severity 0 marks an absent lock as harmless; unlockOnNode turns it into
                    // true.
                    throw new LockGoneException(aLockName, null,
                        0, msg.substring(0, msg.length()),
                        null, null);
                } finally {
                    StringBufferFactory.release(msg);
                }
            }

            String lockRequestor = liCurrent.getRequestorID();
            String sCurrentOwner = ((PRRequestorImpl) mDB.getThread()
                    .getRequestor()).getAuthentication().getUserName();

            if (!lockRequestor.equals(mDB.getThread().getRequestor().getId())) {
                // the lock is held by a different Requestor: it may only be
                // released for any Requestor, and only when both sides have
                // the same operator (or neither side has an operator)
                if (!aInDifferentRequestor
                        || (sCurrentOwner != null || liCurrent
                                .getOperatorID() != null && !liCurrent
                                .getOperatorID().equals(""))
                                && (sCurrentOwner == null || !sCurrentOwner
                                        .equals(liCurrent.getOperatorID()))) {
                    gNodeLock.put(aLockName, liCurrent);

                    StringBuffer msg = StringBufferFactory.acquire(256);
                    try {
                        msg.append("Could not release lock \"");
                        msg.append(aLockName);
                        msg.append("\" on this node as Requestor ");
                        msg.append(lockRequestor);
                        msg.append(" holds it");

                        throw new LockStolenException(aLockName,
                            lockRequestor, null, 30,
                            msg.substring(0, msg.length()), null, null);
                    } finally {
                        StringBufferFactory.release(msg);
                    }
                } else {
                    // remove the lock from the list for this requestor
                    mRequestorLocks.remove(aLockName);
                }
            }

            // remove the lock from the list for this requestor
            mRequestorLocks.remove(aLockName);
        }
    }

    /**
     * Returns the current Requestor ID
     */
    private String getCurrentRequestorID() {
        // get the current Requestor ID
        PropertyReference ref = PropertyReferencePool
                .get("pxRequestor.pzRequestorId");
        return ref.get(mDB.getThread()).getStringValue();
    }

    // ///////////////////////////////////////////////////////
    // INNER TYPE LockInformation
    // USE: conveys information about a lock to callers
    // ///////////////////////////////////////////////////////
    final class LockInformation {
        private final String mRequestorID;

        private final String mOperatorID;

        private final String mOperatorName;

        private final Date mExpireTime;

        private final Date mAcquisitionTime;

        private final String mLockHandle;

        private final Date mCreateTime;

        private final Date mUpdateTime;

        /**
         * Constructs a LockInformation instance, replacing null operator
         * strings with empty strings.
         * 
         * @param aRequestorID
         *            the lock owner's Requestor ID
         * @param aOperatorID
         *            the lock owner's operator ID
         * @param aOperatorName
         *            the lock owner's operator name
         * @param aExpireTime
         *            the lock expiration time
         * @param aAcquisitionTime
         *            the lock acquisition time
         * @param aLockHandle
         *            the name of the locked instance
         * @param aCreateTime
         *            the lock creation time
         * @param aUpdateTime
         *            the lock update time
         */
        protected LockInformation(String aRequestorID,
                String aOperatorID, String aOperatorName, Date aExpireTime,
                Date aAcquisitionTime, String aLockHandle, Date aCreateTime,
                Date aUpdateTime) {
            mRequestorID = aRequestorID;
            mOperatorID = (aOperatorID == null ? "" : aOperatorID);
            mOperatorName = (aOperatorName == null ? "" : aOperatorName);
            mExpireTime = aExpireTime;
            mAcquisitionTime = aAcquisitionTime;
            mLockHandle = aLockHandle;
            mCreateTime = aCreateTime;
            mUpdateTime = aUpdateTime;
        }

        String getRequestorID() {
            return mRequestorID;
        }

        String getOperatorID() {
            return mOperatorID;
        }

        String getOperatorName() {
            return mOperatorName;
        }

        Date getExpireTime() {
            return mExpireTime;
        }

        Date getAcquisitionTime() {
            return mAcquisitionTime;
        }

        /**
         * @return lock's creation timestamp
         */
        Date getCreateTime() {
            return mCreateTime;
        }

        /**
         * @return lock's update timestamp
         */
        Date getUpdateTime() {
            return mUpdateTime;
        }

        String getLockHandle() {
            return mLockHandle;
        }
    } /* End helper type */

    // ///////////////////////////////////////////////////////
    // INNER TYPE LockAttemptStatus
    // USE: describes the results of attempting to acquire a lock
    // ///////////////////////////////////////////////////////
    final class LockAttemptStatus {
        private final LockInformation mLockInfo; /* lock info */

        /**
         * The value -1 means not acquired, 0 already held, and 1 newly acquired; acquireLock
         * returns it unchanged.
         */
        private final int mResult; /* -1, 0 or 1, see constructor */

        /**
         * Constructs a LockAttemptStatus instance with a value indicating
         * success or failure plus information about the lock (if any)
         * 
         * @param aLockInfo
         *            the lock data
         * @param aResult
         *            0 if the lock was previously acquired, 1 if the lock was
         *            newly acquired and -1 if the lock was not acquired
         */
        protected LockAttemptStatus(LockInformation aLockInfo,
                int aResult) {
            mLockInfo = aLockInfo;
            mResult = aResult;
        }

        int getResult() {
            return mResult;
        }

        LockInformation getLockInfo() {
            return mLockInfo;
        }
    }
} // END: class LockManagerImpl
