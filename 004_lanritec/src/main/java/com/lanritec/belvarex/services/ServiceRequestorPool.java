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
 * This class manages the requestor pools for services.
 */
public class ServiceRequestorPool
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
    
    public static final String VERSION = ModuleVersion.register("$Id: ServiceRequestorPool.java,v 1.29.2.1 2007/05/14 15:53:14 jdoe Exp $");

    /** Value used to indicate that a new placeholder requestor should be made. */
    protected static final String MAKE_NEW = "#MAKE NEW#";
    
    /** Key for the service package key in the service package info map. */
    public static final String INFO_SERVICE_PACKAGE = "INFO_PACKAGE_KEY";
    /** Key for the default access group in the service package info map. */
    public static final String INFO_DEFAULT_ACCESS_GROUP = "INFO_ACCESS_GROUP";
    /** Key for the access group list in the service package info map. */
    public static final String INFO_ACCESS_GROUP_LIST = "INFO_ACCESS_GROUP_LIST";
    /** Key for the last access time in the service package info map. */
    public static final String INFO_LAST_ACCESS = "INFO_LAST_ACCESS";
    /** Key for the current pool idle object count in the service package info map. */
    public static final String INFO_IDLE_COUNT = "INFO_IDLE_COUNT";
    /** Key for the current active pool object count in the service package info map. */
    public static final String INFO_ACTIVE_COUNT = "INFO_ACTIVE_COUNT";
    /** Key for the most idle pool objects in the service package info map. */
    public static final String INFO_MOST_IDLE = "INFO_MOST_IDLE";
    /** Key for the most active pool objects in the service package info map. */
    public static final String INFO_MOST_ACTIVE = "INFO_MOST_ACTIVE";
    /** Key for the pool's current max idle parameter in the service package info map. */
    public static final String INFO_MAX_IDLE = "INFO_MAX_IDLE";
    /** Key for the pool's current max active parameter in the service package info map. */
    public static final String INFO_MAX_ACTIVE = "INFO_MAX_ACTIVE";
    /** Key for the pool's current max wait parameter in the service package info map. */
    public static final String INFO_MAX_WAIT = "INFO_MAX_WAIT";
    /** Key for longest wait time in the service package info map. */
    public static final String INFO_LONGEST_WAIT = "INFO_LONGEST_WAIT";
    /** Key for the number of pool timeouts in the service package info map. */
    public static final String INFO_TIMEOUTS = "INFO_TIMEOUTS";
        
    private static final int MAX_IDLE = 10;
    private static final int MAX_ACTIVE = 10;
    private static final long MAX_WAIT = 10*1000;
    
    protected static final LogHelper oLog = new LogHelper(ServiceRequestorPool.class);
    protected static final PRNodeImpl oNode = (PRNodeImpl)PREnvironment.getNodeContainer();
    private static final DateTimeUtils oDateTimeUtils = PRDateTimeUtils.getInstance();
    
    // Pools keyed by upper-cased service package name.
    private static final ConcurrentHashMap oPoolTable = new ConcurrentHashMap();

    private GenericObjectPool mPool = null;
    private ServicePackage mPackageData = null;
    private String mLastAccess = "";
    private int mMostIdle = 0;
    private int mMostActive = 0;
    private long mLongestWait = 0;
    private long mTimeouts = 0;
    
    // Do -NOT- declare this constructor to throw any exceptions
    public ServiceRequestorPool()
    {
        // Used when a pool is first created, before any package settings are known: at most 10
        // idle, 10 active, and a 10*1000 = 10000 ms wait. createRequestorPool overwrites these
        // once the package page is found.
        this(MAX_IDLE,MAX_ACTIVE,MAX_WAIT);
    }

    ServiceRequestorPool(int aMaxIdle, int aMaxActive, long aMaxWait)
    {
        // A negative active limit means no limit, so it maps to Integer.MAX_VALUE. For example, -1
        // gives an effectively unbounded pool.
        if ( aMaxActive < 0 )
        {
            aMaxActive = java.lang.Integer.MAX_VALUE;
        }
        // The pool holds requestor ID strings, not requestors. An entry is either MAKE_NEW, a live
        // requestor's ID, or "" after keepRequestor. testOnBorrow must stay true: validateObject
        // is what turns "" and dead IDs into discarded entries, so the pool makes a fresh MAKE_NEW
        // in their place. With blocking on exhaustion, a borrow waits up to aMaxWait ms and then
        // throws.
        mPool = new GenericObjectPool(new RequestorFactory(), 
                                        aMaxActive,
                                        GenericObjectPool.WHEN_EXHAUSTED_BLOCK,
                                        aMaxWait,
                                        aMaxIdle,
                                        true,   // testOnBorrow
                                        false); // testOnReturn
    }
    
    /**
     * Gets a clone of the package data for the requestor pool.
     *
     * @return a ServicePackage object, or null if none is available.
     */
    public ServicePackage getPackageData()
    {
        // The copy keeps callers from changing the pool's own package settings.
        if ( mPackageData != null )
        {
            return mPackageData.copy();
        }
        return null;
    }
    
    /**
     * Gets the last time the requestor pool was accessed.
     *
     * @return an unparsed timestamp string.
     */
    public String getLastAccess()
    {
        return mLastAccess;
    }
    
    /**
     * Gets the current number of idle objects in the requestor pool.
     *
     * @return a count.
     */
    public int getIdleCount()
    {
        // return value of getNumIdle is not guaranteed to be accurate (!?!?)
        return mPool.getNumIdle();
    }
    
    /**
     * Gets the current number of active objects in the requestor pool.
     *
     * @return a count.
     */
    public int getActiveCount()
    {
        // return value of getNumActive is not guaranteed to be accurate (!?!?)
        return mPool.getNumActive();
    }
    
    /**
     * Gets the current value of the <b>Most Idle</b> parameter for the pool.
     *
     * @return a count.
     */
    public int getMostIdle()
    {
        return mMostIdle;
    }
    
    /**
     * Gets the current value of the <b>Most Active</b> parameter for the pool.
     *
     * @return a count.
     */
    public int getMostActive()
    {
        return mMostActive;
    }
    
    /**
     * Gets the current value of the <b>Max Idle</b> parameter for the pool.
     *
     * @return a count.
     */
    public int getMaxIdle()
    {
        return mPool.getMaxIdle();
    }
    
    /**
     * Gets the current value of the <b>Max Active</b> parameter for the pool.
     *
     * @return a count.
     */
    public int getMaxActive()
    {
        return mPool.getMaxActive();
    }
    
    /**
     * Gets the current value of the <b>Max Wait</b> parameter for the pool.
     *
     * @return a duration in milliseconds.
     */
    public long getMaxWait()
    {
        return mPool.getMaxWait();
    }
    
    /**
     * Gets the longest time taken to get a requestor from the pool, in msec.
     *
     * @return a duration in milliseconds.
     */
    public long getLongestWait()
    {
        return mLongestWait;
    }
    
    /**
     * Gets the current value of the <b>Timeouts</b> count for the pool.
     * Note that a timeout will be considered to have occurred if 
     * getMaxActive() requestors have been checked out of the pool and a
     * call attempting to take another one is made when the attempt fails
     * due to the already expended MaxWait time.
     *
     * @return a count.
     */
    public long getTimeouts()
    {
        return mTimeouts;
    }
    
    /**
     * Checks out a requestor from the pool. The checked out requestor is
     * locked and ready for use; it must be returned to the pool when not
     * in use.
     *
     * @return A service requestor instance.
     */
    public PRRequestorImpl borrowRequestor() throws PRException
    {
        String tRequestorID = null;
        boolean tLocked = false;
        
        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Borrowing pooled service requestor");
        // Lock the requestor pool to avoid collision when extracting requestors
        // and updating the pool statistics.
        synchronized(mPool)
        {
            // Statistics are read and updated only under the mPool monitor, so concurrent
            // borrowers cannot lose an update to mMostIdle, mMostActive, mLongestWait or
            // mTimeouts.
            mLastAccess = oDateTimeUtils.getCurrentTimeStamp();
            
            // The idle count is sampled before the borrow and the active count after it, so each
            // peak is caught at its highest point.
            int idleCount = mPool.getNumIdle();
            if ( idleCount > mMostIdle )
            {
                mMostIdle = idleCount;
            }

            // Remember how long it takes to get a pooled resource
            long startTime = System.currentTimeMillis();
            try
            {
                // When this returns MAKE_NEW, the factory has just made a placeholder, and it is
                // replaced by a real requestor below.
                tRequestorID = (String)mPool.borrowObject();
            }
            catch (Exception e)
            {
                // Assume we've timed out on pool access, and remember it so it is available
                // in the requestor pool status.
                mTimeouts++;

                // Every borrow failure is counted as a timeout, whatever its cause.
                String msg = "Timed out borrowing service requestor from requestor pool";
                oLog.error(msg);
                throw new PRException(msg,e);
            }

            // Stats on how long it took us to get the pooled resource
            long elapsedTime = System.currentTimeMillis() - startTime;
            if ( elapsedTime > mLongestWait )
            {
                mLongestWait = elapsedTime;
            }

            int activeCount = mPool.getNumActive();
            if ( activeCount > mMostActive )
            {
                mMostActive = activeCount;
            }
        }
        
        PRRequestorImpl tRequestor = null;
        
        boolean tBorrowed = false;
        try
        {
        // MAKE NEW is used when populating the pool with requestors.
        if ( tRequestorID.equals(MAKE_NEW) )
        {
            // Create a new requestor and assign it a session
            tRequestor = (PRRequestorImpl)PREnvironment.borrowRequestor("APP");
            // Apply the service package settings to the new requestor.
            initializeRequestor(tRequestor);
            // We'll create the single thread always associated with all pooled
            // requestors.
            PRThread tThread = tRequestor.getThread("STANDARD");
            // Every pooled requestor works through its single STANDARD thread. returnRequestor
            // removes all the others.
            tRequestor.setProcessingThread(tThread);
            
            // Grab the ID to mark as pooled
            tRequestorID = tRequestor.getId();
        }
        else // Otherwise, retrieve the requestor
        {
            // Don't create a new requestor; only retrieve an existing one.
            tRequestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(tRequestorID, false);
            
            if ( tRequestor == null )
            {
                throw new PRException("Could not acquire valid requestor from requestor pool");
            }
        }
        
        // Lock the requestor in preparation of returning it
        // with the PRRequestor.lockAcquire() method.
        try
        {
            // The caller receives the requestor already locked. Returning it releases every lock
            // through lockReleaseAll.
            tRequestor.lockAcquire();
        } 
        catch (InterruptedException e)
        {
            String msg = "Couldn't acquire lock for pooled requestor: " +tRequestorID+ " while borrowing it";
            oLog.error(msg);
            throw new PRException(msg,e);
        }
        
        // Check our requestor is good before resuming
        if ( tRequestor.isDestroyed() )
        {
            String msg = "Detected destroyed pooled requestor: " +tRequestorID+ " while borrowing it";
            oLog.error(msg);
            if ( tLocked )
            {
                tRequestor.lockRelease();
            }
            
            throw new PRException(msg);
        }
        
        // Capture the borrow time
        tRequestor.updateLastAccess();
        
        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Now using pooled requestor: " +tRequestorID);
        
        tBorrowed = true;
        return tRequestor;
        }
        finally
        {
            // An entry that is not handed out is dropped, so the pool can make a fresh one.
            if ( !tBorrowed )
                invalidateEntry(tRequestor != null ? tRequestor.getId() : tRequestorID);
        }
    }
    
    /**
     * Returns a checked out requestor to the pool. Do not continue to use
     * the instance after it has been returned to the pool.
     *
     * @param aRequestor A service requestor instance.
     */
    public void returnRequestor(PRRequestorImpl aRequestor) throws PRException
    {
        // Cleanup runs in this order: extra threads, deferred database ops, pages, database locks,
        // requestor locks, declarative and change-list state. After that, only the ID goes back,
        // so the next borrower gets a requestor with no leftover state.
        String tRequestorID = aRequestor.getId();

        // Clear the requestor's stateful data before it goes back to the pool.
        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Clearing all stateful data from requestor: " +tRequestorID);
        
        // Remove all of the threads except the normal one
        Iterator tIter = aRequestor.getThreadNames().iterator();
        while ( tIter.hasNext() )
        {
            String tThreadName = (String)tIter.next();
            if ( !"STANDARD".equals(tThreadName) )
            {
                aRequestor.destroyThread(tThreadName);
            }
        }
    
        // After the loop, STANDARD is the only thread left. All remaining cleanup targets it.
        PRThread tThread = aRequestor.getThread("STANDARD");

        // Cancel any pending deferred database operations.
        ((DatabaseImpl)tThread.getDatabase()).cancelDeferredOps();

        // Clear all the pages in the thread
        tThread.removeAllPages(null);
        
        // Release any locks for the thread
        try
        {
            // A failure to free database locks is only logged. The requestor still goes back to
            // the pool.
            tThread.getDatabase().getLockManager().unlockForRequestor();
        }
        catch (DatabaseException dbe)
        {
            oLog.warn("Ignoring exception on freeing locks for requestor.", dbe);
        }
        aRequestor.lockReleaseAll();
                
        ((PRThreadImpl)tThread).getDeclarativeContext().clear();
        
        ((PRThreadImpl)tThread).getChangeLists().clear();
        
        // Return the requestor to the pool
        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Returning service requestor to pool: " +tRequestorID);

        try
        {
            // The ID is returned rather than the requestor object. The next borrow looks the
            // requestor up again by this ID.
            mPool.returnObject(tRequestorID);
        }
        catch (Exception e)
        {
            String msg = "Caught exception returning requestor to pool";
            oLog.error(msg);
            throw new PRException(msg,e);
        }
    }
    
    /**
     * When something bad happens during a request, use this method to indicate
     * that the borrowed requestor shouldn't be returned to the pool because
     * its existence is in question.  This returns a blank ID to the pool
     * in place of the corrupted requestor.
     */
    public void keepRequestor() throws PRException
    {
        // Return a blank ID to the pool
        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Returning blank requestor ID to pool");
        try
        {
            // An empty ID takes the place of the requestor kept by the caller. It fails
            // validateObject on a later borrow, so the pool discards it and creates a fresh
            // requestor, while the active count stays balanced.
            mPool.returnObject("");
        }
        catch (Exception e)
        {
            String msg = "Caught exception returning requestor to pool";
            oLog.error(msg);
            throw new PRException(msg,e);
        }
    }
    
    /**
     * Clears all items from the idle pool 
     */
    public void clearRequestorPool() throws PRException
    {
        try
        {
            mPool.clear();
        }
        catch (Exception e)
        {
            String msg = "Caught exception clearing requestor pool: " +e;
            oLog.error(msg);
            throw new PRException(msg,e);
        }
    }
    
    /**
     * Takes the property pages of a Data-Admin-ServicePackage and uses them
     * to configure the requestor pool.
     *
     * @param aPackagePage The 'Data-Admin-ServicePackage' instance this
     *                      pool represents.
     */
    private void setPackageProperties(ClipboardPage aPackagePage)
    {
        // The page's settings replace the constructor defaults for this pool.
        mPackageData = new ServicePackage(aPackagePage);

        // Read in the pooling parameters from data admin service package.
        mPool.setMaxIdle(aPackagePage.getInteger("pyPoolMaxIdle"));

        // Negative again means unlimited, as in the constructor.
        int tTemp = aPackagePage.getProperty("pyPoolMaxActive").toInteger();
        if ( tTemp < 0 )
        {
            tTemp = java.lang.Integer.MAX_VALUE;
        }
        mPool.setMaxActive(tTemp);

        // The package stores the wait in seconds and the pool uses milliseconds. For example, 5
        // becomes 5000 ms.
        mPool.setMaxWait(aPackagePage.getInteger("pyPoolMaxWait")*1000);
    }
    
    /**
     * Applies default service package values to a service requestor pool, 
     * to be used when no ServicePackage definition exists.
     */
    private void setPackageDefaults(String aPackageName)
    {
        // Only the package name is known here, so no pool limits change and the constructor
        // defaults stay in effect.
        mPackageData = new ServicePackage(aPackageName);
    }
    
    private void invalidateEntry(String aRequestorID)
    {
        try
        {
            mPool.invalidateObject(aRequestorID);
        }
        catch (Exception e)
        {
            oLog.warn("Ignoring exception on invalidating requestor pool entry.", e);
        }
    }
    
    protected void initializeRequestor(PRRequestorImpl aRequestor) throws PRException
    {
        if ( mPackageData != null )
        {
            // See if we're supposed to suppress show streams
        	aRequestor.setSuppressShowMethod(mPackageData.suppressStreams());
            // See if we have a default access package name to apply
            String tAccessGroup = mPackageData.getDefaultAccessGroup();
            // Access groups are applied only when the package names a default group. With an empty
            // name, the requestor keeps whatever authorization it was given at creation.
            if ( tAccessGroup.length() > 0 )
            {
                if ( oLog.isDebugEnabled() ) 
                    oLog.debug("Applying access group: " +tAccessGroup);
                try {
                    aRequestor.getAuthorization().setAvailableAccessGroups(aRequestor.getOrCreateThread("STANDARD"),
                        mPackageData.getAccessGroups(),mPackageData.getDefaultAccessGroup());
                } catch (LegacyConfigurationException lcEx) {
                    // This is the fallback when the access groups cannot be applied directly. The
                    // session is switched to legacy mode and the default group is applied the
                    // legacy way.
                    Authorization auth = aRequestor.getAuthorization();
                    if(!auth.isLegacySession()) {
                        // Hold all of the roles and rulesets that should have priority at this moment.
                        RulesetList rslCopy = auth.getRuleSets();
                        List lstRoles = auth.getRoles();
                        try {
                            // Re-apply the held rulesets and roles once the session is converted to legacy mode.
                            auth.convertToLegacy();
                            List lstRuleSets = new ArrayList();
                            // The index advances inside getUnlocalized, so each unlocalized
                            // ruleset is added once, in order, as a string.
                            for(int i = 0; i < rslCopy.sizeUnlocalized(); lstRuleSets.add(rslCopy.getUnlocalized(i++).toString()));
                            auth.alterRuleSetList(4, lstRuleSets);
                            auth.alterRoleList(4, lstRoles);
                        } catch (InvalidLocaleException ilEx) {
                            throw new PRSecurityException("Invalid locale encountered while applying legacy ServicePackage definition");
                        }
                    }
                    // This step runs whether or not the session was already legacy.
                    AuthorizationUtils.applyLegacyAccessGroup(aRequestor.getThread("STANDARD"),
                            auth, mPackageData.getDefaultAccessGroup(), true);                                            
                }
            }
        }
    }
    
    /**
     * Checks out a requestor from the service package, creating the pool if one
     * is not already available for the package name. The checked out requestor
     * is locked and ready for use; it must be returned to the pool when not
     * in use.
     *
     * @param aPackageName The name of the Data-Admin-ServicePackage instance
     *                      the requestor will support.
     * @return A service requestor instance.
     */
    public static PRRequestorImpl borrowRequestor(String aPackageName) throws PRException
    {
        // Pools are keyed by the upper-cased name, so "Pkg" and "PKG" share one pool. The original
        // name is still used for lookups and messages.
        String tPackageName = aPackageName.toUpperCase();
        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Getting pooled requestor for service package " +aPackageName);
        
        // This unsynchronized read is the fast path. On a miss, createRequestorPool checks again
        // under its own lock, so two racing callers still get one pool.
        ServiceRequestorPool tPool = (ServiceRequestorPool)oPoolTable.get(tPackageName);
        if ( tPool == null )
        {
            // The pool doesn't exist, so create it.
            tPool = createRequestorPool(aPackageName);
        }        
        return tPool.borrowRequestor();
    }
    
    /**
     * Returns a checked out requestor to the pool. Do not continue to use
     * the instance after it has been returned to the pool.
     *
     * @param aPackageName The name of the Data-Admin-ServicePackage instance
     *                      the requestor will support.
     * @param aRequestor A service requestor instance.
     */
    public static void returnRequestor(String aPackageName, PRRequestorImpl aRequestor) throws PRException
    {
        String tPackageName = aPackageName.toUpperCase();
        
        // Determine whether or not the pool exists - we may in fact be invalidating
        // a pool when this was run, and so all requestors from the pool should be
        // destroyed instead of returned.
        ServiceRequestorPool tPool = (ServiceRequestorPool)oPoolTable.get(tPackageName);
        if ( tPool == null )
        {
            // Pool is gone, so destroy the requestor
            destroyRequestor(aRequestor.getId());
        }
        else // go ahead and return the requestor to the pool
        {
            if ( oLog.isDebugEnabled() ) 
                oLog.debug("Returning pooled requestor for service package " +aPackageName);
            
            tPool.returnRequestor(aRequestor);
        }
    }
    
    /**
     * Tells the requestor pool for a package to hold a given requestor
     * open, which looks exactly like returning a requestor from borrowed
     * status and borrowing it again.  This keeps the underlying instance
     * connected to the service client indefinitely.
     *
     * @param aPackageName The name of the Data-Admin-ServicePackage instance
     *                      the requestor will support.
     */
    public static void keepRequestor(String aPackageName) throws PRException
    {
        String tPackageName = aPackageName.toUpperCase();
        
        // Determine whether or not the pool exists
        ServiceRequestorPool tPool = (ServiceRequestorPool)oPoolTable.get(tPackageName);
        // With no pool registered there is nothing to balance, so the call does nothing.
        if ( tPool != null )
        {
            tPool.keepRequestor();
        }
    }
    
    /**
     * Gets the package data record associated with the requestor pool for
     * a service package.
     * <br/><br/>
     * <b>NOTE:</b> This method will actually go and create the requestor
     * pool if one does not exist for the package.
     *
     * @param aPackageName The name of the Data-Admin-ServicePackage instance
     *                      the pool will support.
     * @return a ServicePackage instance, or null if the pool has no
     *          package data.
     */
    public static ServicePackage getPackageData(String aPackageName) throws PRException
    {
        String tPackageName = aPackageName.toUpperCase();

        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Getting cached data for service package " +aPackageName);

        ServiceRequestorPool tPool = (ServiceRequestorPool)oPoolTable.get(tPackageName);
        if ( tPool == null )
        {
            // The pool doesn't exist, so create it, the same as for a borrow.
            tPool = createRequestorPool(aPackageName);
        }
        
        // This returns a copy, or null if the pool has no package data.
        return tPool.getPackageData();
    }
    
    /**
     * Resets a requestor pool for a given package by destroying all 
     * pooled requestors and freeing up any pooling resources used.
     *
     * @param aPackageName The name of the Data-Admin-ServicePackage instance
     *                      the requestor will support.
     */
    public static void clearRequestorPool(String aPackageName) throws PRException
    {
        String tPackageName = aPackageName.toUpperCase();
        
        if ( oLog.isDebugEnabled() ) 
            oLog.debug("Clearing requestor pool for service package " +aPackageName);
        
        // The pool is removed from the table before it is cleared. Requestors still checked out
        // are then destroyed on return by the static returnRequestor instead of going back to this
        // pool. clear only affects idle entries.
        ServiceRequestorPool tPool = (ServiceRequestorPool)oPoolTable.remove(tPackageName);
        if ( tPool != null )
        {
            tPool.clearRequestorPool();
        }
    }
    
    /**
     * Gets the current state information for all active requestor pools.
     *
     * @return A list of maps containing information key-value pairs, keyed
     *          by the constants defined above. Note that this information
     *          is not kept up to date dynamically - if you need real-time
     *          access to requestor pool data, you must invoke this method
     *          again for a more current rendering of pool status.
     */
    public static List getCurrentState()
    {
        List stateData = new ArrayList();
        
        // Firstly, clone the pool table so we're not refreshing upon 
        // new entries or getting ConcurrentModificationExceptions
        // because of changes in the total set of package entries.
        Map tTempPoolTable = (Map)oPoolTable.clone();
        
        // Now we go through each keyed pool and pluck the statistics
        // from them.
        Iterator tIter = tTempPoolTable.keySet().iterator();
        while ( tIter.hasNext() )
        {
            Map poolData = new HashMap();
            stateData.add(poolData);
        
            String tPackageName = (String)tIter.next();
            ServiceRequestorPool tPool = (ServiceRequestorPool)tTempPoolTable.get(tPackageName);
            
            String tAccessGroup = "";
            List lstAccessGroupList = null;
            
            // Grab the access group information. If the package data is
            // unavailable, defaults are provided instead.
            ServicePackage tPackageData = tPool.getPackageData();
            // A pool always has package data once it is registered, either from the page or from
            // defaults. The null check keeps the "" and null defaults for any other case.
            if ( tPackageData != null )
            {
                tAccessGroup = tPackageData.getDefaultAccessGroup();
                lstAccessGroupList = tPackageData.getAccessGroups();
            }
            
            poolData.put(INFO_SERVICE_PACKAGE,tPackageName);
            poolData.put(INFO_DEFAULT_ACCESS_GROUP,tAccessGroup);
            poolData.put(INFO_ACCESS_GROUP_LIST,lstAccessGroupList);
            poolData.put(INFO_LAST_ACCESS,tPool.getLastAccess());
            poolData.put(INFO_IDLE_COUNT,String.valueOf(tPool.getIdleCount()));
            poolData.put(INFO_ACTIVE_COUNT,String.valueOf(tPool.getActiveCount()));
            poolData.put(INFO_MOST_IDLE,String.valueOf(tPool.getMostIdle()));
            poolData.put(INFO_MOST_ACTIVE,String.valueOf(tPool.getMostActive()));
            poolData.put(INFO_MAX_IDLE,String.valueOf(tPool.getMaxIdle()));
            poolData.put(INFO_MAX_ACTIVE,String.valueOf(tPool.getMaxActive()));
            // Maintained internally in msec, but converted to secs to show
            // as consistent as possible with the parameters settable within
            // a Data-Admin-ServicePackage definition.
            poolData.put(INFO_MAX_WAIT,String.valueOf((tPool.getMaxWait()/1000)));
            poolData.put(INFO_LONGEST_WAIT,String.valueOf((tPool.getLongestWait()/1000)));
            poolData.put(INFO_TIMEOUTS,String.valueOf(tPool.getTimeouts()));
        }
        
        return stateData;
    }
    
    /**
     * Creates a new requestor pool for a service package.  The first 
     * requestor instance is automatically activated and returned to 
     * the pool, pre-populating it.
     *
     * @param aPackageName The name of the Data-Admin-ServicePackage instance
     *                      the requestor will support.
     * @return a ServiceRequestorPool instance, ready for immediate use.
     */
    private static synchronized ServiceRequestorPool createRequestorPool(String aPackageName) throws PRException
    {
        String tPackageName = aPackageName.toUpperCase();
        
        // Get a pool if one exists
        ServiceRequestorPool tPool = (ServiceRequestorPool)oPoolTable.get(tPackageName);
        // This is the second check, done under the class lock. Another caller may have created the
        // pool after the unsynchronized lookup missed.
        if ( tPool != null )
        {
            // Pool is already available, so use it
            return tPool;
        }
        
        // We don't have a pool, so create one.
        // Stash away the current thread so borrowing a requestor doesn't
        // interfere with it.
        PRThread currThread = ThreadContainer.get();
        PRRequestorImpl tRequestor = null;
        try
        {
            tPool = new ServiceRequestorPool();
            // Acquire a requestor to get a PRThread
            tRequestor = tPool.borrowRequestor();
            PRThread tThread = tRequestor.getThread("STANDARD");
            
            // Find the package data instance we need
            ClipboardPage tPackagePage = ServiceHelper.getServicePackage(tThread,aPackageName);
            if ( tPackagePage != null )
            {
                // It does exist, so apply its values to the pool
                tPool.setPackageProperties(tPackagePage);
                // The first requestor was initialized before any package data existed, so it is
                // initialized again now that the settings are loaded.
                tPool.initializeRequestor(tRequestor);
            }
            else
            {
                // Create a stub set of package data with just defaults
                oLog.warn("Could not find Data-Admin-ServicePackage instance: " +aPackageName);
                tPool.setPackageDefaults(aPackageName);
            }
            
            // The pool must be registered before the finally block runs. Otherwise the static
            // returnRequestor would find no pool and destroy the new requestor instead of
            // returning it.
            oPoolTable.put(tPackageName,tPool);
            
            // Return the pool with the pre-populated requestor
            return tPool;
        }
        finally
        {
            // Clean up our requestor even if it was thrown at us.
            if ( tRequestor != null )
                returnRequestor(aPackageName,tRequestor);
            
            // A null saved thread means the caller had none, so the container is cleared rather
            // than left holding a pooled requestor's thread.
            if ( currThread != null )
                ThreadContainer.put( currThread );
            else
                ThreadContainer.clear();
        }
    }
    
    /**
     * Destroys a requestor object.
     *
     * @param aRequestorID The ID of the requestor object to remove.
     */
    protected static void destroyRequestor(String aRequestorID)
    {
        // The ID may be "" or MAKE_NEW when the pool discards such an entry. In that case nothing
        // is destroyed unless the lookup returns a requestor.
        PRRequestor tRequestor = PRNodeImpl.retrieveRequestor(aRequestorID, true);
        
        if ( tRequestor != null )
        {
            // Swap in the requestor's standard thread while it is destroyed;
            // the current thread is restored afterwards.
            PRThread currThread = ThreadContainer.get();
            ((PRRequestorImpl)tRequestor).setProcessingThread(tRequestor.getThread("STANDARD"));
    
                if ( oLog.isDebugEnabled() ) 
                    oLog.debug("Destroying pooled requestor: " +aRequestorID);
                
                PREnvironment.returnRequestor(tRequestor);
            
            // now re-set thread, if we stole it.
            if ( currThread != null )
                ThreadContainer.put( currThread );
            else
                ThreadContainer.clear();
        }
    }
    
    // Factory class for pooling requestors.
    private class RequestorFactory implements PoolableObjectFactory 
    {
        public RequestorFactory()
        {
        }
    
        public Object makeObject() throws PRException 
        {
            if ( oLog.isDebugEnabled() ) 
                oLog.debug("Creating new pooled requestor");
            // The factory never builds requestors itself. The placeholder makes borrowRequestor
            // create one outside the pool's own calls.
            return MAKE_NEW;
        }

        public void destroyObject(Object aObj) throws PRException 
        {
            // The pool calls this when it drops an entry, such as a failed validation, an idle
            // overflow or a clear. The entry's requestor is destroyed with it.
            destroyRequestor((String)aObj);
        }
        
        // No activation or passivation is needed by the service pool factory.
        public void activateObject(Object aObj) throws Exception 
        {
        }
    
        public void passivateObject(Object aObj) throws Exception 
        {
        }
        
        public boolean validateObject(Object aObj)
        {
            String tRequestorID = (String)aObj;
            
            // If we are intializing the pool, the return value is going to be invalid
            // but we want 'borrowRequestor' to make a new one and not die.  This indicates
            // that a pool is in "boot" mode.
            if ( MAKE_NEW.equals(tRequestorID) )
                return true;
                
            // An empty requestor ID indicates that the requestor was
            // corrupted "in the wild", so it should die.
            if ( tRequestorID.length() == 0 )
                return false;
                                
            // If we return a non-null, non-empty requestor ID, then it's
            // just a matter of knowing if the requestor is still alive.
            PRRequestorImpl tRequestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(tRequestorID, false);

            PRThread currThread = null;
            boolean threadChange = false;
            
            if ( tRequestor != null )
            {
				try
				{
					// Validation takes the requestor lock itself. It is released before the ID is
					// handed to borrowRequestor, which locks again.
					tRequestor.lockAcquire();

	                //When getting pooled Requestors from the cache, we need to make sure their threads
	                //are loaded into the container so that they can hit the pattern cache.  
	                // Swap in our pooled requestor's thread while we're working with it.
	                // The container's thread is read before setProcessingThread, and that is the
	                // value restored in the finally block.
	                currThread = ThreadContainer.get();
	                threadChange = true;
	                tRequestor.setProcessingThread(tRequestor.getThread("STANDARD"));
                
                    if ( tRequestor.isDestroyed() )
	                {
                        String msg = "Detected destroyed pooled requestor: " +tRequestorID+ " while validating it";
	                    oLog.error(msg);
	                    return false;
	                }

	                // Note - we don't need to do this update if the requestor has
	                // just been created in response to the check at the very top
	                // of the method.
					tRequestor.updateLastAccess();

					tRequestor.lockRelease();
				}
				catch (Exception e)
				{
					String msg = "Couldn't acquire lock for pooled requestor: " +tRequestorID+ " while validating it";
					oLog.error(msg);
					// A lock or thread failure rejects the entry, so the pool discards it rather
					// than handing out a requestor in an unknown state.
					return false;
				}
				finally
				{
	                // Restore the container's thread to make sure that the units don't try to operate from the wrong context.
	                if ( threadChange )
	                {
	                    if ( currThread != null )
	                        ThreadContainer.put( currThread );
	                    else
	                        ThreadContainer.clear();
	                }
				}
            }
            // Otherwise the requestor is no longer available.
            else 
            {
                if ( tRequestor != null )
                    return true;

                if ( oLog.isDebugEnabled() ) 
                    oLog.debug("Pooled requestor has timed out: " +tRequestorID);
                // An ID that no longer resolves to a requestor is rejected. The pool then replaces
                // it with a fresh MAKE_NEW.
                return false;
            }
            
            return true;
        }
    }
}
