package com.lanritec.belvarex.services;

import com.lanritec.oswego.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Manage a pool of reusable requestors for a single service package. To obtain
 * a requestor to process a service request, use the borrowRequestor() method.
 * When processing is done, clean up any remaining data and return the requestor
 * to the available pool through returnRequestor(). If an unrecoverable error
 * has occurred, destroy the requestor instead by calling destroyRequestor().
 */
public class ServiceRequestorPool
{
 public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

 public static final String VERSION = ModuleVersion.register("$Id: ServiceRequestorPool.java,v 1.24 2006/04/26 21:10:10 devuser Exp $");

 /**
  * Keyword to retrieve service package name within list of pool information
  * returned by <code>getCurrentState()</code> static data cache method.
  */
 public static final String INFO_SERVICE_PACKAGE = "INFO_PACKAGE_KEY";

 /**
  * Keyword to retrieve most recently assigned access group name within list of
  * pool information returned by <code>getCurrentState()</code> static data
  * cache method.
  */
 public static final String INFO_DEFAULT_ACCESS_GROUP = "INFO_ACCESS_GROUP";

 /**
  * Keyword to retrieve access group list within list of pool information
  * returned by <code>getCurrentState()</code> static data cache method.
  */
 public static final String INFO_ACCESS_GROUP_LIST = "INFO_ACCESS_GROUP_LIST";

 /**
  * Keyword to retrieve last access to requestor pool within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_LAST_ACCESS = "INFO_LAST_ACCESS";

 /**
  * Keyword to retrieve count of idle requestors within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_IDLE_COUNT = "INFO_IDLE_COUNT";

 /**
  * Keyword to retrieve count of active requestors within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_ACTIVE_COUNT = "INFO_ACTIVE_COUNT";

 /**
  * Keyword to retrieve highest idle count achieved within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_MOST_IDLE = "INFO_MOST_IDLE";

 /**
  * Keyword to retrieve highest active count achieved within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_MOST_ACTIVE = "INFO_MOST_ACTIVE";

 /**
  * Keyword to retrieve configured maximum idle count within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_MAX_IDLE = "INFO_MAX_IDLE";

 /**
  * Keyword to retrieve configured maximum active count within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_MAX_ACTIVE = "INFO_MAX_ACTIVE";

 /**
  * Keyword to retrieve maximum wait period within list of pool information
  * returned by <code>getCurrentState()</code> static data cache method.
  */
 public static final String INFO_MAX_WAIT = "INFO_MAX_WAIT";

 /**
  * Keyword to retrieve longest wait period achieved within list of pool
  * information returned by <code>getCurrentState()</code> static data cache
  * method.
  */
 public static final String INFO_LONGEST_WAIT = "INFO_LONGEST_WAIT";

 /**
  * Keyword to retrieve count of timeouts within list of pool information
  * returned by <code>getCurrentState()</code> static data cache method.
  */
 public static final String INFO_TIMEOUTS = "INFO_TIMEOUTS";
 private static final int MAX_IDLE = 10;
 private static final int MAX_ACTIVE = 10;
 private static final long MAX_WAIT = 10000L;
 static Class serviceRequestorPoolClass;
 protected static final LogHelper oLog = new LogHelper(serviceRequestorPoolClass == null ? (serviceRequestorPoolClass = classForName("com.lanritec.belvarex.services.ServiceRequestorPool")) : serviceRequestorPoolClass);
 protected static final PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();
 private static final DateTimeUtils oDateTimeUtils = PRDateTimeUtils.getInstance();
 private static final ConcurrentHashMap oPoolTable = new ConcurrentHashMap();
 private GenericObjectPool mPool = null;
 private ServicePackage mPackageData = null;
 private java.lang.String mLastAccess = "";
 private int mMostIdle = 0;
 private int mMostActive = 0;
 private long mLongestWait = 0;
 private long mTimeouts = 0;

 /**
  * Create a new requestor pool, using default statistics.
  */
 public ServiceRequestorPool()
 {
  this(MAX_IDLE, MAX_ACTIVE, MAX_WAIT);
 } // end ServiceRequestorPool() */

