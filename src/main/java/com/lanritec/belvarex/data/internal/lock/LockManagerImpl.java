package com.lanritec.belvarex.data.internal.lock;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.cluster.external.PRClusterProvider;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ILockManager;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DistributedLockManagerJob;
import com.lanritec.belvarex.data.internal.access.InstanceName;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolImpl;
import com.lanritec.belvarex.internal.etier.interfaces.LockManagerBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.PegaLockReportDTO;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.ILockInformation;
import com.lanritec.belvarex.pub.context.ILockProvider;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockFailureException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.database.LockStolenException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.remoteexecution.RemoteExecutionAdapters.PRLegacyRemoteExecutor;
import com.lanritec.platform.remoteexecution.management.UnresponsiveNodeException;
import com.lanritec.platform.servicediscovery.internal.PegaServiceDiscoveryUtils;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The System Lock Manager.
 *
 *  Acquires, checks and releases system locks, which are kept in the lock
 *  cache and through the lock provider, and node-local locks, which are kept
 *  in memory on this node only.
 *
 *  Usage:
 *  <ul>
 *  <li>Build an instance through <code>{@link #getCreator()}</code>.</li>
 *  <li>Use a method such as <code>{@link #lock(String, boolean)}</code></li>
 *  <li>To release a lock, call <code>{@link #unlock(String, boolean)}</code>
 *      or <code>{@link #unlock(StringMap, boolean)}</code></li>
 *  <li>Call <code>{@link #unlockForRequestor()}</code> to clean up locks for the
 *      current requestor.</li>
 *  </ul>
 *
 *  @see LockFailureException
 *  @see DatabaseException
 */

public class LockManagerImpl implements ILockManager
{
  private final static String VERSION = ModuleVersion.register("$Id: LockManagerImpl.java 207693 2016-08-11 23:17:59Z builduser $");

  public static final String sLockError = "ErrorMessage";
  static final String sLockingNotSupported = "Database-LockFailure-NotSupported";

  private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  private static final LogHelper oLog = new LogHelper(LockManagerImpl.class);
  private static final LogHelper oLockProviderLog = new LogHelper("LockProvider");

  //
  // Static Variables
  //
  
  private static final HashMap<LockKey,ILockInformation> gNodeLock = new HashMap<LockKey,ILockInformation>();

  //
  // Instance Variables
  //

  private LockCache lockCache = null;
  private RequestorIDReader requestorReader = null;
  LockTimer lockTimer;
  private final Vector mRequestorLocks = new Vector();
  private DatabaseImpl mDB;
  private String mSystemName;
  private String mSystemNode;

  public static class Creator {
    
    Database database;
    LockCache lockCache;
    RequestorIDReader requestorReader;
    LockTimer lockTimer;
    String systemName;
    
    public Creator setDatabase(Database database) {
      this.database = database;
      return this;
    }
    
    public Creator setLockCache(LockCache lockCache) {
      this.lockCache = lockCache;
      return this;
    }
    
    public Creator setLockTimer(LockTimer lockTimer) {
      this.lockTimer = lockTimer;
      return this;
    }
    
    public Creator setRequestorReader(RequestorIDReader requestorReader) {
      this.requestorReader = requestorReader;
      return this;
    }
    
    public Creator setSystemName(String systemName) {
      this.systemName = systemName;
      return this;
    }
    
    public LockManagerImpl create() throws DatabaseException {
      return new LockManagerImpl(this);
    }
    
  }
  
  public static Creator getCreator() {
    return new Creator();
  }
  
  private static ILockProvider getLockProvider(Database aDB) {
    if (oLockProviderLog.isDebugEnabled()) {
      oLockProviderLog.debug("Trying to get lock provider from cluster");
    }
    ILockProvider lockProvider = null;
    Map<String, Object> args = new HashMap<String, Object>();
    args.put("DB", aDB);
    args.put("RESOURCE_NAME", LockManagerImpl.class.getName());
    lockProvider = DataProviderBridge.get().getDBLockProvider(args);
    if (oLockProviderLog.isDebugEnabled()) {
      oLockProviderLog.debug("Retrived lock provider from cluster");
    }
    return lockProvider;
  }
  
  private static void returnLockProvider(ILockProvider aLockProvider) {
    if (oLockProviderLog.isDebugEnabled()) {
      oLockProviderLog.debug("Returning lock provider");
    }
    // Nothing is handed back; this only logs.
    if (oLockProviderLog.isDebugEnabled()) {
      oLockProviderLog.debug("Returned lock provider");
    }
  }


  //==================================================
  //  Constructor

  LockManagerImpl(Creator builder) throws DatabaseException
  {
    // The system name may be null; the other four parts are required.
    if (builder.database == null || builder.lockCache == null || builder.lockTimer == null || builder.requestorReader == null) {
      throw new IllegalArgumentException();
    }
    mDB = (DatabaseImpl)builder.database;
    lockCache = builder.lockCache;
    requestorReader = builder.requestorReader;
    lockTimer = builder.lockTimer;
    mSystemName = builder.systemName;
    // The node name is read once, so the mSystemNode stored on new locks does not follow later
    // host name changes.
    mSystemNode = mDB.getHostName();
    return;
  }

  /** Gets a PublicAPI handle for the database's thread.
   *
   *  @param aDB      a Database instance.
   *
   *  @return a PublicAPI instance, or <code>null</code> if no thread is available.
   */

  private static PublicAPI getPublicAPI(EngineDatabase aDB)
  {
    PRThread thread = aDB.getThread();
    // The database's own thread wins; the thread container is only the fallback.
    if (thread == null) // Support the case where we are called without a thread
    {
      // Only fall back to the thread container when the database has no thread.

      thread = ThreadContainer.get();
    }

    if (thread != null)
      return thread.getPublicAPI();
    else
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Cannot get handle to current Thread when evaluating indexes");

      return null;
    }
  }

  //==================================================
  //  Standard Database API

  /** Attempt to lock an entity uniquely identified in the database.
   *  Unless the lock is explicitly released with the
   *  {@link #unlock(StringMap, boolean)} method, after this method completes,
   *  the current request will own the lock.  The lock key will be determined
   *  from the page object.
   *
   *  @param  aInstancePage a page attached to the entity to be locked
   *
   *  @param  aUnlockOnCommit if <i>true</i>, indicates that if the
   *          current row is subsequently committed in this request, to release
   *          the lock on behalf of this request as part of the commit
   *          process. If <i>false</i>, the lock on this row will not be
   *          automatically released at the end of this request.
   *
   *  @return <code>true</code> if the lock was successfully acquired or
   *          the class needs no lock, <code>false</code> if the
   *          lock could not be acquired
   *
   *  @see #lock(String, boolean)
   *
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public final boolean lock(StringMap  aInstancePage
                            , boolean      aUnlockOnCommit
                           )
    throws DatabaseException
  {
    return lock(aInstancePage, aUnlockOnCommit, null);

  } // lock(StringMap, boolean)

  /** Attempt to lock an entity uniquely identified in the database.
   *  Unless the lock is explicitly released with the
   *  {@link #unlock(StringMap, boolean)} method, after this method completes,
   *  the current request will own the lock.  The lock key will be determined
   *  from the page object.  If this is unable to acquire the lock, details
   *  are returned in the <i>aInfo</i> argument.
   *
   *  @param  aInstancePage a page attached to the entity to be locked
   *
   *  @param  aUnlockOnCommit if <i>true</i>, indicates that if the
   *          current row is subsequently committed in this request, to release
   *          the lock on behalf of this request as part of the commit
   *          process. If <i>false</i>, the lock on this row will not be
   *          automatically released at the end of this request.
   *
   *  @param  aInfo optional.  If the operator may not modify the class, or the
   *          lock is held by another requestor, error information is put
   *          under the key given by {@link #sLockError}.  In the latter case
   *          the owner is described by "pxObjClass", "pxOwnerId",
   *          "pxExpireDateTime", "pxUpdateOperator", "pxUpdateOpName" and
   *          "pxLockHandle".  A "TimeOut_ClassLevel" entry, in minutes,
   *          overrides the lock timeout.
   *
   *  @return <code>true</code> if the lock was successfully acquired or
   *          the class needs no lock, <code>false</code> if the
   *          lock could not be acquired
   *
   *  @see #lock(String, boolean)
   *
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public final boolean lock(StringMap      aInstancePage
                            , boolean          aUnlockOnCommit
                            , StringMap  aInfo
                           )
    throws DatabaseException
  {
    // Get the handle for the lock, and retrieve the thread for which the lock
    // is to be acquired.  (If we have no lock handle, don't bother to lock at
    // all.)

    String sLockHandle = getLockHandle(aInstancePage);
    if (sLockHandle == null)
      return true;
    IPRThread oThread = mDB.getThread();

    // Add in the check for modify access at the operator level.

    boolean bCanAccess;
    // A clipboard page is checked with its own frame; any other map is checked by pxObjClass and
    // pyClassName.
    if (aInstancePage instanceof ClipboardPage)
      bCanAccess =
        ((IAuthorization)oThread.getAuthorization()).haveAccessWithFrame(oThread,
                                                        aInstancePage.getString("pxObjClass"),
                                                        1,
                                                        (ClipboardPage)aInstancePage);
    else
      bCanAccess =
        ((IAuthorization)oThread.getAuthorization()).haveAccessWithFrame(oThread,
                                                        aInstancePage.getString("pxObjClass"),
                                                        aInstancePage.getString("pyClassName"),
                                                        1);
    if (!bCanAccess)
    {
      // report authorization error and throw exception
      if (aInfo != null)
        aInfo.putString(LockManagerImpl.sLockError,
                 "Database-Authorization-NoModifyAccess");

      // When aInfo is given, its error code is set before the exception is thrown.
      throw AuthorizationException.createCannotModifyException(mDB.getHandle(aInstancePage));
    }

    // Then lock based on the lock handle.

    return lock(sLockHandle, aUnlockOnCommit, aInfo);

  } // lock(StringMap, boolean, StringMap)

  /** Attempt to lock an entity uniquely identified by a single string.
   *  Unless the lock is explicitly released with the
   *  {@link #unlock(String, boolean)} method, after this method completes,
   *  the current request will own the lock.  The caller of this method must
   *  guarantee the uniqueness of the lock handle.  (The lock manager will not
   *  reject conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be locked
   *
   *  @param  aUnlockOnCommit if <i>true</i>, indicates that if the
   *          current row is subsequently committed in this request, to release
   *          the lock on behalf of this request as part of the commit
   *          process. If <i>false</i>, the lock on this row will not be
   *          automatically released at the end of this request.
   *
   *  @return <code>true</code> if the lock was successfully acquired,
   *          <code>false</code> if the lock could not be acquired
   *
   *  @throws InvalidParameterException
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public final boolean lock(String  aLockName
                            , boolean aUnlockOnCommit
                           )
    throws DatabaseException
  {
    return lock(aLockName, aUnlockOnCommit, null);

  } // lock(String, boolean)

  /** Attempt to lock an entity uniquely identified by a single string.
   *  Unless the lock is explicitly released with the
   *  {@link #unlock(String, boolean)} method, after this method completes,
   *  the current request will own the lock.  The caller of this method must
   *  guarantee the uniqueness of the lock handle.  (The lock manager will not
   *  reject conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be locked
   *
   *  @param  aUnlockOnCommit if <i>true</i>, indicates that if the
   *          current row is subsequently committed in this request, to release
   *          the lock on behalf of this request as part of the commit
   *          process. If <i>false</i>, the lock on this row will not be
   *          automatically released at the end of this request.
   *
   *  @param  aInfo optional.  If the lock is held by another requestor, the
   *          owner is described by "pxObjClass", "pxOwnerId",
   *          "pxExpireDateTime", "pxUpdateOperator", "pxUpdateOpName" and
   *          "pxLockHandle", and error information is put under the key
   *          given by {@link #sLockError}.  A "TimeOut_ClassLevel" entry,
   *          in minutes, overrides the lock timeout.
   *
   *  @return <code>true</code> if the lock was successfully acquired,
   *          <code>false</code> if the lock could not be acquired
   *
   *  @throws InvalidParameterException
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public final boolean lock(String     aLockName
                            , boolean  aUnlockOnCommit
                            , StringMap aInfo
                           )
    throws DatabaseException
  {
    if (acquireLock(aLockName, aUnlockOnCommit, aInfo) == -1)
    {
      return false;
    }
    return true;

  } // lock(String, boolean, StringMap)

  /** Attempt to lock an entity uniquely identified by a single string.
   *  Unless the lock is explicitly released with the
   *  {@link #unlock(String, boolean)} method, after this method completes,
   *  the current request will own the lock.  The caller of this method must
   *  guarantee the uniqueness of the lock handle.  (The lock manager will not
   *  reject conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be locked
   *
   *  @param  aUnlockOnCommit if <i>true</i>, indicates that if the
   *          current row is subsequently committed in this request, to release
   *          the lock on behalf of this request as part of the commit
   *          process. If <i>false</i>, the lock on this row will not be
   *          automatically released at the end of this request.
   *
   *  @param  aInfo optional.  If the lock is held by another requestor, the
   *          owner is described by "pxObjClass", "pxOwnerId",
   *          "pxExpireDateTime", "pxUpdateOperator", "pxUpdateOpName" and
   *          "pxLockHandle", and error information is put under the key
   *          given by {@link #sLockError}.  A "TimeOut_ClassLevel" entry,
   *          in minutes, overrides the lock timeout.
   *
   *  @return <code>1</code> if the lock was successfully acquired,
   *          <code>0</code> if the lock was already owned 
   *          and <code>-1</code> if the lock could not be acquired
   *
   *  @throws InvalidParameterException
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public final int acquireLock(String     aLockName
                            , boolean  aUnlockOnCommit
                            , StringMap aInfo
                           )
    throws DatabaseException
  {
    if (aLockName == null || aLockName.length() == 0)
      throw new InvalidParameterException("aLockName",
        getClass().getName(),
        "lock(String, boolean)",
        "cannot be null or empty");
    
    int nLockStatus;
    LockAttemptStatus stat = null;

    if (DatabaseImpl.isLockingWithLockBean())
    {
      try
      {
        LockManagerBILocal lockManagerBean = (LockManagerBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("LockManager");
        nLockStatus = lockManagerBean.acquireLock(aLockName, aUnlockOnCommit, aInfo);
      }
      catch (Exception e)
      {
        throw new LockFailureException(e,"Error during acquireLock bean method call");
      }      
    }
    else
    {
      // Determine the lock timeout to be used.

      lockTimer = getLockTimer(aInfo);

      stat = lockKey(aLockName);

      if (stat.getResult() == -1)
      {
        // The lock is held by another requestor; report its owner if known.
        ILockInformation lockInfo = stat.getLockInfo();
        // A -1 result can come with no lock information when the re-create in lockKey failed; then
        // aInfo gets no owner details and no sLockError.
        if (lockInfo != null)
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Requestor " + mRequestorIdMasker.mask(requestorReader.get()) + " is unable to obtain lock " + "\"" + aLockName + "\""
                + "; already owned by " + mRequestorIdMasker.mask(lockInfo.getRequestorID()));
          if (aInfo != null)
          {
            aInfo.putString("pxObjClass", "System-Locks");
            aInfo.putString("pxOwnerId", lockInfo.getRequestorID());
            aInfo.putString("pxExpireDateTime", (mDB.getThread().getDateTimeUtils()).formatDateTimeStamp(lockInfo.getExpireTime()));
            aInfo.putString("pxUpdateOperator", lockInfo.getOperatorID());
            aInfo.putString("pxUpdateOpName", lockInfo.getOperatorName());
            aInfo.putString("pxLockHandle", lockInfo.getLockHandle());
            aInfo.putString(sLockError, "Database-LockFailure-LockHeldByAnother");
          }
        }
        else
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Requestor " + mRequestorIdMasker.mask(requestorReader.get()) + " is unable to obtain lock " + "\"" + aLockName + "\""
                + "; no lock information available");
        }
      }


      //
      // Track the locks for tracing
      //

      PegaAPI pega = (PegaAPI)getPublicAPI(mDB);

      String traceName= "";

      nLockStatus = stat.getResult();
      if (nLockStatus == 0 || nLockStatus == 1 )
      {
        if (nLockStatus == 1)
        {
          traceName = "Acquired Lock";
          if (oLog.isDebugEnabled())
            oLog.debug("Obtained lock " + "\"" + aLockName + "\"");
        }
        else
        {
          traceName = "Already Owned Lock";
          if (oLog.isDebugEnabled())
            oLog.debug("Already own lock " + "\"" + aLockName + "\"");
        }
        if (pega != null && pega.isTraceEnabled("Locking", (String)null))
        {
          pega.logTraceEvent("Locking",
                             traceName,
                             null,
                             (RuleTraceInfo)null,
                             aLockName,
                             null,
                             false,
                             null,
                             null,
                             null);
        }

        // If we've obtained the lock, add the lock handle to our list, either for unlocking on
        // commit (if aUnlockOnCommit was true) or to not unlock on commit (if aUnlockOnCommit
        // was false).

        if (aUnlockOnCommit)
        {
          mDB.addLock(aLockName);
        }
        else
        {
          mDB.removeLock(aLockName);
        }

      }

    } // According to lock manager option

    return nLockStatus;

  } // acquireLock(String, boolean, StringMap)


private LockTimer getLockTimer(StringMap aInfo)
  {
  LockTimer lockTimerInUse = null;
  // A "TimeOut_ClassLevel" entry in aInfo wins; otherwise the system default
  // from the pxProcess page is used.
  if (isCustomLockTimoutPresent(aInfo))
  {
    LockTimer customLockTimer = getCustomLockTimeout(aInfo);
    if (customLockTimer != null) {
      lockTimerInUse = customLockTimer;
    }
  } 
  else
  {
    LockTimer defaultLockTimer = getDefaultLockTimer();
    if ( defaultLockTimer != null) {
      lockTimerInUse = defaultLockTimer;
    }
  }
  // Keep the current timer when neither value could be used.
  return lockTimerInUse != null ? lockTimerInUse : lockTimer;
}

private LockTimer getDefaultLockTimer()
  {
    LockTimer defualtLockTimer = null;
  try
  {
    PropertyReference.I ref = PropertyReferencePoolImpl.get("pxProcess.pxSystemLockExpirationInterval");
    String lockExpirationString = ref.get(mDB.getThread()).getStringValue();
    // The interval is in minutes, so 30 gives 30 * 60 * 1000 = 1,800,000 ms; values above 35,791
    // overflow int and wrap.
    defualtLockTimer = new SystemLockTimer(Integer.parseInt(lockExpirationString) * 60 * 1000);
  } 
  catch (NumberFormatException e)
  {
    if (oLog.isInfoEnabled()) {
      oLog.info("Invalid lock Expiration timeInterval pxProcess.pxSystemLockExpirationIntervalis set at pxProcess page");
    }
  }
  return defualtLockTimer;
}

private LockTimer getCustomLockTimeout(StringMap aInfo) {
  LockTimer lockTimer = null;
try{
  // TimeOut_ClassLevel is in minutes too; "5" gives 300,000 ms.
  lockTimer = new SystemLockTimer(Integer.parseInt(aInfo.getString("TimeOut_ClassLevel")) * 60 * 1000);
  if (oLog.isDebugEnabled()) {
    oLog.debug("using expiration interval " + "\"" + aInfo.getString("TimeOut_ClassLevel") + "\"");
  }
}
catch (NumberFormatException e)
{
  if (oLog.isInfoEnabled()) {
    oLog.info("Invalid lock Expiration timeInterval " + aInfo.getString("TimeOut_ClassLevel") + "is set at CaseType");
  }
}
  return lockTimer;
}
private boolean isCustomLockTimoutPresent(StringMap aInfo) {
  return aInfo != null && aInfo.getString("TimeOut_ClassLevel") != null
      && !"".equals(aInfo.getString("TimeOut_ClassLevel"));
}

  /** Checks whether the current requestor holds the lock on an entity
   *  uniquely identified in the database.  Returns information about the
   *  lock as well.
   *
   *  @param  aLockPage a page attached to the entity to be locked
   *
   *  @param  aInfo information on the lock.  If provided
   *          and the lock is found, the following keys will be set:
   *          "pxObjClass", "pxOwnerId", "pxExpireDateTime", "pxUpdateOperator",
   *          "pxUpdateOpName", "pxLockHandle"
   *          additionally, the following are returned for locks owned by you:
   *          "pxCreateDateTime", "pxUpdateDateTime"
   *
   *  @return <code>true</code> if the current requestor holds the lock or the
   *          class needs no lock, <code>false</code> otherwise
   *
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public boolean isLocked(StringMap aLockPage, StringMap aInfo) throws DatabaseException
  {
    String sLockHandle = getLockHandle(aLockPage);
    if (sLockHandle == null)
    {
      oLog.debug("No sLockHandle for page; not locking");
      return true;
    }
    return isLocked(sLockHandle,aInfo);

  } // isLocked(StringMap, StringMap)

  /** Checks whether the current requestor holds the lock on an entity.
   *  No lock information is returned; if you need it, build your own
   *  info map and call the {@link #isLocked(String,StringMap)} method.
   *
   *  @param  aLockName a Lock handle for an entity to check
   *
   *  @return <code>true</code> if the current requestor holds the lock,
   *          <code>false</code> otherwise
   *
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public boolean isLocked(String aLockName) throws DatabaseException
  {
    return isLocked(aLockName,null);

  } // isLocked(String)

  /** Checks whether the current requestor holds the lock on an entity.
   *  Returns information about the lock as well.
   *
   *  @param  aLockName a Lock handle for an entity to check
   *
   *  @param  aInfo information on the lock.  If provided
   *          and the lock is found, the following keys will be set:
   *          "pxObjClass", "pxOwnerId", "pxExpireDateTime", "pxUpdateOperator",
   *          "pxUpdateOpName", "pxLockHandle"
   *          additionally, the following are returned for locks owned by you:
   *          "pxCreateDateTime", "pxUpdateDateTime"
   *
   *  @return <code>true</code> if the current requestor holds the lock,
   *          <code>false</code> otherwise
   *
   *  @throws LockFailureException
   *  @throws DatabaseException
   */

  public boolean isLocked(String aLockName, StringMap aInfo) throws DatabaseException
  {
    if (aLockName == null || aLockName.length() == 0)
    {
      throw new InvalidParameterException("aLockName",
        getClass().getName(),
        "isLocked(String, Map)",
        "cannot be null or empty");
    }
    
    // When locking goes through the lock bean, delegate to it.

    if (DatabaseImpl.isLockingWithLockBean())
    {
      try
      {
        LockManagerBILocal lockManagerBean = (LockManagerBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("LockManager");
        boolean lockStatus = lockManagerBean.isLocked(aLockName, aInfo);
              return lockStatus;
      }
      catch (Exception e)
      {
        throw new LockFailureException(e,"Error during acquireLock bean method call");
      }      
    }

    // Attempt to retrieve a lock involving this lock name, and return
    // false if there isn't one.

    if (oLog.isDebugEnabled())
      oLog.debug("Attempting to check lock for ID: " + aLockName);

    ILockInformation liEntry = findExistingLockInstance(aLockName);
    if (liEntry == null)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("No lock found for ID: " + aLockName);

      return false;
    }

    // If we've found the lock, see if we own it.

    boolean iOwnedIt = liEntry.getRequestorID().equals(requestorReader.get());

    if (aInfo != null)
    {
      aInfo.putString("pxObjClass", "System-Locks");
      aInfo.putString("pxOwnerId", liEntry.getRequestorID());
      aInfo.putString("pxExpireDateTime", mDB.getThread().getDateTimeUtils().formatDateTimeStamp(liEntry.getExpireTime()));
      aInfo.putString("pxUpdateOperator", liEntry.getOperatorID());
      aInfo.putString("pxUpdateOpName", liEntry.getOperatorName());
      aInfo.putString("pxLockHandle", liEntry.getLockHandle());

      if (iOwnedIt)
      {
        aInfo.putString("pxCreateDateTime", mDB.getThread().getDateTimeUtils().formatDateTimeStamp(liEntry.getCreateTime()));
        aInfo.putString("pxUpdateDateTime", mDB.getThread().getDateTimeUtils().formatDateTimeStamp(liEntry.getUpdateTime()));
      }
    }

    if (oLog.isDebugEnabled())
      oLog.debug("Lock " + (iOwnedIt ? "" : "not") + " owned by requestor " + requestorReader.get());

    return iOwnedIt;
  }


  /**
   * Check if lock exists and returns if it exists and is held by the current requestor.
   * 
   * @param aLockName name of the lock
   * @param aLockInfoReturned info will be set in this instance
   * @return <ul>
   *         <li><code>-1</code> if lock exists and not held by current requestor</li>
   *         <li><code>0</code> if lock exists and held by current requestor</li>
   *         <li><code>2</code> if lock does not exist or has expired</li>
   *        </ul>
   * @throws LockFailureException
   */
  public int lockExists(String aLockName, StringMap aLockInfoReturned) throws LockFailureException
  {
    ILockInformation lockInfo = findExistingLockInstance(aLockName);

    String lockedBy = lockInfo == null? null : lockInfo.getRequestorID(); 

    // Expiry is read straight from the lock's expire time against the wall clock, not through the
    // lock timer that lockKey uses.
    if (lockedBy == null || lockedBy.isEmpty() || ( lockInfo.getExpireTime()).before(new Date()) ) {
      // either lock does not exist or lock is expired.
      return 2;
    }
    if (aLockInfoReturned != null) {
      aLockInfoReturned.putString("pxObjClass", "System-Locks");
      aLockInfoReturned.putString("pxOwnerId", lockedBy);
      aLockInfoReturned.putString("pxExpireDateTime", (mDB.getThread().getDateTimeUtils()).formatDateTimeStamp(lockInfo.getExpireTime()));
      aLockInfoReturned.putString("pxUpdateOperator", lockInfo.getOperatorID());
      aLockInfoReturned.putString("pxUpdateOpName", lockInfo.getOperatorName());
      aLockInfoReturned.putString("pxLockHandle", lockInfo.getLockHandle());
    }
    // aLockInfoReturned is filled for locks held by others as well as for this requestor's own
    // locks.
    if (lockedBy.equals(requestorReader.get())) {
      return 0;
    }

    return -1;
  }
  
  //====================================================================
  //  Internal methods

  /** Locks an entity uniquely identified by a given name.
   *
   *  @param aLockName a name for the lock--the caller, be it an internal function
   *                   or a Java class implementing an external data source,
   *                   should guarantee uniqueness.
   *
   *  @return the outcome: 1 if acquired, 0 if already owned, -1 if held by another
   *
   *  @exception LockFailureException          the lock was taken by another requestor while updating it
   */

  private LockAttemptStatus lockKey(String aLockName) throws LockFailureException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Requestor " + requestorReader.get() + " is attempting to lock \"" + aLockName + "\"");
    // One timestamp is used for every create and update attempt below, so a retry gets the same
    // expiry as the first try.
    Date now = lockTimer.now();
    // Attempt to create the lock.  If the creation is sucessful, we have
    // the lock; return to the caller.
  
    ILockInformation lockInfo = attemptToCreateLockInstance(aLockName, now);
    if (lockInfo != null) {
      return new LockAttemptStatus(lockInfo, 1);
    }
   
    // There is already an existing lock with this name.  The lock must be 
    // retrieved, and its expiration date is used to determine whether the 
    // lock is restricted.
    
    ILockInformation existingLock = findExistingLockInstance(aLockName);
  
    // The lock may have been released between the failed create and the lookup;
    // in that case, try to create it again.
    if (existingLock == null) 
    {
      ILockInformation newLock = attemptToCreateLockInstance(aLockName, now);
      // If newLock is null, it's because attemptToCreateLockInstance failed to
      // create the lock; otherwise, it returns our new lock.
      if (newLock == null)
        return new LockAttemptStatus(null, -1); //The lock information doesn't exist
      return new LockAttemptStatus(newLock, 1);
    }

    String currentRequestorID = requestorReader.get();
    
    // Activity is decided by the timer, not by the expire time stored on the lock.
    if (lockTimer.isLockActive(existingLock))
    // The lock exists and is active.
    // If we are already the owner of the lock, we win.
    // If not, we lose.
    {
      if (currentRequestorID.equals(existingLock.getRequestorID()))
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Requestor " +
                     currentRequestorID +
                     " already holds a lock on \"" + aLockName
                     + "\"");

        // We already have the lock, and the lock is active.  In legacy mode,
        // refresh the expiration time.
        ILockInformation currentLock;
        // Only legacy mode writes a new expiry for an owned active lock; with the cache enabled
        // the existing lock is returned unchanged.
        if(isLegacy()) {
          oLog.debug("updating expiration time on lock");
          currentLock = updateExistingLockToCurrentContext(aLockName, now, existingLock, currentRequestorID);
        } else {
          currentLock = existingLock;
        }
        return new LockAttemptStatus(currentLock, 0);
      }
      else
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Requestor " +
                     existingLock.getRequestorID() +
                     " holds lock \"" + aLockName
                     + "\" which was requested by " +
                     currentRequestorID);
        
        // The lock exists and is active, therefore it is held by another request, and we cannot
        // hold it.
        return new LockAttemptStatus(existingLock, -1);
      }
    }

    
    // Reach here only if someone is holding the lock, but the lock is expired.
    if (oLog.isDebugEnabled())
      oLog.debug(
              "Requestor "
                  + existingLock.getRequestorID()
                  + " has an expired lock on \""
                  + aLockName
                  + "\"--attempt obtaining it for requestor "
                  + currentRequestorID);

    //The case is that the lock is stale.
    return updateStaleLock(existingLock, aLockName, now, currentRequestorID);
  } // lockKey(String)


  private LockAttemptStatus updateStaleLock(ILockInformation existingLock,
      String lockName, Date now, String currentRequestorID) throws LockFailureException
  {
    // Taken before the update, because after a successful takeover the new lock always carries the
    // current requestor ID.
    boolean wasLockOriginallyMine = currentRequestorID.equals(existingLock.getRequestorID());
    // The lock is stale; try to take it over for this requestor
    ILockInformation newLockInfo = updateExistingLockToCurrentContext(lockName, now, existingLock, currentRequestorID);
    // A null result means the update and the re-create both failed and the provider has no lock
    // either; this is reported as a stolen lock rather than a -1 result.
    if (newLockInfo == null) // lock got stolen
    {
      throw new LockFailureException(null, "Database-LockStolen");
    }
    if (currentRequestorID.equals(newLockInfo.getRequestorID()))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Requestor " +
                   currentRequestorID +
                   " now holds lock " + lockName);
      
      // Renewing your own expired lock returns 0, the same as an already-owned lock; taking over
      // another requestor's expired lock returns 1.
      return new LockAttemptStatus(newLockInfo, wasLockOriginallyMine ? 0 : 1); // if we stole another requestor's lock, return 1
    }
    if (oLog.isDebugEnabled())
      oLog.debug("Requestor " +
                 existingLock.getRequestorID() +
                 " holds lock \"" + lockName
                 + "\" which was requested by " +
                 currentRequestorID);

    // if we did not gain access to the lock
    return new LockAttemptStatus(newLockInfo, -1);
  }

  @Override
  public void changeDBLocksToHazelCastLocks(Database aDB) {
    // No operation.
  }
  
  /** 
   * Replaces the existing lock with one owned by the current requestor. If that fails, tries to
   * create the lock anew, and otherwise returns the lock the provider now has.
   */
  private ILockInformation updateExistingLockToCurrentContext(String aLockName, Date now,
      ILockInformation existingLock, String currentRequestorID) throws LockFailureException
  {
    ILockInformation newLockInfo = newLockInformationForThisRequestor( lockTimer.calculateExpirationDate(now),
        now,
        aLockName, now, now);
    // The update can fail when the stored lock no longer matches existingLock, for example when
    // another node changed its expiry first.
    boolean wasLockUpdated = updateLockInstance(existingLock, newLockInfo);
    ILockInformation currentLock;
    if ( !wasLockUpdated ) {
      // reach here if the lock was no longer available with the expiration time matching.
      ILockInformation dbLock = attemptToCreateLockInstance(aLockName, now);
      if ( dbLock == null ) {
        // lock was already there, so consult the provider and the cache as well.
        dbLock = checkProviderForLockInstance(aLockName); 
        ILockInformation cacheLock = checkCacheForLockInstance(aLockName);
        if (oLog.isDebugEnabled()) {
          String message = "Requestor "
              + (currentRequestorID)
              + "is unable to take soft lock \"" + (aLockName) + "\", database lock = "
              + (dbLock != null?dbLock.toString():"null") + ", cache lock = "
              + (cacheLock != null?cacheLock.toString():"null") + ", new lock = "
              + (newLockInfo != null? newLockInfo.toString():"null");
          oLog.debug(message);
        }
        // Returns the provider's lock, which may belong to another requestor or be null; the cache
        // lock is read only for logging.
        return dbLock;
      }
      currentLock = dbLock;
    } else {
      
      // The global lock count goes up only on a takeover from another requestor; renewing one's
      // own lock keeps the count unchanged.
      if (!currentRequestorID.equals(existingLock.getRequestorID())) {
        mDB.getThread().getRequestor().getDataRequestorState().incrementGlobalLockCount();
      }
      // updateLockInstance has already put newLockInfo into the cache, so this is a second put of
      // the same lock.
      lockCache.put(newLockInfo, getTenantId());
      currentLock =  newLockInfo;
    }
    return currentLock;
  }

  /** Checks whether all the locks in the list are held by the requestor.
   *
   *  @param keyset the names of the locks
   *
   *  @exception LockGoneException          a lock was not held
   */

  public void checkRequiredLocks(Set keyset) throws DatabaseException
  {
    // An empty set returns before the bean check, so it always passes.
    if (keyset.size() == 0)
      return;
        
    if (DatabaseImpl.isLockingWithLockBean())
    {
          try
          {
              LockManagerBILocal lockManagerBean = (LockManagerBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("LockManager");
              lockManagerBean.checkRequiredLocks(keyset);
          }
        catch (Exception e)
          {
              throw new LockFailureException(e,"Error during checkRequiredLocks bean method call");
          }      
    }
    else
    {
        Iterator keysetItr = keyset.iterator();
        while (keysetItr.hasNext())
        {
          String lockKey = (String)keysetItr.next();
          if (oLog.isDebugEnabled())
            oLog.debug("Requestor " + requestorReader.get() + " verifying that it still holds lock \"" + lockKey + "\"");
          ILockInformation lockInfo = holdsLock(lockKey);

          if (lockInfo == null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Requestor " + requestorReader.get() + " does not hold lock \"" + lockKey + "\"");

            StringBuilder msg = StringBuilderFactory.acquire(256);
            try
            {
              msg.append("The lock \"");
              msg.append(lockKey);
              msg.append("\", required for this commit, is not held");
              // The first lock not held stops the check, and later keys are not examined.
              throw new LockGoneException(lockKey, null, 0, msg.substring(0, msg.length()), null, null);
            }
            finally
            {
              StringBuilderFactory.release(msg);
            }

          }

          if (oLog.isDebugEnabled())
            oLog.debug("Requestor " + requestorReader.get() + " holds lock \"" + lockKey + "\"");
        }

    } // According to lock manager option

  } // checkRequiredLocks(Set keyset)

  /**
   * Returns the lock owned in current context. If no lock exists or if the lock exists but was established by
   * some other context already, the method returns <code>null</code>.
   * 
   * @return the lock if it exists and is owned in current context, <code>null</code> otherwise.
   * 
   * @throws DatabaseException
   */
  public ILockInformation holdsLock(String aLockName) throws DatabaseException  {
    ILockInformation lockInfo =  findExistingLockInstance(aLockName);
    // A lock is held only when the requestor IDs are equal; expiry is not checked here.
    if (lockInfo == null || !lockInfo.getRequestorID().equals(requestorReader.get())) {
      return null;
    }
    return lockInfo;
  }
  
  /**
   * Returns the lock information for the given lock name, from the cache or else from the lock provider.
   * Note that this does not validate that the current requestor is the owner. Thus, this might be an
   * instance owned by some other requestor.
   * 
   * @param aLockName name of the lock
   * @return information about the lock instance
   * @throws LockFailureException
   */
  protected ILockInformation findExistingLockInstance(String aLockName) throws LockFailureException {
    // The cache is read first and expired cache entries are dropped there; only on a miss is the
    // provider asked, and its answer is not put into the cache.
    ILockInformation lockInfo =  checkCacheForLockInstance(aLockName);;
    if (lockInfo == null ) {
      lockInfo = checkProviderForLockInstance(aLockName);
    }
    return lockInfo;
  }

  /**
   * Checks if the cache has a lock instance for this lock; expired entries are removed.
   * 
   * @param aLockName name of the lock
   * @return lock information if the lock is active, null otherwise
   */
  ILockInformation checkCacheForLockInstance(String aLockName) {
    
    return lockCache.getOrRemoveIfExpired(aLockName,getTenantId());

  }

  private ILockInformation checkProviderForLockInstance(String aLockName) throws LockFailureException {
    ILockProvider lockProvider = null;
    try {
      lockProvider = getLockProvider(mDB);
      return  lockProvider.findExistingLockInstance(aLockName);
    } finally {
      if (lockProvider != null) {
        returnLockProvider(lockProvider);
      }
    }
  }

  /**
   * If the lock is not already present in the lock cache, attempts to take it through the lock provider.
   * <ul>
   *  <li> If the provider accepts the lock, we have it; it is put into the cache and returned.</li>
   *  <li> For a lock already in the cache, we're not allowed to overwrite it.</li>
   * </ul>  
   * @param aLockName
   * @param aNow
   * @return ILockInformation if we have acquired the lock, <code>null</code> otherwise
   * @throws LockFailureException
   */
  private ILockInformation attemptToCreateLockInstance(String aLockName,
      Date aNow) throws LockFailureException
  {
    // A name already in the cache is never offered to the provider, even if the cached lock
    // belongs to this requestor; lockKey then reads it through findExistingLockInstance.
    if (lockCache.hasLock(aLockName,getTenantId())) {
      return null;
    }
    Timestamp now = new Timestamp(aNow.getTime());

    Date expirationTime = lockTimer.calculateExpirationDate( aNow);

    ILockInformation lockInfo = null;
    
    // Build the lock for this requestor and offer it to the provider.
    lockInfo = newLockInformationForThisRequestor(expirationTime, now, aLockName, now, now);
    ILockProvider lockProvider = null;
    try {

      lockProvider = getLockProvider(mDB);
      // The provider returns null when it refuses the lock; the count and the cache change only
      // when the lock was granted.
      lockInfo = lockProvider.attemptLock(lockInfo);
      if (lockInfo != null) {
        mDB.getThread().getRequestor().getDataRequestorState().incrementGlobalLockCount();
        lockCache.put(lockInfo,getTenantId());
      }
    } finally {
      if (lockProvider != null) {
        returnLockProvider(lockProvider);
      }
    }
    return lockInfo;
  }
  
  /** 
   * Replaces the existing lock with the new one. Returns <code>true</code> if the update was successful.
   * 
   * @param existingLock the lock currently stored
   * @param newLock the lock to store instead
   * @return  <code>true</code> if the update was successful, <code>false</code> otherwise.
   * @throws LockFailureException
   */
  private boolean updateLockInstance(ILockInformation existingLock, ILockInformation  newLock)
    throws LockFailureException
  {
    
    ILockProvider lockProvider = null;
    try {
      lockProvider = getLockProvider(mDB);
      boolean wasRowUpdated =  lockProvider.updateLock(existingLock, newLock);

      // With no match the cache keeps its old entry, so cache and provider can keep disagreeing
      // until the next read drops an expired entry.
      if (wasRowUpdated) {
        lockCache.put(newLock,getTenantId());
      } else if (oLog.isDebugEnabled()) {
        oLog.debug("Could not update the lock in pr_sys_locks table as "
            + "pxExpireDateTime Time Stamp did not match "
            + "or the lock was stolen. The details of the locks are:\n"
            + " lock name " + existingLock.getLockHandle() + "\n"
            + " existing lock's requestor ID : " + existingLock.getRequestorID() + "\n"
            + " new lock's update time : " + newLock.getUpdateTime() + "\n"
            + " new lock's create time : " + newLock.getCreateTime() + "\n"
            + " new lock's requestor ID : " + newLock.getRequestorID() + "\n"
            + " new lock's operator ID : " + newLock.getOperatorID() + "\n"
            + " new lock's operator name : " + newLock.getOperatorName() + "\n"
            + " new lock's user host : " + newLock.getUserHost() + "\n"
            + " new lock's expire time : " + newLock.getExpireTime());
      }
      return wasRowUpdated;
    } finally {
      if (lockProvider != null) {
        returnLockProvider(lockProvider);
      }
    }
  }


  /** Unlocks the current entity.
   *  If the current row is no longer locked, it will remain unlocked
   *
   *  @param  aInstancePage page holding the locked entity
   *
   *  @param  aInDifferentRequestor if <i>true</i>, indicates that the lock
   *          can be in a different requestor. In this case, the unlock
   *          operation is used to gracefully terminate an application
   *          requestor.
   *
   *  @return <code>true</code> if the page was consequently (or previously)
   *              unlocked or needs no lock, <code>false</code> if it could
   *              not be unlocked
   *
   *  @exception DatabaseException   could not release the lock for an
   *                                 unexpected reason
   */

  public final boolean unlock(StringMap      aInstancePage
                              , boolean          aInDifferentRequestor)
    throws DatabaseException
  {
    String sLockHandle = getLockHandle(aInstancePage);
    if (sLockHandle == null)
    {
      // If there's no handle there can be no lock, return true as there's
      // nothing to do.
      return true;
    }
    return unlock(sLockHandle, aInDifferentRequestor);

  } // unlock(StringMap, boolean)

  /** Unlocks an entity uniquely identified by a single string.
   *  Assuming that the lock was previously locked with
   *  {@link #lock(String, boolean)}.  The caller of this method must
   *  guarantee the uniqueness of the lock handle.  (The lock manager will
   *  not reject conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be unlocked
   *
   *  @param  aInDifferentRequestor if <i>true</i>, indicates that the lock
   *          can be in a different requestor. In this case, the unlock
   *          operation is used to gracefully terminate an application
   *          requestor.
   *
   *  @return <code>true</code> if the lock was consequently (or previously)
   *              unlocked, <code>false</code> if the lock could not be
   *              unlocked
   *
   *  @throws InvalidParameterException
   *  @throws DatabaseException
   */

  public final boolean unlock(String   aLockName
                              , boolean  aInDifferentRequestor
                             )
    throws DatabaseException
  {
    return unlock(aLockName, aInDifferentRequestor, true);

  } // unlock(String, boolean)

  public final boolean unlock(String aLockName
                              , boolean aInDifferentRequestor
                              , boolean aRemoveLock
                             )
    throws DatabaseException
  {
    if (aLockName == null || aLockName.length() == 0)
      throw new InvalidParameterException("aLockName",
                       getClass().getName(),
                       "unlock(String, boolean, boolean)",
                       "cannot be null or empty");

    if (DatabaseImpl.isLockingWithLockBean())
    {
        try
        {
            LockManagerBILocal lockManagerBean = (LockManagerBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("LockManager");
            boolean lockStatus = lockManagerBean.unlock(aLockName, aInDifferentRequestor, aRemoveLock);
                  return lockStatus;
        }
      catch (Exception e)
        {
            throw new LockFailureException(e,"Error during acquireLock bean method call");
        }      
    }
    else
    {
    
    try
    {
      // aSetStatusIfLost is always false on this path.
      if (releaseKey(aLockName, aInDifferentRequestor, false))
      {

        // Lock was unlocked.
        // Release lock to the Current Requestor here.
        
        mDB.getThread().getRequestor().getDataRequestorState().decrementGlobalLockCount(1);

        return true;
      }
      else
      {
        return false;
      }
    }
    catch (LockStolenException ex)
    {
      return false;
    }
    catch (LockGoneException ex)
    {
      return true;
    }
    finally
    {
      // Runs on every outcome, including exceptions, so the lock name is dropped from the commit
      // list even when the release failed.
      if (aRemoveLock)
      {
        mDB.removeLock(aLockName);
      }
    }
    
    } // According to lock manager option

  } // unlock(String, boolean, boolean)

  /** Releases a lock through the lock provider.
   *  <b>Assuming that the lock was previously locked with
   *  {@link #lock(String, boolean)}.</b>  The caller of this method must
   *  guarantee the uniqueness of the lock handle.  (The lock manager will
   *  not reject conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be unlocked
   *
   *  @param  aInDifferentRequestor if <i>true</i>, indicates that the lock
   *          can be in a different requestor. In this case, the unlock
   *          operation is used to gracefully terminate an application
   *          requestor.
   *
   *  @param  aSetStatusIfLost passed on to the lock provider.
   *
   *  @return <code>true</code> if the lock was released (or the requestor
   *              holding it was terminated), <code>false</code> otherwise
   *
   *  @exception DatabaseException   could not release the lock for an
   *                                 unexpected reason
   */
  public boolean releaseKey(String aLockName,
                            boolean aInDifferentRequestor,
                            boolean aSetStatusIfLost) throws DatabaseException
  {
    boolean result = false;
    ILockProvider lockProvider = null;
    try {
      lockProvider = getLockProvider(mDB);
      
      ILockProvider.LockStatus lockStatus = lockProvider.releaseLock(aLockName, 
          requestorReader.get(), aInDifferentRequestor, aSetStatusIfLost, isLegacy());
      // Any status other than RELEASED or ACQUIRED_IN_DIFFERENT_REQUESTOR leaves result false and
      // the cache untouched.
      switch(lockStatus) {
        case RELEASED:
          lockCache.remove(aLockName,getTenantId());
          result = true;
          break;
        case ACQUIRED_IN_DIFFERENT_REQUESTOR:
          // The owning requestor is terminated only when the lock cache is enabled; in legacy mode
          // this case returns false.
          if (lockCache.isEnabled()) {
            // Another requestor holds the lock; try terminating that requestor.
            ILockInformation lockInformation = lockProvider.findExistingLockInstance(aLockName);
            result = terminateRequestor(aLockName, lockInformation);

          }
          break;
        default:
          break;
  
      }
      return result;
    } finally {
      if (lockProvider != null) {
        returnLockProvider(lockProvider);
      }
    }
  }


  private boolean isLegacy()
  {
    // Legacy mode means the lock cache is disabled; in that mode releases are flagged to the
    // provider and an owned active lock is refreshed on every lock call.
    return !lockCache.isEnabled();
  }
  

  /**
   * The lock is held by another requestor. Try to terminate that requestor on this node; if that
   * fails, record a terminate request in the updates cache.
   */
  private boolean terminateRequestor(String aLockName, ILockInformation aLockInformation)
      throws DatabaseException
  {
    boolean bTerminateOnThisNodeSuccessful = false;
    IPRNode oNode = (IPRNode)mDB.getThread().getRequestor().getNode();
    
    String sParamString = oNode.generateTermReqRequestParams(aLockInformation.getRequestorID(), aLockInformation.getOperatorID());
    PegaNode mNode = oNode;
    bTerminateOnThisNodeSuccessful = mNode.handleTerminateRequestorRequest(sParamString);
    // When the owner could not be terminated on this node, a terminate request is queued under
    // "TRREQ" for the System-Locks class with this lock name.
    if (!bTerminateOnThisNodeSuccessful)
      mDB.addToUpdatesCache("TRREQ", "System-Locks", aLockName, sParamString, true, true);
        return bTerminateOnThisNodeSuccessful;
    }


  /** Unlocks all locks for the current thread's operator ID.
   *  (Uses the {@link #unlockForRequestor()} method for requests in which
   *  an operator ID is not attached.)  Node-local locks of the current
   *  requestor are released as well.
   *
   *  @return the total number of locks removed, or 0 if none were removed
   *  @throws UnsupportedOperationException if the lock cache is enabled
   *  @throws DatabaseException   if there was an error while unlocking locks
   */

  public final int unlockAllForOperator()
    throws DatabaseException
  {
    // This check comes before the bean check, so an enabled cache rejects the call even when
    // locking goes through the bean.
    if (lockCache.isEnabled()) {
      throw new UnsupportedOperationException("LockManager.unlockAllForOperator() is not supported when the lock cache is enabled");
    }
    if (DatabaseImpl.isLockingWithLockBean())
    {
      int numRows = 0;
      try
      {
        LockManagerBILocal lockManagerBean = (LockManagerBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("LockManager");
        numRows = lockManagerBean.unlockAllForOperator();
        return numRows;
      }
      catch (Exception e)
      {
        throw new LockFailureException(e,"Error during acquireLock bean method call");
      }
    }
    
    PropertyReference.I ref = PropertyReferencePoolImpl.get("pxRequestor.pyUserIdentifier");
    String operatorId = ref.get(mDB.getThread()).getStringValue();
    
    // With no operator ID, only the current requestor's locks are released and the count includes
    // its node-local locks.
    if (operatorId == null || operatorId.length() == 0)
    {
      // No operator ID attached; release the current requestor's locks.
      
      return unlockForRequestor() + unlockOnNodeForRequestor();
    }

    // Release all locks of this operator through the lock provider.
    
    if (oLog.isDebugEnabled())
      oLog.debug("attempting to unlock all locks for operator \"" + operatorId + "\""); 

    ILockProvider lockProvider = null;
    try {
      lockProvider = getLockProvider(mDB);
      int locks = lockProvider.unlockAllForOperator(operatorId);
      
      // The global count drops by the number of the operator's locks released cluster-wide, which
      // may include locks counted by other requestors.
      if (locks > 0) {      
        mDB.getThread().getRequestor().getDataRequestorState().decrementGlobalLockCount(locks);
      }
      return  locks + unlockOnNodeForRequestor();
    } finally {
      if (lockProvider != null) {
        returnLockProvider(lockProvider);
      }
    }
    
  } // unlockAllForOperator()

  /** Unlocks all locks for the requestor associated with this
   *  locking object.  This is the version that should be called
   *  near the end of each request in order to terminate all
   *  locks held by the request.
   *
   *  @return the number of locks removed from the cache
   *
   *  @exception DatabaseException        there was an error while unlocking locks
   */

  public final int unlockForRequestor()
    throws DatabaseException
  {
    int numRows = 0;
    
    if (DatabaseImpl.isLockingWithLockBean())
    {
        try
        {
            LockManagerBILocal lockManagerBean = (LockManagerBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("LockManager");
            numRows = lockManagerBean.unlockForRequestor();
                  return numRows;
        }
      catch (Exception e)
        {
            throw new LockFailureException(e,"Error during acquireLock bean method call");
        }
    }

    String requestorId = requestorReader.get();
    IPRRequestor requestor = mDB.getThread().getRequestor();
    
    return unlockForRequestor(requestorId, requestor);
  }

  /**
   * Releases all locks for the given requestor ID through the lock provider and, if a requestor is given,
   * clears its global lock count. Any locks in cache for the given requestor ID are also removed as part of
   * this operation.
   */
  private int unlockForRequestor(String aRequestorId, IPRRequestor requestor) throws LockFailureException {
    if (requestor != null) {
      int lockCount = requestor.getDataRequestorState().getGlobalLockCount();    
  
      if (oLog.isDebugEnabled())
      {
        ClipboardPage requestorPage = requestor.getRequestorPage();
        String operatorID = null;
        if ( requestorPage != null ) {
          operatorID = requestorPage.getStringIfPresent( "pyUserIdentifier" );
        }
        if ( operatorID == null ) {
          oLog.debug( "Unlocking all locks for Requestor " + aRequestorId );
        }
        else {
          oLog.debug( "Unlocking all locks for Requestor " + aRequestorId + " (operator " + operatorID + ")" );
        }
        oLog.debug( "\tEstimated lock count: " + lockCount );
      }
  
      // Nothing to do when no locks are counted, unless this is a Constellation requestor.
      boolean isConstellation = !requestor.getRequestorPage().getString("psync_id").isEmpty();
      if(  (!isConstellation) && lockCount == 0 ) {
        return 0;
      }
    }
    
    // Cache entries are removed before the provider call, so the cache is cleared even if the
    // provider throws.
    int numRowsDeletedFromCache = lockCache.removeAll(new LockCache.Condition() {

      @Override
      public boolean evaluate(ILockInformation lockInfo) {
        return lockInfo.getRequestorID().equals(aRequestorId);
      }
    });
    ILockProvider lockProvider = null;
    try {
      lockProvider = getLockProvider(mDB);
      
      lockProvider.unlockForRequestor(aRequestorId);
      if (requestor != null) {
        requestor.getDataRequestorState().clearGlobalLockCount();
      }
      // Returns only the number of cache entries removed; locks released by the provider alone are
      // not counted.
      return numRowsDeletedFromCache;
    } finally {
      if ( lockProvider != null ) {
        returnLockProvider(lockProvider);
      }
    }
  }
  
  /**
   * unlocks all locks for the current session
   * 
   * @return number of locks removed from cache.
   */
  public int unlockForSession() throws LockFailureException {
    final String aSessionId = requestorReader.get();
    // Unlike unlockForRequestor, the global lock count is not changed here.
    int numRowsDeletedFromCache = lockCache.removeAll(lockInfo -> lockInfo.getRequestorID().equals(aSessionId));
    oLog.debug(() -> String.format("Number of locks released for session %s is %d", aSessionId, numRowsDeletedFromCache));

    ILockProvider lockProvider = null;
    try {
      lockProvider = getLockProvider(mDB);
      lockProvider.unlockForRequestor(aSessionId);
      return numRowsDeletedFromCache;
    } finally {
      if ( lockProvider != null ) {
        returnLockProvider(lockProvider);
      }
    }
  }

  /** Unlocks all locks for the given requestor ID.  This is the version
   *  that should be called to unlock locks for a requestor other than
   *  the one associated with this LockManager; {@link #unlockForRequestor()}
   *  should be called for processing within a single active request.
   *
   *  @param aRequestorId unique ID for the requestor
   *
   *  @return the total number of locks removed, or 0 if none were removed
   *
   *  @throws PRSecurityException    if the locks are held by an operator other
   *                                 than the current one
   *  @throws DatabaseException     there was another error while unlocking locks
   */

  public final int unlockForRequestor(String aRequestorId)
    throws DatabaseException
  {
    // For our own requestor, use the regular path.
    if (StringUtils.compareStringsHandleNulls(aRequestorId, requestorReader.get()) )
    {
      return unlockForRequestor();
    }


    // At this point, we know we are attempting to remove locks for a different
    //  requestor.

    ILockInformation lockInfo = getActiveLockInfoForRequestor(aRequestorId);
    // One active lock from the provider stands for all of the requestor's locks; its operator and
    // node decide ownership and routing.
    if (lockInfo == null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("No active locks found in db for requestorId=" + aRequestorId);
      }

      return 0;
    }
    // Operators are compared ignoring case, so only the operator owning the locks, with matching
    // ID, may release another requestor's locks.
    if (!validateUnlockForRequestor(lockInfo)) {
      throw new PRSecurityException("Trying to unlock locks held by other operator " + lockInfo.getOperatorID());
    }
    
    String nodeId = lockInfo.getSystemNode();
    if (isSameNodeId(nodeId))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Deleting locks from current node for requestorId=" + aRequestorId);
      }
      
      return unlockForLocalRequestor(aRequestorId);
    }
    else
    {
      // 30 seconds is the longest wait for the remote job.
      int timeoutInSecs = 30;
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Deleting locks from remote node for requestorId=" + aRequestorId + ", nodeId=" + nodeId);
      }        
      return unlockForRemoteRequestor(aRequestorId, nodeId, timeoutInSecs);
    }
  }

  /**
   * check if the node ID is the same node ID for current requestor.
   */
  public boolean isSameNodeId(String aNodeId) {
    return StringUtils.compareStringsHandleNulls(aNodeId, mDB.getHostName());
  }

  /** 
   * Returns a lock information object from the lock provider for the given requestor ID.
   * 
   * @param aRequestorId
   * @return a lock information object for given requestor, <code>null</code> if no locks exist for
   * given requestor.
   * @throws LockFailureException
   */
  private ILockInformation getActiveLockInfoForRequestor(String aRequestorId)
      throws LockFailureException
  {
    ILockProvider lockProvider = null;
  
    ILockInformation lockInfo;
    try {
      lockProvider = getLockProvider(mDB);

      lockInfo = lockProvider.getRequestorLockInformation(aRequestorId);
      if (oLog.isDebugEnabled()) {
        oLog.debug("Active Lock information retrieved " + lockInfo);
      }
    } finally {
      if (lockProvider != null) {
        returnLockProvider(lockProvider);
      }
    }
    
    return lockInfo;
  }

  /**
   * Deletes all cache locks and releases locks for the given requestor ID, and clears the global lock
   * count of that requestor if it is active on this node.
   * 
   * @throws DatabaseException
   */
  public int unlockForLocalRequestor(String aRequestorId) throws DatabaseException
  {
    IPRRequestor requestor = null;
    try
    {
      requestor = PREngineProvider.getSession().findRequestor(aRequestorId, false, false, false, false);
    }
    catch (StaleRequestorError sre)
    {
      if (oLog.isWarnEnabled())
      {
        oLog.warn("Active requestor not found during deletion of locks for requestorId="
            + aRequestorId
            + ". Global lock count for this requestor will NOT be cleared but locks will be deleted from database.");
      }
    }
    return unlockForRequestor(aRequestorId, requestor);
        }

  /** 
   * Returns the cluster instance.
   */
  public PRCluster getClusterInstance()
  {
    PRClusterProvider clusterProvider = PREngineProvider.getCluster();

    return clusterProvider.getInstance();
  }

  /**
   * Returns the service discovery utilities from the modules provider.
   */
  public PegaServiceDiscoveryUtils getServiceDiscoveryUtils()
  {
    return PRModulesProvider.get().getServiceDiscoveryUtils();
  }

  /**
   * Deletes locks for a requestor held on another node by running a DistributedLockManagerJob there.
   * If the node is unknown or does not answer in time, the locks are only deleted through the lock provider.
   * 
   * @throws LockFailureException if the remote execution failed otherwise
   */
  private int unlockForRemoteRequestor(String aRequestorId, String aNodeId, int timeoutInSecs) throws LockFailureException {
    int lockCount = 0;
    boolean remoteExecutionFailed = true;
    boolean remoteJobTimedOut = false;
    ILockProvider lockProvider = null;
    Throwable exp = null;
    PegaServiceDiscoveryUtils pegaServiceDiscoveryUtils = getServiceDiscoveryUtils();
    UUID clusterId = pegaServiceDiscoveryUtils.getUuidFromNodeId(aNodeId);
    if (clusterId != null)
    {
      PRLegacyRemoteExecutor remoteExecutor = PRModulesProvider.get().getPRClusterRemoteExecutionAdapter();
      if (remoteExecutor != null
          && remoteExecutor.canExecuteOn(clusterId, PRModulesProvider.get().getServiceDiscoveryUtils().getAllUuids()))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Executing DistributedLockManagerJob on nodeId=" + aNodeId + " for requestorId=" + aRequestorId);
        }
          
        // The remote task is given only the job class name and the requestor ID.
        PRPCTask startStopAgentTask = new PRPCTask(new StringBuilder(DistributedLockManagerJob.class.getName()).toString(), aRequestorId);
        ListenableFuture<Integer> future = (ListenableFuture<Integer>)remoteExecutor.executeOnNode(startStopAgentTask, clusterId);
        try {
          lockCount = future.get(timeoutInSecs, TimeUnit.SECONDS);
          remoteExecutionFailed = false;
        } catch (PRRuntimeException e) {
          exp = e.getCause();
        } catch (ExecutionException e) {
          exp = e;
          if(e.getCause() != null && e.getCause() instanceof UnresponsiveNodeException)
          {
            // An UnresponsiveNodeException inside the ExecutionException is handled like a
            // timeout.
            remoteJobTimedOut = true;
          }
        } catch (InterruptedException e) {
          exp = e;
        } catch (TimeoutException e) {
          exp = e;
          remoteJobTimedOut = true;
        }
      } else {
        // With a known node that cannot run the job, nothing fails or times out, so no locks are
        // deleted and 0 is returned.
        if (oLog.isInfoEnabled()){
          oLog.info("Skipping execution of unlockForRemoteRequestor to "+ aNodeId
              + " because remote job cannot be executed for executor=" + remoteExecutor);
        }
      }
    }

    // The locks are deleted through the provider only when the node is unknown or did not answer
    // in time; the remote node's cache is then left alone.
    if (clusterId == null || (remoteExecutionFailed && remoteJobTimedOut)) {
      // Unknown node or timed-out remote job: delete the locks through the lock provider only.
      // Any other remote failure is reported, since the remote node's cache could not be cleaned.
      if(null != exp) {
        oLog.error(exp);
      }
      if (oLog.isInfoEnabled()) {
        oLog.info("Remote execution failed on node " + aNodeId + ". This could be a crashed node so continue deleting locks "
            + "from DB only.");
      }
      try { 
        lockProvider = getLockProvider(mDB); 

        lockCount = lockProvider.unlockForRequestor(aRequestorId);
      } finally {
        if (null != lockProvider) {
          returnLockProvider(lockProvider);
        }
      }
    } else if (remoteExecutionFailed) {
      if(null != exp) {
        oLog.error(exp);
      }
      throw new LockFailureException(exp, "Locks are not deleted from database or cache for requestor=" + aRequestorId + ", because remote execution failed.");
    }
    
    return lockCount;
  }
  
  
  /*
   * Check if the operator name in lock info is same as current thread - else don't allow otherwise anyone can unlock locks using public api.
   */
  private boolean validateUnlockForRequestor(ILockInformation lockInfo)
  {
    return StringUtils.compareStringsHandleNulls( StringUtils.toUpperCase(null, lockInfo.getOperatorID()), StringUtils.toUpperCase(null, getUserIdentifier() ) );
  }

  /** Determines whether instances of the given class may be locked.
   *
   *  @param  aClassName the class Name for the prospective lock
   *
   *  @return <code>true</code> if <i>aClassName</i> is "lockable",
   *          <code>false</code> if locking this class is not allowed
   *
   *  @throws BadClassDefinitionException     <i>aClassName</i> does not correspond to
   *                                  a valid PRClass
   */

  public final boolean isLockable(String  aClassName)
    throws BadClassDefinitionException
  {
    EngineClassDefinition.I instanceClass =
                        DataProviderBridge.get().getClassMap().getDef(aClassName);
    return instanceClass.allowsLocking();

  } // isLockable(String)

  /** Retrieves the handle used for internal representation of this object.
   *  This will be used as a lock key.
   *
   *  @param  aInstancePage page for the entity to be locked
   *
   *  @return the lock handle for the page, or <code>null</code> if the
   *          page's class does not allow locking
   *
   *  @throws InvalidParameterException       <i>aInstancePage</i> is null
   *  @throws BadInputException        <i>aInstancePage</i> has no pxObjClass
   */

  public final String getLockHandle(StringMap aInstancePage)
    throws DatabaseException
  {
    if (aInstancePage == null)
    {
      throw new InvalidParameterException("aInstancePage",
        getClass().getName(),
        "getLockHandle(StringMap)",
        "cannot be null");
    }

    String className = aInstancePage.getString("pxObjClass");

    // getString is expected to return an empty string for a missing pxObjClass, so this catches a
    // missing class as well as an empty one.
    if (className.equals(""))
    {
      oLog.error("Trying to extract a lock handle from a page that does" +
        " not have a pxObjClass property.");
      throw new BadInputException("page does not have an object class" +
        " (pxObjClass property)");
    }

    EngineClassDefinition.I instanceClass =
                          DataProviderBridge.get().getClassMap().getDef(className);

    //  Only return a lock key if the class allows locking.

    if (!instanceClass.allowsLocking())
      return null;

    return InstanceName.getInstance().getLockHandle(aInstancePage, instanceClass, mDB);

  } // getLockHandle(StringMap)

  public void releaseSystemLocks() throws DatabaseException
  {
    if (DatabaseImpl.isLockingWithLockBean())
    {
        try
        {
            LockManagerBILocal lockManagerBean = (LockManagerBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("LockManager");
            lockManagerBean.releaseSystemLocks();
        }
      catch (Exception e)
        {
            throw new LockFailureException(e,"Error during acquireLock bean method call");
        }      
    }
    else{
      
      if (oLog.isInfoEnabled())
      {
        PropertyReference.I ref = PropertyReferencePoolImpl.get("pxProcess.pxSystemName");
        String systemName = ref.get(mDB.getThread()).getStringValue();
        String systemNode = mDB.getHostName();
        oLog.info("cleaning up old locks for this system on node \"" + systemNode + "\" with name \"" + systemName + "\"");
      }
      ILockProvider lockProvider = null;
      try {
        lockProvider = getLockProvider(mDB);
        lockProvider.releaseSystemLocks();
        // The cache is cleared only after the provider has released the system locks; if the
        // provider throws, the cache keeps its entries.
        lockCache.clear();
      } finally {
        if (lockProvider != null) {
          returnLockProvider(lockProvider);
        }
      }
    }  // According to lock manager option
  } // releaseSystemLocks()

  /**
   * Returns the lock name unchanged; the instance key and the lock name are the same string.
   */
  private String makeInsKey(String aLockName)
  {
    return aLockName;
  }

  /** Attempt to lock an entity uniquely identified by a single string,
   *  on this node only.  The caller of this method must guarantee the
   *  uniqueness of the lock handle.  (The lock manager will not reject
   *  conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be locked
   *
   *  @return <code>true</code> if the lock was successfully acquired,
   *          <code>false</code> if it was already held
   */

  public final boolean lockOnNode(String aLockName)
  {
    return lockOnNode(aLockName,null);

  } // lockOnNode(String)

  /** Attempt to lock an entity uniquely identified by a single string,
   *  on this node only.  The caller of this method must guarantee the
   *  uniqueness of the lock handle.  (The lock manager will not reject
   *  conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be locked
   *
   *  @param  aInfo optional.  If the lock is held by another requestor, the
   *          owner is described by "pxObjClass", "pxOwnerId",
   *          "pxExpireDateTime", "pxUpdateOperator", "pxUpdateOpName" and
   *          "pxLockHandle".  If the lock was already held by this requestor,
   *          its expiration time is extended.
   *
   *  @return <code>true</code> if the lock was successfully acquired,
   *          <code>false</code> if it was already held
   */

  public final boolean lockOnNode(String     aLockName,
                                  StringMap  aInfo)
  {
    if (aLockName == null || aLockName.length()== 0)
      throw new InvalidParameterException("aLockName",
        getClass().getName(),
        "lockOnNode(String, StringMap)",
        "cannot be null or empty");

    ILockInformation stat = lockKeyOnNode(aLockName, true);

    // If the lock was unable to be acquired and if a aInfo was passed
    // in, fill in why it could not be acquired.
    if (stat != null && aInfo != null)
    {
      aInfo.putString("pxObjClass", "System-Locks");
      aInfo.putString("pxOwnerId", stat.getRequestorID());
      aInfo.putString("pxExpireDateTime", (mDB.getThread().getDateTimeUtils()).formatDateTimeStamp(stat.getExpireTime()));
      aInfo.putString("pxUpdateOperator", stat.getOperatorID());
      aInfo.putString("pxUpdateOpName", stat.getOperatorName());
      aInfo.putString("pxLockHandle", stat.getLockHandle());

      oLog.infoForced("[lockOnNode] Failed to lock " + aLockName + " - owned by: " + stat.getRequestorID());
    }

    if (stat == null) { return true; }
    return false;

  } // lockOnNode(String, StringMap)


  /** Unlocks an entity uniquely identified by a single string, on this
   *  node only.  The caller of this method must guarantee the uniqueness
   *  of the lock handle.  (The lock manager will not reject conflicting
   *  lock keys.)
   *
   *  @param  aLockName handle for the entity to be unlocked
   *
   *  @param  aInDifferentRequestor if <i>true</i>, indicates that the lock
   *          can be in a different requestor.  In this case, the unlock
   *          operation is used to gracefully terminate an application
   *          requestor.  If <i>false</i>, the lock must be in the same
   *          requestor.
   *
   *  @return <code>true</code> if the lock was released or no longer exists,
   *          <code>false</code> if it could not be released
   */

  public final boolean unlockOnNode(String   aLockName,
                                    boolean  aInDifferentRequestor)
  {
    if (aLockName == null || aLockName.length() == 0)
      throw new InvalidParameterException("aLockName",
        getClass().getName(),
        "unlockOnNode(String, boolean)",
        "cannot be null or empty");

    try
    {
      releaseKeyOnNode(aLockName, aInDifferentRequestor);

      return true;
    }
    catch (LockGoneException ex)
    {
      return true;
    }
    catch (LockFailureException ex)
    {
      return false;
    }

  } // unlockOnNode(String, boolean)


  /** Unlocks all node-local locks taken by this lock manager for the
   *  current requestor with {@link #lockOnNode(String)}.
   *
   *  @return               the total number of locks removed, or 0 if none
   *                        were removed
   */

  public final int unlockOnNodeForRequestor()
  {
    String sRequestorID = requestorReader.get();
    int nUnlockCount = 0;

    // End now if we have nothing to unlock.

    if (mRequestorLocks.size() == 0)
      return 0;

    // gNodeLock is static and shared by every lock manager on this node, so all reads and writes
    // of it are made while holding its monitor.
    synchronized(gNodeLock)
    {
      // Remove each lock this manager took; only count those still held by
      // this requestor, and put back any that another requestor now holds.

      while (mRequestorLocks.size() != 0)
      {
        String sKey = (String)mRequestorLocks.remove(0);
        // Removal and reinsertion happen under the gNodeLock monitor, so no other thread sees the
        // key missing between the two steps.
        ILockInformation liEntry =  gNodeLock.remove(new LockKey(sKey,getTenantId()));
        // Every key in mRequestorLocks was put into gNodeLock by this manager, but another
        // requestor may since have taken an expired entry over or released it; only entries whose
        // owner is still this requestor are counted, and the rest still present go back under the
        // same tenant key.
        if (liEntry == null)
          continue;
        if ((liEntry).getRequestorID().equals(sRequestorID))
          nUnlockCount++;
        else {
          // put the lock back we should not be removing someone else's lock
          gNodeLock.put(new LockKey(sKey, getTenantId()), liEntry);
        }
      }
    }

    return nUnlockCount;

  } // unlockOnNodeForRequestor()



  /**
   * Dump Lock Information
   * Writes all locks known to the lock provider to the writer as CSV.
   *
   * @param aWriter destination for dump
   */
  public static void dumpLockInfo(PrintWriter aWriter)
  {
    ILockProvider lockProvider = null;
    // With no thread context no lock provider is asked, and only an error is logged.
    if (ThreadContainer.get() != null) {
      lockProvider = getLockProvider(ThreadContainer.get().getDatabase());
    }
    
    if (lockProvider == null) {
      oLog.error("Could not retrieve lock provider");
      return;
    }
    
    // The header names fourteen columns; each row writes the same fields in the same order,
    // CSV-escaped except for the three date columns.
    aWriter.print("Lock Key,Owner (Requestor ID),Create Date/Time,Create Operator,Create Operator Name,Create System ID,Update Date/Time,Update Operator,Update Operator Name,Expire Date/Time,System Name,System Node,User Host,Handle (pzInsKey)\n");
    Collection<ILockInformation> result = null;
    try {
      result = lockProvider.getLocksInformation();
      for (ILockInformation lockInformation : result) {
        StringUtils.writeEscapedCSVEntry(lockInformation.getLockHandle(), aWriter);
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getRequestorID(), aWriter);
        aWriter.write(',');
        aWriter.write(PRDateFormat.formatInternalDateTime(lockInformation.getCreateTime()));
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getOperatorID(), aWriter);
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getOperatorName(), aWriter);
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getCreateSystemId(), aWriter);
        aWriter.write(',');
        aWriter.write(PRDateFormat.formatInternalDateTime(lockInformation.getUpdateTime()));
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getUpdateOperatorId(), aWriter);
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getUpdateOperatorName(), aWriter);
        aWriter.write(',');
        aWriter.write(PRDateFormat.formatInternalDateTime(lockInformation.getExpireTime()));
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getSystemName(), aWriter);
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getSystemNode(), aWriter);
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getUserHost(), aWriter);
        aWriter.write(',');
        StringUtils.writeEscapedCSVEntry(lockInformation.getHandle(), aWriter);
        aWriter.write('\n');
      }
    } catch (Exception ex) {
      oLog.error("Error occured while executing dumpInfo", ex);
      return;
    }finally {
      if ( lockProvider != null ) {
        returnLockProvider(lockProvider);
      }
    }
  }

  public static void reportLockInfo(List<PegaLockReportDTO> lockReports) {
    ILockProvider lockProvider = null;
    if (ThreadContainer.get() != null) {
      lockProvider = getLockProvider(ThreadContainer.get().getDatabase());
    }

    if (lockProvider == null) {
      oLog.error("Could not retrieve lock provider");
      return;
    }
    Collection<ILockInformation> result = null;
    try {
      result = lockProvider.getLocksInformation();
      for (ILockInformation lockInformation : result) {
        fillLockInformationReport(lockInformation, lockReports);
      }
    } catch (Exception ex) {
      oLog.error("Error occured while preparing the report for lockInfo", ex);
      return;
    }finally {
      // Unlike the other callers there is no null check here, because a null provider has already
      // returned above.
      returnLockProvider(lockProvider);
    }
    
  }

  private static void fillLockInformationReport(ILockInformation lockInformation, List<PegaLockReportDTO> lockReports) {
    PegaLockReportDTO lockReportDTO  = new PegaLockReportDTO();
        // Report fields are CSV-escaped too, so the DTO holds the same text as the dump.
        lockReportDTO.setLockKey(StringUtils.getEscapedCSVEntry(lockInformation.getLockHandle()));
        lockReportDTO.setLockOwner(StringUtils.getEscapedCSVEntry(lockInformation.getRequestorID()));
        lockReportDTO.setCreateDateTime(PRDateFormat.formatInternalDateTime(lockInformation.getCreateTime()));
        lockReportDTO.setCreateOperatorID(StringUtils.getEscapedCSVEntry(lockInformation.getOperatorID()));
        lockReportDTO.setCreateOperatorName(StringUtils.getEscapedCSVEntry(lockInformation.getOperatorName()));
        lockReportDTO.setCreateSystemID(StringUtils.getEscapedCSVEntry(lockInformation.getCreateSystemId()));
        lockReportDTO.setUpdateDateTime(PRDateFormat.formatInternalDateTime(lockInformation.getUpdateTime()));
        lockReportDTO.setUpdateOperator(StringUtils.getEscapedCSVEntry(lockInformation.getUpdateOperatorId()));
        lockReportDTO.setUpdateOperatorName(StringUtils.getEscapedCSVEntry(lockInformation.getUpdateOperatorName()));
        lockReportDTO.setExpireDateTime(PRDateFormat.formatInternalDateTime(lockInformation.getExpireTime()));
        lockReportDTO.setSystemName(StringUtils.getEscapedCSVEntry(lockInformation.getSystemName()));
        lockReportDTO.setSystemNode(StringUtils.getEscapedCSVEntry(lockInformation.getSystemNode()));
        lockReportDTO.setUserHost(StringUtils.getEscapedCSVEntry(lockInformation.getUserHost()));
        lockReportDTO.setHandle(StringUtils.getEscapedCSVEntry(lockInformation.getHandle()));
        lockReports.add(lockReportDTO);
  }

  /**
   * Locks an entity uniquely identified by a given name in memory only, with
   * an expiration time given by the lock timer.
   *
   * @param  aLockName a name for the lock--the caller, be it an internal function
   *                   or a Java class implementing an external data source,
   *                   should guarantee uniqueness.
   *
   * @param  aExtendExpirationTime whether acquiring an already-held lock should
   *         cause the expiration time to be extended.
   *
   * @return the lock held by another requestor if it could not be taken;
   *         <code>null</code> if we were able to take the lock.
   */

  private ILockInformation lockKeyOnNode(String   aLockName,
                                           boolean  aExtendExpirationTime
                                          )
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Attempting to lock \"" + aLockName + "\"");
    String sRequestorID = requestorReader.get();
    String sOperatorID = mDB.getThread().getRequestor().getAuthentication().getUserName();
    String sOperatorName = sOperatorID == null ? "" : sOperatorID;
    
    // Get the current time, then calculate the time at
    // which the lock should expire.

    Date dtAcquisitionTime = lockTimer.now();
    Date dtExpireTime = lockTimer.calculateExpirationDate(dtAcquisitionTime);
    // Take out the current entry for this lock name, if any, so it can be
    // examined and replaced under the node lock.

    ILockInformation liCurrent = null;
    String tenantId = getTenantId();
    synchronized(gNodeLock)
    {
      // The entry is removed first and put back on every branch that keeps it, so the check and
      // the replacement act as one step under the monitor.
      liCurrent = gNodeLock.remove(new LockKey(aLockName,tenantId));

      // If there is no lock yet, we are free to add ours.

      if (liCurrent == null)
      {

        ILockProvider lockProvider = null;
        try {
          lockProvider = getLockProvider(mDB);
          ILockInformation lockInfo = 
            lockProvider.createLockInformation(sRequestorID, sOperatorID, sOperatorName, dtExpireTime, dtAcquisitionTime, aLockName, 
                dtAcquisitionTime, dtAcquisitionTime, getUserHost(), getTenantId());
          gNodeLock.put(new LockKey(aLockName,tenantId), lockInfo);
          mRequestorLocks.add(aLockName);
          
        } finally {
          if ( lockProvider != null ) {
            returnLockProvider(lockProvider);
          }
        }
      }
      else if (liCurrent.getRequestorID().equals(sRequestorID))
      {
        // If it's ours...

        if (aExtendExpirationTime)
        {
          ILockProvider lockProvider = null;
          try {
            lockProvider = getLockProvider(mDB);
            // Refreshing keeps the original acquisition and create times and only moves the expiry
            // and update time forward.
            ILockInformation lockInfo = 
              lockProvider.createLockInformation(sRequestorID, sOperatorID, sOperatorName,  dtExpireTime, liCurrent.getAcquisitionTime(), 
                  aLockName, liCurrent.getCreateTime(), 
                  lockTimer.now(), getUserHost(), getTenantId());
            gNodeLock.put(new LockKey(aLockName,tenantId), lockInfo);
          }finally {
            if ( lockProvider != null ) {
              returnLockProvider(lockProvider);
            }
          }
        }

        // We hold the lock.  Therefore, return null.

        liCurrent = null; // this is our lock
      }
      else if (dtAcquisitionTime.after(liCurrent.getExpireTime()))
      {
        //  If it's another requestor's, but it has expired, take it over.

        ILockProvider lockProvider = null;
        try {
          lockProvider = getLockProvider(mDB);
          ILockInformation lockInformation = lockProvider.createLockInformation(sRequestorID, sOperatorID, sOperatorName, dtExpireTime, 
              dtAcquisitionTime, aLockName, dtAcquisitionTime, dtAcquisitionTime, getUserHost(), getTenantId());
          gNodeLock.put(new LockKey(aLockName,tenantId), lockInformation);
          mRequestorLocks.add(aLockName);
          // We now hold the lock.
          liCurrent = null;
        } finally {
          if ( lockProvider != null ) {
            returnLockProvider(lockProvider);
          }
        }
      }
      else // the candidate lock has not expired and belongs to another requestor; put it back, and return it
        gNodeLock.put(new LockKey(aLockName,tenantId), liCurrent);
    }

    // Returns null when this requestor now holds the lock, or the entry of the other holder
    // otherwise.
    return liCurrent;

  } // lockKeyOnNode(String, boolean)

  /** Unlocks an entity uniquely identified by a single string in memory only.
   *  Assuming that the lock was previously locked with
   *  {@link #lockOnNode(String)}.  The caller of this method must
   *  guarantee the uniqueness of the lock handle.  (The lock manager will
   *  not reject conflicting lock keys.)
   *
   *  @param  aLockName handle for the entity to be unlocked
   *
   *  @param  aInDifferentRequestor if <i>true</i>, indicates that the lock
   *                                can be in a different requestor.  In this
   *                                case, the unlock operation is used to
   *                                gracefully terminate an application
   *                                requestor (to clean up lost locks).
   *
   *  @exception LockGoneException             the lock no longer exists
   *  @exception LockStolenException           another requestor holds the lock
   */

  private void releaseKeyOnNode(String aLockName, boolean aInDifferentRequestor)
                       throws LockFailureException
  {
    // Take the lock out of the node cache.  If another requestor holds it
    // and releasing it is not allowed, it is put back.

    ILockInformation liCurrent = null;

    synchronized (gNodeLock)
    {
      // Remove it; if it doesn't exist, report that.

      liCurrent = gNodeLock.remove(new LockKey(aLockName,getTenantId()));
      if (liCurrent == null)
      {
        StringBuilder msg = StringBuilderFactory.acquire(256);
        try
        {
          msg.append("Could not release lock \"");
          msg.append(aLockName);
          msg.append("\" on this node as it no longer exists");
          throw new LockGoneException(aLockName, null, 0, msg.substring(0, msg.length()), null, null);
        }
        finally
        {
          StringBuilderFactory.release(msg);
        }
      }

      // It's not ours.

      String lockRequestor = liCurrent.getRequestorID();
      String currentOwner = mDB.getThread().getRequestor().getAuthentication().getUserName();
      // A lock owned by this requestor is always released; the operator checks below apply only to
      // a lock owned by another requestor.
      if (!lockRequestor.equals(requestorReader.get()))
      {
        // Another requestor's lock may only be released when the "different
        // requestor" flag is set and the lock's operator matches the current
        // one (or neither has an operator).

        if (!aInDifferentRequestor
        || (!lockOwnerAndCurrentOperatorBothUnset(liCurrent, currentOwner) 
            && !lockOwnerAndCurrentOperatorTheSame(currentOwner, liCurrent.getOperatorID())))
        {
          // The lock isn't ours, and nobody told us it is ok to steal it.  We
          // have to abort.  Remember to return their lock back where it belongs.

          gNodeLock.put(new LockKey(aLockName, getTenantId()), liCurrent);
          StringBuilder msg = StringBuilderFactory.acquire(256);
          try
          {
            msg.append("Could not release lock \"");
            msg.append(aLockName);
            msg.append("\" on this node as Requestor");
            msg.append(lockRequestor);
            msg.append("holds it");
            throw new LockStolenException(aLockName, lockRequestor, null, 30, msg.substring(0, msg.length()), null, null);
          }
          finally
          {
            StringBuilderFactory.release(msg);
          }
        }

        // mRequestorLocks only holds this manager's own keys, so this removal finds nothing unless
        // the same key was also taken here; the removal below runs on every path and covers the
        // own-lock case.
        mRequestorLocks.remove(aLockName);
      }
      mRequestorLocks.remove(aLockName);
    }
  } // releaseKeyOnNode(String,boolean)

  private boolean lockOwnerAndCurrentOperatorTheSame(String currentOwner, String operatorID)
  {
    // A null current owner never matches, even when the lock's operator ID is also null; that case
    // is handled by lockOwnerAndCurrentOperatorBothUnset.
    return currentOwner != null && currentOwner.equals(operatorID);
  }
  private boolean lockOwnerAndCurrentOperatorBothUnset(ILockInformation liCurrent, String currentOwner)
  {
    // An empty operator ID on the lock counts as unset, but the current owner counts as unset only
    // when it is null.
    return currentOwner == null && (liCurrent.getOperatorID() == null || "".equals(liCurrent.getOperatorID()));
  }

  
  /**
   * <p>All locks for the current requestor are expired through the lock provider.</p>
   * 
   * <p> The cache is updated with the expired locks.</p>
   * 
   * @return number of locks expired
   * @throws DatabaseException 
   */
  @Override
  public int expireRequestorLocks() throws DatabaseException
  {
    String requestorId = requestorReader.get();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Expiring all locks for Requestor " + requestorId );
    }
    
    Collection<ILockInformation> lockInfos = null;
    ILockProvider lockProvider = null;
    try {
      lockProvider = getLockProvider(mDB);
      lockInfos = lockProvider.expireRequestorLocks(requestorId);
      // Each expired lock from the provider replaces the cache entry, so cache and provider agree
      // on the new expiry.
      for(ILockInformation newLock : lockInfos) {
        lockCache.put(newLock, getTenantId());
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("expired " + lockInfos.size() + " lock(s) for requestor " + requestorId );
      }
      return lockInfos.size();
    } finally {
      if ( lockProvider != null ) {
        returnLockProvider(lockProvider);
      }
    }
  }
  
  /**
   * <p>Searches for the specified lock and replaces it with a copy that
   * expires now.</p>
   * 
   * @param aLockName lock name
   * @return the expired lock
   * @throws DatabaseException 
   */
  ILockInformation expireLock(final String aLockName) throws DatabaseException {
    return replaceLock(aLockName, new NewLockCreator() {

      @Override
      public ILockInformation create(ILockInformation existingLock) {
        Date now = lockTimer.now();
        ILockProvider lockProvider = null;
        try {
          lockProvider = getLockProvider(mDB);
          ILockInformation newLock = 
              lockProvider.withNewExpiration(existingLock, now, now, now, getTenantId());
          return newLock;
        } finally {
          if ( lockProvider != null ) {
            returnLockProvider(lockProvider);
          }
        }
      }
    });
  }
  
  private interface NewLockCreator {
    ILockInformation create(ILockInformation existingLock);
  }
  
  private ILockInformation replaceLock(String aLockName, NewLockCreator lockCreator) throws DatabaseException {
    ILockInformation lockInfo =  findExistingLockInstance(aLockName);
    if (lockInfo == null) {
      // A missing lock is an unchecked exception here, not a lock failure.
      throw new RuntimeException("could not find database/hazelcast cluster instance to expire lock for lock handle " + aLockName);
    }
    ILockInformation newLock = lockCreator.create(lockInfo);
    // The update result is ignored; newLock is returned even when the provider refused the change.
    updateLockInstance(lockInfo,newLock);
    return newLock;
  }
  
  /**
   * Exposes internals of the lock manager to unit tests.
   */
  class JUnit {
    
    /**
     * Searches for the specified lock and gives it to the new owner with a
     * new expiration time from the lock timer.
     * 
     * @param aLockName - lock name
     * @param aNewOwner - new requestor ID
     * @return the new lock
     * @throws DatabaseException 
     */
    ILockInformation giveLockToNewOwner(String aLockName, final String aNewOwner) throws DatabaseException {
      return replaceLock(aLockName, new NewLockCreator() {
        public ILockInformation create(ILockInformation aExistingLock){
          ILockInformation newLock = newLockForOwner(aNewOwner, aLockName);
          return newLock;
        }
      });
    }
    
    ILockInformation updateLockExpirationTime(final ILockInformation aLockInfo, String aLockId, final int expirationTimeDeltaInMillis) throws DatabaseException {
      return replaceLock(aLockId, new NewLockCreator() {

        @Override
        public ILockInformation create(ILockInformation existingLock) {
          ILockInformation newLock = calculateAndUpdateLockExpirationTime(aLockInfo, expirationTimeDeltaInMillis);
          return newLock;
        }
      });
    }
    
    ILockInformation stealLock(String aLockName) throws DatabaseException {
      return giveLockToNewOwner(aLockName, requestorReader.get());
    }
    
    int getLockExpirationIntervalInMillis() {
      return lockTimer.getLockExpirationIntervalInMillis();
    }
    
    ILockInformation checkDatabaseForLockInstance(String aLockName) throws DatabaseException  {
      DatabaseOperation readLockFromDatabase = new DatabaseOperation() {
        public ILockInformation execute(String aLockName, DatabaseConnection conn) throws DatabaseException  {
          return checkProviderForLockInstance(aLockName);
        } 
        
      };
      ILockInformation dbLock = dbOperationOnLock(aLockName, readLockFromDatabase);
      return dbLock;
    }
    
    boolean isLockActive(String aLockName) throws DatabaseException {
      return checkDatabaseForLockInstance(aLockName).isActive();
    }
    
    boolean confirmLockInDatabaseAndCache(String aLockName) throws DatabaseException {
      boolean lockInCache = checkCacheForLockInstance(aLockName) != null;
      boolean lockInDatabase = checkDatabaseForLockInstance(aLockName) != null;
      // A lock found in only one of cache and provider is a state error; found in neither returns
      // false.
      if (lockInCache && !lockInDatabase || !lockInCache && lockInDatabase) {
        throw new IllegalStateException("memory lock and database/hazelcast cluster lock are not consistent for lock '"
                                      + aLockName + "'");
      }
      
      return lockInDatabase && lockInCache;
    }
    
    void releaseKey(final String lockName) throws DatabaseException {
      DatabaseOperation releaseKey = new DatabaseOperation() {
        public ILockInformation execute(String aLockName, DatabaseConnection conn) throws DatabaseException {
          LockManagerImpl.this.releaseKey(lockName,true,false);
          return null;
        }
      };
      dbOperationOnLock(lockName, releaseKey);
    }

    boolean holdsLock(final String lockName) throws DatabaseException{
      DatabaseOperation holdsLock = new DatabaseOperation(){
        public ILockInformation execute(String aLockName,DatabaseConnection conn)
            throws DatabaseException{
          return LockManagerImpl.this.holdsLock(lockName);
        }
      };
      return dbOperationOnLock(lockName,holdsLock)!= null;
    }

    ILockInformation  newLockForOwner(String ownerId, String lockName){
      String operatorId = getUserIdentifier();
      String userName = getUserName();
      String userHost = getUserHost();
      Date now = lockTimer.now();
      ILockProvider lockProvider = null;
      try {
        lockProvider = getLockProvider(mDB);
        return lockProvider.createLockInformation(ownerId, operatorId, userName, lockTimer.calculateExpirationDate(now), now, lockName, now, now, userHost,
            getTenantId());
      } finally {
        if ( lockProvider != null ) {
          returnLockProvider(lockProvider);
        }
      }
    }

    ILockInformation calculateAndUpdateLockExpirationTime(ILockInformation aLockInfo, int expirationTimeDeltaInMillis) {
      ILockProvider lockProvider = null;
      try{
        Date expirationTime = aLockInfo.getExpireTime();
        Calendar c = Calendar.getInstance(); 
        c.setTime(expirationTime); 
        // A negative delta moves the expiry back; -60000 makes a lock expire one minute earlier.
        c.add(Calendar.MILLISECOND, expirationTimeDeltaInMillis);
        expirationTime = c.getTime();
        lockProvider = getLockProvider(mDB);
        return lockProvider.withNewExpiration(aLockInfo, expirationTime, aLockInfo.getExpireTime(), aLockInfo.getUpdateTime(),
            getTenantId());
      } finally {
        if ( lockProvider != null ) {
          returnLockProvider(lockProvider);
        }
      }
    }
    
    boolean isLockCacheEnabled() {
      return lockCache.isEnabled();
    }
    
    private ILockInformation dbOperationOnLock(String aLockName, DatabaseOperation dbOp) throws DatabaseException {
      ILockInformation lockInfo = dbOp.execute(aLockName, null);
      return lockInfo;
    }
    
        
    /**
     * Return the lock information from the cache or the lock provider.
     * @throws LockFailureException
     */
    ILockInformation getLockInformation(String aLockName) throws LockFailureException 
    {
      return findExistingLockInstance(aLockName);
    }
  }
  
  JUnit junit = new JUnit();
  
  ILockInformation newLockInformationForThisRequestor(Date aExpireTime,Date aAcquisitionTime, String aLockHandle, Date aCreateTime, 
      Date aUpdateTime) {
    String requestorId = requestorReader.get();
    String operatorId =  getUserIdentifier();
    String userName = getUserName();
    String userHost = getUserHost();
    ILockProvider lockProvider = null;
    try {

      lockProvider = getLockProvider(mDB);
      // The system name is passed for two positions, and the lock name and operator fields are
      // each passed twice, once as the lock's key and once as its handle and update data.
      return lockProvider.createLockInformation(requestorId, operatorId, userName, aExpireTime, aAcquisitionTime, 
          aLockHandle, aCreateTime, aUpdateTime, userHost, mSystemName, mSystemName, mSystemNode, aLockHandle, operatorId, userName, 
          getTenantId());
    } finally {
      if (lockProvider != null ) {
        returnLockProvider(lockProvider);
      }
    }
  }

  private String getUserIdentifier() {
    PropertyReference.I ref = PropertyReferencePoolImpl.get("pxRequestor.pyUserIdentifier");
    String operatorId = ref.get(mDB.getThread()).getStringValue();
    return operatorId;
  }

  private String getUserName() {
    PropertyReference.I ref = PropertyReferencePoolImpl.get("pxRequestor.pyUserName");
    String userName = ref.get(mDB.getThread()).getStringValue();
    return userName;
  }

  /**
   * The tenant the locks of this manager belong to: that of the requestor of the database's
   * thread (in a system without tenants, the shared tenant's name).
   */
  private String getTenantId() {
    return mDB.getThread().getRequestor().getTenantName();
  }

  private String getUserHost() {
    PropertyReference.I ref = PropertyReferencePoolImpl.get("pxRequestor.pxReqRemoteHost");
    String userHost = ref.get(mDB.getThread()).getStringValue();
    // A request with no remote host is recorded as "Server Process".
    if (userHost.equals("")) {
      userHost = "Server Process";
    }
    return userHost;
  }

  /**
   * An operation on a lock, run by the unit test helpers.
   */
  private interface DatabaseOperation {
    /**
     * Execute the operation.
     * 
     * @param  aLockName a name for the lock
     * @param  oConnection a connection; may be <code>null</code>
     * @return the lock information resulting from the operation, or <code>null</code>
     *
     * @exception DatabaseException          an error occurred
     */
    ILockInformation execute(String aLockName, DatabaseConnection oConnection) throws DatabaseException;
  }

  public interface RequestorIDReader
  {
    public String get();
  }
  
  final class LockAttemptStatus {
    private final ILockInformation mLockInfo;
    private final int   mResult;
    
    protected LockAttemptStatus(ILockInformation aLockInfo, int aResult) {
      mLockInfo = aLockInfo;
      mResult = aResult;
    }

    int getResult() { 
      return mResult;
    }
    
    ILockInformation getLockInfo() {
      return mLockInfo;
    }
  }

  @Override
  public int removeExpiredLocks(int aDays)
  {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    // aDays is added to today, so a positive value sets the cutoff in the future and a negative
    // one in the past; only inactive locks that expired before the cutoff are purged.
    calendar.add(Calendar.DATE, aDays);
    int noOfLocksPurged = lockCache.removeAll(new LockCache.Condition()
    {
      @Override
      public boolean evaluate(ILockInformation lockInfo)
      {
        return !lockInfo.isActive() && lockInfo.getExpireTime().before(
            calendar.getTime());
      }
    });
    
    // Only the cache is purged; the lock provider keeps its entries.
    oLog.debug("No of expired entries removed from cache is :%s, Purge days :%s ", noOfLocksPurged, aDays);
    
    return noOfLocksPurged;
  }

}