 /**
  * Create a new requestor pool, using statistics provided by the caller. Note
  * that the value of maxWait established through this constructor is only used
  * as a default. It is typically overridden later through the
  * setPackageProperties() method.
  *
  * @param maxIdle Maximum number of idle requestors.
  * @param maxActive Maximum number of active requestors; negative means
  *        unlimited.
  * @param maxWait Maximum wait for a requestor, in milliseconds.
  */
 ServiceRequestorPool(int maxIdle, int maxActive, long maxWait)
 {
  if (maxActive < 0)
  {
   maxActive = Integer.MAX_VALUE;
  }

  // The pool stores requestor ID strings and not requestor objects. testOnBorrow is true and
  // testOnReturn is false, so every ID is checked through validateObject when it is borrowed.
  // Stale IDs and the blank ID from keepRequestor() are only discarded at that point. When the
  // pool is exhausted, callers block for up to maxWait milliseconds.
  mPool = new GenericObjectPool(new RequestorFactory(), maxActive,
                                GenericObjectPool.WHEN_EXHAUSTED_BLOCK, maxWait, maxIdle, true, false);
 } // end ServiceRequestorPool() */

 /**
  * Get a copy of the ServicePackage corresponding to this pool.
  *
  * @return A copy of the ServicePackage, or null if none is set.
  */
 public ServicePackage getPackageData()
 {
  if (mPackageData != null)
  {
   return mPackageData.copy();
  }
  else
  {
   return null;
  }
 } // end getPackageData() */

 /**
  * Get date/time of last access to this requestor pool.
  *
  * @return Current value of the requestor pool's most recently accessed
  *         timestamp.
  */
 public java.lang.String getLastAccess()
 {
  return mLastAccess;
 } // end getLastAccess() */

 /**
  * Get count of idle requestors within this pool.
  *
  * @return Number of requestors currently available for use within the pool.
  */
 public int getIdleCount()
 {
  return mPool.getNumIdle();
 } // end getIdleCount() */

 /**
  * Get count of active requestors within this pool.
  *
  * @return Number of requestors currently in use within the pool.
  */
 public int getActiveCount()
 {
  return mPool.getNumActive();
 } // end getActiveCount() */

 /**
  * Get the highest idle count seen when borrowing.
  *
  * @return Highest idle count.
  */
 public int getMostIdle()
 {
  return mMostIdle;
 } // end getMostIdle() */

 /**
  * Get the highest active count seen after borrowing.
  *
  * @return Highest active count.
  */
 public int getMostActive()
 {
  return mMostActive;
 } // end getMostActive() */

 /**
  * Get the configured maximum number of idle requestors.
  *
  * @return Maximum idle count.
  */
 public int getMaxIdle()
 {
  return mPool.getMaxIdle();
 } // end getMaxIdle() */

 /**
  * Get the configured maximum number of active requestors.
  *
  * @return Maximum active count.
  */
 public int getMaxActive()
 {
  return mPool.getMaxActive();
 } // end getMaxActive() */

 /**
  * Get the configured maximum wait for a requestor.
  *
  * @return Maximum wait in milliseconds.
  */
 public long getMaxWait()
 {
  return mPool.getMaxWait();
 } // end getMaxWait() */

 /**
  * Get the longest wait seen when borrowing a requestor.
  *
  * @return Longest wait in milliseconds.
  */
 public long getLongestWait()
 {
  return mLongestWait;
 } // end getLongestWait() */

 /**
  * Get the number of failed borrow attempts.
  *
  * @return Timeout count.
  */
 public long getTimeouts()
 {
  return mTimeouts;
 } // end getTimeouts() */

 /**
  * Retrieve a requestor object from this requestor pool. <i>NOTE: Callers
  * should ensure that the requestor is returned through the returnRequestor()
  * method, by using a Java finally clause. Requestor resources will not be
  * properly recycled if the requestor is not friendly released back to the
  * pool.</i>
  *
  * @return The newly borrowed Requestor.
  * @throws PRException If no requestor could be obtained or locked.
  */
 public PRRequestorImpl borrowRequestor() throws PRException
 {
  if (oLog.isDebugEnabled())
  {
   oLog.debug("Borrowing pooled service requestor");
  }
  java.lang.String requestorId = null;

  // Obtain requestor ID from pool
  synchronized (mPool)
  {
   int idleCount;
   int activeCount;
   long startTime;
   long elapsedTime;

   mLastAccess = oDateTimeUtils.getCurrentTimeStamp();
   idleCount = mPool.getNumIdle();
   if (idleCount > mMostIdle)
   {
    mMostIdle = idleCount;
   }
   startTime = System.currentTimeMillis();

   try
   {
    // With testOnBorrow set, this call can run validateObject, and makeObject when a new requestor
    // is needed. Both of these change the processing thread of a requestor.
    requestorId = (java.lang.String) mPool.borrowObject();
   }
   catch (Exception e)
   {
    // Every borrowObject failure is counted as a timeout, including failures thrown by makeObject
    // or validateObject.
    java.lang.String msg = "Timed out borrowing service requestor from requestor pool";

    mTimeouts += 1;
    oLog.error(msg);
    throw new PRException(msg, e);
   } // end try-catch
   elapsedTime = System.currentTimeMillis() - startTime;

   if (elapsedTime > mLongestWait)
   {
    mLongestWait = elapsedTime;
   }
   activeCount = mPool.getNumActive();
   if (activeCount > mMostActive)
   {
    mMostActive = activeCount;
   }
  }

  PRRequestorImpl requestor;

  // The ID can outlive its requestor, so a null here means the requestor is gone even though the
  // pool handed out its ID.
  requestor = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(requestorId,
                                         true);
  if (requestor == null)
  {
   throw new PRException("Could not acquire valid requestor from requestor pool");
  } // end if

  // Place lock on requestor
  try
  {
   // This lock is released by lockReleaseAll() in returnRequestor(). A requestor that is borrowed
   // and never returned keeps the lock.
   requestor.lockAcquire();
  }
  catch (InterruptedException ex)
  {
   java.lang.String msg = "Couldn't acquire requestor lock";

   oLog.error(msg);
   throw new PRException(msg, ex);
  } // end try-catch

  if (oLog.isDebugEnabled())
  {
   oLog.debug(new StringBuffer().append("Now using pooled requestor: ")
              .append(requestorId).toString());
  } // end if

  return requestor;
 } // end borrowRequestor() */

 /**
  * Return a previously borrowed requestor object to this requestor pool.
  *
  * @param requestor The requestor being returned.
  * @throws PRException If the requestor could not be returned to the pool.
  *
  * @see #borrowRequestor()
  */
 public void returnRequestor(PRRequestorImpl requestor) throws PRException
 {
  java.lang.String requestorId = requestor.getId();
  Iterator threadNames;

  if (oLog.isDebugEnabled())
  {
   oLog.debug(new StringBuffer()
              .append("Clearing all stateful data from requestor: ")
              .append(requestorId).toString());
  }

  // Destroy all non-STANDARD threads
  threadNames = requestor.getThreadNames().iterator();
  while (threadNames.hasNext())
  {
   java.lang.String threadName;

   threadName = (java.lang.String) threadNames.next();
   if (! "STANDARD".equals(threadName))
   {
    requestor.destroyThread(threadName);
   }
  }

  // Cancel any pending deferred ops from STANDARD thread
  PRThread oThread;

  oThread = requestor.getThread("STANDARD");
  ((DatabaseImpl) oThread.getDatabase()).cancelDeferredOps();

  // Remove any remaining clipboard pages from STANDARD thread
  oThread.removeAllPages(null);

  // Free any remaining locks from database held by lockmanager
  try
  {
    // A failure to free database locks is only logged, so the requestor is still returned to the
    // pool.
    oThread.getDatabase().getLockManager().unlockForRequestor();
  }
  catch (DatabaseException dbe)
  {
    oLog.warn("Ignoring exception on freeing locks for requestor.", dbe);
  }

  // Release lock on the requestor
  requestor.lockReleaseAll();

  // Clean up reference tables
  PRThreadImpl oImplThread = (PRThreadImpl) oThread;

  oImplThread.getDeclarativeContext().clear();
  oImplThread.getChangeLists().clear();

  if (oLog.isDebugEnabled())
  {
   oLog.debug(new StringBuffer().append("Returning service requestor to pool: ").append(requestorId).toString());
  } // end if

  // Return requestor to pool
  try
  {
   // A returned ID is not validated here. It is only checked the next time it is borrowed.
   mPool.returnObject(requestorId);
  }
  catch (Exception e)
  {
   java.lang.String msg = "Caught exception returning requestor to pool";

   oLog.error(msg);
   throw new PRException(msg, e);
  } // end try-catch
 } // end returnRequestor() */

 /**
  * Return a blank, previously borrowed requestor object to this requestor
  * pool. This method should be called when you decide not to pool the
  * requestor. It should never be called after a successful call to
  * returnRequestor(PRRequestorImpl requestor).
  *
  * @throws PRException If the blank ID could not be returned to the pool.
  * @see #borrowRequestor()
  * @see #returnRequestor(PRRequestorImpl)
  */
 public void keepRequestor() throws PRException
 {
  if (oLog.isDebugEnabled())
  {
   oLog.debug("Returning blank requestor ID to pool");
  }
  try
  {
   // The blank ID fills the slot this borrow took, so the active count goes back down. Because
   // validateObject rejects an empty ID, the blank entry is dropped on its next borrow instead of
   // being reused. The borrowed requestor itself is left as it is.
   mPool.returnObject("");
  }
  catch (Exception e)
  {
   java.lang.String msg = "Caught exception returning requestor to pool";

   oLog.error(msg);
   throw new PRException(msg, e);
  }
 } // end keepRequestor() */

 /**
  * Remove and destroy all requestors in this pool. This call is typically
  * needed only during internal development of service packages.
  *
  * @throws PRException If the pool could not be cleared.
  */
 public void clearRequestorPool() throws PRException
 {
  try
  {
   mPool.clear();
  }
  catch (Exception e)
  {
   java.lang.String msg = new StringBuffer().append("Caught exception clearing requestor pool: ")
                     .append(e).toString();

   oLog.error(msg);
   throw new PRException(msg, e);
  } // end try-catch
 } // end clearRequestorPool() */

 /**
  * Read values of package attributes and update the package and pool
  * information accordingly.
  *
  * @param packagePage The service package page.
  */
 private void setPackageProperties(ClipboardPage packagePage)
 {
  mPackageData = new ServicePackage(packagePage);

  // The idle limit is taken as stored. A negative active limit means unlimited, just as in the
  // constructor.
  mPool.setMaxIdle(packagePage.getInteger("pyPoolMaxIdle"));

  int maxActive = packagePage.getProperty("pyPoolMaxActive")
              .toInteger();

  if (maxActive < 0)
  {
   maxActive = Integer.MAX_VALUE;
  } // end if

  mPool.setMaxActive(maxActive);

  // NOTE: Pega-RAP.pyPoolMaxWait is stored in seconds, must convert to millis
  mPool.setMaxWait(packagePage.getInteger("pyPoolMaxWait") *
                   1000);
 } // end setPackageProperties() */

 /**
  * Set attributes at the package and pool information level based upon
  * default settings. This is typically done when the service package
  * definition cannot be found within the repository, and simply establishes
  * ServicePackage property fields.
  *
  * @param packageName The service package name.
  */
 private void setPackageDefaults(java.lang.String packageName)
 {
  mPackageData = new ServicePackage(packageName);
 } // end setPackageDefaults() */

 /**
  * Initialize a requestor's security context as defined by the Service
  * Package.
  *
  * @param requestor The requestor to initialize.
  * @throws PRException If the security context could not be applied.
  */
 protected void initializeRequestor(PRRequestorImpl requestor)
                             throws PRException
 {
  // makeObject calls this method for every new requestor. The first requestor of a pool is made
  // before the package data is set, so it returns here and createRequestorPool() initializes that
  // requestor explicitly instead.
  if (mPackageData == null)
  {
   return;
  }

  requestor.setSuppressShowMethod(mPackageData.suppressStreams());

  java.lang.String sPrivStrAccGrp;
  sPrivStrAccGrp = mPackageData.getDefaultAccessGroup();

  // When the default access group is empty, no access groups are applied and only the stream
  // suppression setting is set.
  if (sPrivStrAccGrp.length() > 0)
  {
   try
   {
    if (oLog.isDebugEnabled())
    {
      oLog.debug(new StringBuffer().append("Applying access group: ").append(sPrivStrAccGrp).toString());
    } // end if
    requestor.getAuthorization().setAvailableAccessGroups(requestor.getOrCreateThread("STANDARD"),
        mPackageData.getAccessGroups(), mPackageData.getDefaultAccessGroup());
   } catch (LegacyConfigurationException lcEx)
   {
    //If the user scope has not been set to legacy, convert it now.
    //If it has been set to legacy, the rulesets and roles have
    //already been set and don't need to be redone for a second time.
    Authorization usrScope = requestor.getAuthorization();
    // A session that is already legacy already carries its rulesets and roles. Converting it again
    // would apply them a second time.
    if ( ! usrScope.isLegacySession() )
    {
      // The rulesets and roles are read before convertToLegacy() and then written back to the
      // session after it.
      RulesetList rslCopy = usrScope.getRuleSets();
      List lstRoles = usrScope.getRoles();
      try
      {
        usrScope.convertToLegacy();
        List lstRuleSets = new ArrayList();
        for (int i=0;i<rslCopy.sizeUnlocalized();i++)
        {
          lstRuleSets.add(((Object) rslCopy.getUnlocalized(i)).toString());
        }
        usrScope.alterRuleSetList(4, lstRuleSets);
        usrScope.alterRoleList(4, lstRoles);
      } catch (InvalidLocaleException ilEx)
      {
        throw new PRSecurityException("Invalid locale encountered while applying legacy ServicePackage definition");
      }
    }
    // This runs for both legacy and newly converted sessions once the modern access group call has
    // failed.
    AuthorizationUtils.applyLegacyAccessGroup(requestor.getThread("STANDARD"),
            usrScope, mPackageData.getDefaultAccessGroup(), true);
   }
  } // end if
 } // end initializeRequestor() */

 /**
  * Main client API to pooling mechanism. Get the next requestor from the
  * requestor pool assigned to the service package specified. If no requestor
  * pool exists, create one. When processing is done, call
  * returnRequestor(String, PRRequestorImpl) to place the requestor back into
  * the pool. If the requestor is damaged or otherwise unusable, call
  * destroyRequestor() instead.
  *
  * @param packageName The service package name.
  * @return The borrowed requestor.
  * @throws PRException If no requestor could be obtained.
  */
 public static PRRequestorImpl borrowRequestor(java.lang.String packageName)
                                        throws PRException
 {
  ServiceRequestorPool pool;
  java.lang.String poolKey;

  // Pool keys are upper-cased, so "MyPkg" and "MYPKG" share one pool. Package names passed on from
  // here keep their original case.
  poolKey = packageName.toUpperCase();
  if (oLog.isDebugEnabled())
  {
   oLog.debug(new StringBuffer().append("Getting pooled requestor for service package ").append(packageName).toString());
  }
  // This lookup has no lock. Creation, and the second check, happen inside the synchronized
  // createRequestorPool().
  pool = (ServiceRequestorPool) oPoolTable.get(poolKey);
  if (pool == null)
  {
   pool = createRequestorPool(packageName);
  } // end if

  // Get next requestor from pool
  return pool.borrowRequestor();
 } // end borrowRequestor() */

 /**
  * Convenience interface to pooling mechanism. Return the requestor to the
  * requestor pool assigned to the service package specified. If no
  * requestor pool exists, this implies that the pool has been cleared, so
  * the requestor must not be returned to the pool and is destroyed instead.
  *
  * @param packageName The service package name.
  * @param requestor The requestor being returned.
  * @throws PRException If the requestor could not be returned to the pool.
  *
  * @see #destroyRequestor(String)
  */
 public static void returnRequestor(java.lang.String packageName, PRRequestorImpl requestor)
                             throws PRException
 {
  ServiceRequestorPool pool;
  java.lang.String poolKey;

  poolKey = packageName.toUpperCase();
  pool = (ServiceRequestorPool) oPoolTable.get(poolKey);
  // The pool was cleared or never registered. The requestor is destroyed outright so that it does
  // not outlive its pool.
  if (pool == null)
  {
   // Pool no longer exists, must destroy requestor to avoid leak
   destroyRequestor(requestor.getId());
  }
  else
  {
   if (oLog.isDebugEnabled())
   {
    oLog.debug(new StringBuffer().append("Returning pooled requestor for service package ")
               .append(packageName).toString());
   }

   // Return requestor to pool
   pool.returnRequestor(requestor);
  } // end if-else
 } // end returnRequestor() */

 /**
  * Convenience interface to pooling mechanism. Return a blank requestor ID
  * to the requestor pool assigned to the service package specified. If no
  * requestor pool exists, nothing is returned.
  *
  * @param packageName The service package name.
  * @throws PRException If the blank ID could not be returned to the pool.
  *
  * @see #keepRequestor()
  */
 public static void keepRequestor(java.lang.String packageName)
                           throws PRException
 {
  ServiceRequestorPool pool;
  java.lang.String poolKey;

  poolKey = packageName.toUpperCase();
  pool = (ServiceRequestorPool) oPoolTable.get(poolKey);
  // With no pool, the blank ID has nowhere to go and the call does nothing.
  if (pool != null)
  {
   pool.keepRequestor();
  } // end if
 } // end keepRequestor() */

 /**
  * Retrieve the service package data assigned to a particular pool. If no
  * requestor pool exists for the specified service package, create one.
  *
  * @param packageName The service package name.
  * @return A copy of the service package data, or null if none is set.
  * @throws PRException If the pool could not be created.
  */
 public static ServicePackage getPackageData(java.lang.String packageName)
                               throws PRException
 {
  java.lang.String poolKey;
  ServiceRequestorPool pool;

  poolKey = packageName.toUpperCase();
  if (oLog.isDebugEnabled())
  {
   oLog.debug(new StringBuffer().append("Getting cached data for service package ").append(packageName).toString());
  } // end if

  pool = (ServiceRequestorPool) oPoolTable.get(poolKey);
  if (pool == null)
  {
   pool = createRequestorPool(packageName);
  } // end if

  return pool.getPackageData();
 } // end getPackageData() */

 /**
  * Remove and destroy the specified service package's requestor pool. This
  * call is typically needed only during internal development of service
  * packages.
  *
  * @param packageName The service package name.
  * @throws PRException If the pool could not be cleared.
  */
 public static void clearRequestorPool(java.lang.String packageName)
                                throws PRException
 {
  java.lang.String poolKey;
  ServiceRequestorPool pool;

  poolKey = packageName.toUpperCase();
  if (oLog.isDebugEnabled())
  {
   oLog.debug(new StringBuffer().append("Clearing requestor pool for service package ").append(packageName).toString());
  } // end if

  // Get pool, remove from table
  pool = (ServiceRequestorPool) oPoolTable.remove(poolKey);
  if (pool != null)
  {
   pool.clearRequestorPool();
  } // end if
 } // end clearRequestorPool() */

 /**
  * Get some useful diagnostics on the current state of all pending pools.
  *
  * @return One map of pool information per pool, keyed by the INFO_
  *         constants.
  */
 public static List getCurrentState()
 {
  List stateData = new ArrayList();
  // Iteration runs over a clone, so pools created or removed meanwhile do not disturb the loop. A
  // removed pool may still appear once.
  Map tempPoolTable = (Map) oPoolTable.clone();
  Iterator packageNames = tempPoolTable.keySet().iterator();

  while (packageNames.hasNext())
  {
   java.lang.String packageName;
   Map poolData = new HashMap();

   stateData.add(poolData);
   packageName = (java.lang.String) packageNames.next();

   ServiceRequestorPool pool;
   java.lang.String accessGroup = "";
   List lstAccessGroupList = null;
   ServicePackage packageData;

   pool = (ServiceRequestorPool) tempPoolTable.get(packageName);
   packageData = pool.getPackageData();
   if (packageData != null)
   {
    accessGroup = packageData.getDefaultAccessGroup();
    lstAccessGroupList = packageData.getAccessGroups();
   }
   poolData.put(INFO_SERVICE_PACKAGE, packageName);
   poolData.put(INFO_DEFAULT_ACCESS_GROUP, accessGroup);
   poolData.put(INFO_ACCESS_GROUP_LIST, lstAccessGroupList);
   poolData.put(INFO_LAST_ACCESS, pool.getLastAccess());
   poolData.put(INFO_IDLE_COUNT, String.valueOf(pool.getIdleCount()));
   poolData.put(INFO_ACTIVE_COUNT, String.valueOf(pool.getActiveCount()));
   poolData.put(INFO_MOST_IDLE, String.valueOf(pool.getMostIdle()));
   poolData.put(INFO_MOST_ACTIVE, String.valueOf(pool.getMostActive()));
   poolData.put(INFO_MAX_IDLE, String.valueOf(pool.getMaxIdle()));
   poolData.put(INFO_MAX_ACTIVE, String.valueOf(pool.getMaxActive()));
   // The wait times are reported in whole seconds and truncated. For example, 10000 ms gives "10"
   // and 1500 ms gives "1".
   poolData.put(INFO_MAX_WAIT, String.valueOf(pool.getMaxWait() / 1000));
   poolData.put(INFO_LONGEST_WAIT, String.valueOf(pool.getLongestWait() /
                 1000));
   poolData.put(INFO_TIMEOUTS, String.valueOf(pool.getTimeouts()));
  } // end while

  return stateData;
 } // end getCurrentState()  */

 /**
  * Create a new requestor pool for a particular service package. This method
  * must be synchronized to ensure that only one requestor pool exists per
  * service package.
  *
  * @param packageName The service package name.
  *
  * @return The existing or newly created pool.
  *
  * @throws PRException If the pool could not be set up.
  */
 private static synchronized ServiceRequestorPool createRequestorPool(
   java.lang.String packageName)
   throws PRException
 {
  ServiceRequestorPool pool;
  java.lang.String poolKey;

  poolKey = packageName.toUpperCase();

  // NOTE: Always check again, since wait to obtain synchronized
  //       method lock might be slow
  pool = (ServiceRequestorPool) oPoolTable.get(poolKey);
  if (pool != null)
  {
   return pool;
  } // end if

  PRThread currentThread;
  PRRequestorImpl oNode;

  oNode = null;
  currentThread = ThreadContainer.get();
  try
  {
   // The new pool uses the built-in defaults of 10 idle, 10 active and 10000 ms until
   // setPackageProperties() runs.
   pool = new ServiceRequestorPool();

   // Get a requestor, use it to find the service package
   oNode = pool.borrowRequestor();

   PRThread oThread;
   ClipboardPage packagePage;

   // Look for Data-Admin-ServicePackage instance
   oThread = oNode.getThread("STANDARD");
   packagePage = ServiceHelper.getServicePackage(oThread, packageName);
   if (packagePage != null)
   {
    // Set package properties
    pool.setPackageProperties(packagePage);

    // Set initial requestor properties
    pool.initializeRequestor(oNode);
   }
   else
   {
    oLog.warn(new StringBuffer().append("Could not find Data-Admin-ServicePackage instance: ")
              .append(packageName).toString());

    // Since none can be located, just accept defaults from new pool
    pool.setPackageDefaults(packageName);
   } // end if-else

   // Register the package name and pool
   oPoolTable.put(poolKey, pool);
  }
  finally
  {
   // Clean up, return temporary requestor back to pool if it exists
   if (oNode != null)
   {
    // This static call looks the pool up in the table. After a successful put, the requestor goes
    // back into the new pool. After a failure, no pool is found, so the requestor is destroyed.
    returnRequestor(packageName, oNode);
   }

   // Re-establish expected ThreadContainer's state for pooled requestors
   if (currentThread != null)
   {
    // Borrowing and returning switch the processing thread, so the caller's thread context is
    // restored. When the caller had none, the last thread set here stays current.
    ThreadContainer.put(currentThread);
   }
  } // end try-finally

  return pool;
 } // end createRequestorPool() */

 /**
  * Destroy the requestor associated with the specified requestor ID string.
  * This method should be called to destroy an otherwise valid pooled
  * requestor object. If the requestor object is not valid, it is left alone.
  *
  * @param requestorId The ID of the requestor to destroy.
  */
 protected static void destroyRequestor(java.lang.String requestorId)
 {
  PRRequestor oNode;

  // An unknown or expired ID gives null here, and the method then does nothing.
  oNode = PRNodeImpl.retrieveRequestor(requestorId, true);
  if (oNode != null)
  {
   // Get current ThreadContainer state for re-establishment
   PRThread currentThread;

   currentThread = ThreadContainer.get();

   // Destroy the requestor object (implicitly deletes all threads)
   ((PRRequestorImpl) oNode).setProcessingThread(oNode.getThread(
                              "STANDARD"));
   if (oLog.isDebugEnabled())
   {
    oLog.debug(new StringBuffer().append("Destroying pooled requestor: ")
               .append(requestorId).toString());
   }

   // NOTE: Bypass requestor pool, since requestor is being destroyed
   PREnvironment.returnRequestor(oNode);

   // Re-establish ThreadContainer's state for pooled requestors
   if (currentThread != null)
   {
    ThreadContainer.put(currentThread);
   }
  } // end if
 } // end destroyRequestor() */

 /**
  * Convert class name string to a class java.lang reference.
  *
  * @param className Name of class to be converted. Must be fully-qualified
  *        using package name.
  *
  * @return java.lang.Class object for specified class.
  */
 static Class classForName(java.lang.String className)
 {
  try
  {
   // This is only used once to build the logger's class reference.
   return Class.forName(className);
  }
  catch (ClassNotFoundException e)
  {
   // NOTE: Throwing error instead, since this really should never fail
   throw new NoClassDefFoundError(e.getMessage());
  } // end try-catch
 } // end classForName() */

 /**
  * org.apache.commons.pool.PoolableObjectFactory implementation. Defines
  * callback methods to manage lifecycle of all requestors associated with a
  * particular requestor pool. Each requestor pool has its own factory. Note
  * that the actual requestor object is discarded, leaving only the requestor
  * ID string for persistence.
  */
 private class RequestorFactory implements PoolableObjectFactory
 {
  /**
   * Creates a new RequestorFactory object.
   */
  public RequestorFactory()
  {
   super();
  } // end RequestorFactory() */

  /**
   * Create a new requestor, initialize it as defined by the service package.
   *
   * @return The requestor ID.
   * @throws PRException If the requestor could not be initialized.
   */
  public Object makeObject() throws PRException
  {
   if (oLog.isDebugEnabled())
   {
    oLog.debug("Creating new pooled requestor");
   }
   // Each pooled requestor is a fresh APP requestor from the node. Only its ID is kept by the
   // pool.
   PRRequestorImpl requestor = (PRRequestorImpl) PREnvironment.borrowRequestor("APP");

   initializeRequestor(requestor);

   // Return requestor ID
   return requestor.getId();
  } // end makeObject() */

  /**
   * Destroy the requestor associated with the specified requestor ID string.
   *
   * @param obj The requestor ID.
   * @throws PRException Declared by the factory contract.
   */
  public void destroyObject(Object obj) throws PRException
  {
   // destroyRequestor() does nothing when the ID no longer resolves to a requestor.
   destroyRequestor((java.lang.String) obj);
  } // end destroyObject() */

  /**
   * Determine whether the specified requestor is valid and usable.
   *
   * @param obj The requestor ID.
   * @return True if the requestor still exists and may be pooled.
   */
  public boolean validateObject(Object obj)
  {
   java.lang.String requestorID = (java.lang.String) obj;

   // An empty ID comes from keepRequestor(). Returning false makes the pool destroy the entry.
   if (requestorID.length() == 0)
   {
    // Client has requested that requestor is not to be pooled,
    // so simply return false to invalidate this object
    return false;
   }
   else
   {
    PRRequestorImpl requestor;

    // The requestor may have expired while it sat idle in the pool. A null here drops the ID, and
    // the pool creates a new one if it needs it.
    requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(requestorID, true);
    if (requestor != null)
    {
     // Re-establish ThreadContainer state for pooled requestors
     requestor.setProcessingThread(requestor.getThread("STANDARD"));
     return true;
    }
    else
    {
     if (oLog.isDebugEnabled())
     {
      oLog.debug(new StringBuffer().append("Pooled requestor has timed out: ").append(requestorID).toString());
     }
     return false;
    }
   } // end if-else
  } // end validateObject() */

  /**
   * No activation is needed for pooled requestor IDs.
   *
   * @param obj The requestor ID.
   * @throws Exception Declared by the factory contract.
   */
  public void activateObject(Object obj) throws Exception
  {
  }

  /**
   * No passivation is needed for pooled requestor IDs.
   *
   * @param obj The requestor ID.
   * @throws Exception Declared by the factory contract.
   */
  public void passivateObject(Object obj) throws Exception
  {
  }
 }
}
