package com.lanritec.belvarex.session.internal.mgmt;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IRequestorPoolManager;
import com.lanritec.belvarex.session.external.mgmt.RequestorPoolDetailsDTO;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This manager manages pooled requestors, one pool per service package
 * and tenant. Only one instance of this manager exists; it is obtained
 * through {@link #getInstance()}.
 */
public class RequestorPoolManager
  implements IRequestorPoolManager
{
    private static final String
        VERSION = ModuleVersion.register("$Id: RequestorPoolManager.java 140997 2015-06-19 14:35:10Z jdoe $");

    // Key: <package name>:<tenant name>, both upper case
    // Value: RequestorPool
    private static final ConcurrentHashMap oPoolTable = new ConcurrentHashMap();

    /**
     * Looked up once by name at class load, so destroyRequestorInner must keep that exact name and
     * signature or destroyRequestor can no longer run.
     */
    private static final Method gDestroyRequestorInnerMethod = PREngineProvider.getSession().getRunnableMethod(RequestorPoolManager.class, "destroyRequestorInner");
    
    protected static final LogHelper oLog = new LogHelper(RequestorPoolManager.class);

    private static final IRequestorPoolManager gInstance = new RequestorPoolManager();

    public static final IRequestorPoolManager getInstance()
    {
        return gInstance;
    }
    
    /**
     * Returns a requestor from the pool. Limits on the pool size and
     * number of requestors borrowed will be handled by the pool itself.
     *
     * @param requestDesc: Describes the service package and tenant for which the
     * requestor is needed.
     */
    @Override
    public IPRRequestor borrowRequestor( RequestDescriptor requestDesc ) throws PRException
    {
    	String packageName = requestDesc.getPackageName();
    	// In a single-tenant system every pool is keyed under the default shared tenant, whatever
    	// tenant the request names.
    	String tenantName = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment() ? 
    			requestDesc.getTenantIdentifier().getTenantName() : TenantIdentifier.oDefaultShared.getTenantName();
    	// Both parts are upper-cased so that "Pkg:acme" and "PKG:ACME" share one pool. Every other
    	// key built in this class must follow the same rule.
    	String poolKey = packageName.toUpperCase() + ":" + tenantName.toUpperCase();
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Getting pooled requestor for service package " + packageName);
        }
        // This lookup is not locked, for speed. Two threads may both see null here, so
        // createRequestorPool checks the table again under its lock and only one pool per key is
        // built.
        RequestorPool pool = (RequestorPool)oPoolTable.get(poolKey);
        if (pool == null)
        {
            pool = createRequestorPool(packageName, tenantName);
        }
        IPRRequestor requestor = pool.borrowRequestor();
        // Tenant and package name are stamped on the requestor so that returnRequestor can rebuild
        // the same pool key. The package name also marks it as a pool requestor, which
        // destroyRequestorInner clears.
        requestor.setTenantName(tenantName);
        requestor.setServicePackagePoolName(packageName);
        return requestor;
    }

    /**
     * Returns a requestor to the pool so that it can be checked for timeout.
     * If no pool exists for the package, the requestor is destroyed.
     *
     * @parameter aPackageName: The service package name for the requestor
     * @requestor: The requestor
     */
    @Override
    public boolean returnRequestor(String aPackageName, IPRRequestor aRequestor) throws PRException
    {
        // before we return, always make sure that read only data pages caching is disabled
        if (aRequestor.isReadOnlyDataPagesCachingEnabled())
        {
            aRequestor.disableReadOnlyDataPagesCaching();
        }

        String poolKey = aPackageName.toUpperCase() + ":" + aRequestor.getTenantName().toUpperCase();
        RequestorPool pool = (RequestorPool)oPoolTable.get(poolKey);
        if (pool == null)
        {
            // If no pool exists for the requestor's own tenant, the shared pool for the package is
            // tried next. Requestors from a single-tenant system land there.
            poolKey = aPackageName.toUpperCase() + ":" + "shared".toUpperCase();
            pool = (RequestorPool)oPoolTable.get(poolKey);
        }
        if (pool == null)
        {
        	oLog.infoForced("Destroying requestor for service package pool" + poolKey);
            // The requestor is no longer valid
            // Just destroy it
            return destroyRequestor(aRequestor.getId(), aRequestor.getTenantIdentifier());
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Returning pooled requestor for service package " + aPackageName);
        }
        pool.returnRequestor(aRequestor);
        return true;
    }

    /**
     * Keep-alive for a pooled requestor
     * @param aPackageName service package name
     * @param aID of requestor
     * @param aTenantName tenant name
     */
    @Override
    public void keepRequestor(String aPackageName, String aID, String aTenantName) throws PRException
    {
        String poolKey = aPackageName.toUpperCase() + ":" + aTenantName.toUpperCase();
        RequestorPool pool = (RequestorPool)oPoolTable.get(poolKey);
        if (pool != null)
        {
            pool.keepRequestor(aID);
        }
    }
    
    @Override
    public IPRRequestor borrowRequestor( String packageName, String tenantName ) throws PRException
    {
    	// Unlike the RequestDescriptor overload, this one does not stamp the tenant or package
    	// name on the requestor.
    	RequestorPool pool = getPool(packageName,tenantName);
        IPRRequestor requestor = pool.borrowRequestor();
        return requestor;
    }

    private String getKey(String aPackageName, String aTenantName){
    	return aPackageName.toUpperCase() + ":" + aTenantName.toUpperCase();    	
    }
    
    private RequestorPool getPool(String aPackageName, String aTenantName) throws PRException{
    	String poolKey = getKey(aPackageName, aTenantName);
    	RequestorPool pool = (RequestorPool)oPoolTable.get(poolKey);
    	if (pool == null)
    		pool = createRequestorPool(aPackageName, aTenantName);
    	return pool;
    }
    
    /**
     * Returns service package data from a requestor in the pool.
     *
     * @parameter aPackageName: The service package for which the
     * data is needed.
     */
    @Override
    public ServicePackage getPackageData(String aPackageName, String aTenantName)
        throws PRException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Getting cached data for service package " + aPackageName);
        }
        RequestorPool pool = getPool(aPackageName, aTenantName);
        return pool.getPackageData();
    }

    /**
     * Clears entries from requestor pool
     *
     * @parameter aPackageName: The service package for which the
     * pool is to be cleared.
     */
    @Override
    public void clearRequestorPool(String aPackageName) throws PRException
    {
        // With no requestor on the current thread, the shared tenant's pool is cleared.
        String tenantName = "shared";
        IPRThread thread = (IPRThread)ThreadContainer.get();
        if (thread != null)
        	tenantName = thread.getRequestor().getTenantName();
        
        String poolKey = aPackageName.toUpperCase() + ":" + tenantName.toUpperCase();
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Clearing requestor pool for service package " + aPackageName);
        }
        // The pool is removed from the table before it is cleared, so a concurrent borrower builds
        // a fresh pool rather than using one being emptied.
        RequestorPool pool = (RequestorPool)oPoolTable.remove(poolKey);
        if (pool != null)
        {
            pool.clearRequestorPool();
        }
    }

    /**
     * Clears entries from requestor pool
     *
     * @param aRequestorPoolName: The requestor pool which is to be cleared.
     * @return true if a pool was found and cleared
     */
    @Override
    public boolean clear(String aRequestorPoolName) throws PRException
    {
        //do not modify method parameter. Create new variable to work with.
        String aRequestorPoolKey = aRequestorPoolName;

        //adjust aRequestorPoolName with DefaultTenant (unless it is MT install) if it is not in format
        //that assumes tenant presence in name (aRequestorPoolName (asset pkg name) does not contain ":", tenantname
        if (!isMT() && !aRequestorPoolKey.contains(":"))
                aRequestorPoolKey = aRequestorPoolName.toUpperCase() + ":" + "shared".toUpperCase();

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Clearing requestor pool for service package with key [%s] ", aRequestorPoolKey);
        }

        // In a multi-tenant system a name without ":" is used unchanged as the key, so it only
        // matches if it already holds the full key.
        RequestorPool pool = (RequestorPool)oPoolTable.remove(aRequestorPoolKey);
        if (pool != null)
        {
            pool.clearRequestorPool();
            return true;
        }

        return false;
    }

    /**
     * @parameter aPackageName: The service package for which the
     * pool is to be cleared.
     */
    @Override
    public void clearAllRequestorPools(String aPackageName)
        throws PRException
    {
        Iterator tenantQualifiedPkgs;
        String poolKey;
        RequestorPool pool;
        tenantQualifiedPkgs = oPoolTable.keySet().iterator();

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Clearing requestor pool(s) for service package " + aPackageName);
        }
        while (tenantQualifiedPkgs.hasNext())
        {
            poolKey = (String)tenantQualifiedPkgs.next();
            // The trailing ":" keeps package "ABC" from also clearing the pools of "ABCD".
            if (poolKey.startsWith(aPackageName.toUpperCase() + ":"))
            {
                // Removing while iterating is allowed on a ConcurrentHashMap. The remove may
                // return null if another thread took the pool first.
                pool = (RequestorPool)oPoolTable.remove(poolKey);
                if (pool != null)
                {
                    pool.clearRequestorPool();
                }
            }
        }
    }

    @Override
    public List getCurrentState()
    {
        List stateData = new ArrayList();
        List<RequestorPoolDetailsDTO> poolDataList = getRequestorPoolDetails();

        for(RequestorPoolDetailsDTO dataDTO: poolDataList)
        {
            Map poolData = new HashMap();
            poolData.put("INFO_PACKAGE_KEY", dataDTO.getServicePackageName());
            poolData.put("INFO_ACCESS_GROUP", dataDTO.getAccessGroupName());
            poolData.put("INFO_ACCESS_GROUP_LIST", dataDTO.getAccessGroups());
            poolData.put("INFO_LAST_ACCESS", dataDTO.getLastAccessTime());
            poolData.put("INFO_IDLE_COUNT", String.valueOf(dataDTO.getIdleCount()));
            poolData.put("INFO_ACTIVE_COUNT", String.valueOf(dataDTO.getActiveCount()));
            poolData.put("INFO_MOST_IDLE", String.valueOf(dataDTO.getMostIdleCount()));
            poolData.put("INFO_MOST_ACTIVE", String.valueOf(dataDTO.getMostActiveCount()));
            poolData.put("INFO_MAX_IDLE", String.valueOf(dataDTO.getMaxIdleCount()));
            poolData.put("INFO_MAX_ACTIVE", String.valueOf(dataDTO.getMaxActiveCount()));
            poolData.put("INFO_MAX_WAIT", String.valueOf(dataDTO.getMaxWaitTime()));
            poolData.put("INFO_LONGEST_WAIT", String.valueOf(dataDTO.getLongestWaitTime()));
            poolData.put("INFO_TIMEOUTS", String.valueOf(dataDTO.getTimeoutCount()));
            poolData.put("INFO_APPLICATION", String.valueOf(dataDTO.getApplicationInfo()));
            stateData.add(poolData);
        }
        return stateData;
    }
    
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IRequestorPoolManager#getRequestorPoolDetails()
	 */
	@Override
	public List<RequestorPoolDetailsDTO> getRequestorPoolDetails() {
		List<RequestorPoolDetailsDTO> stateData = new ArrayList<RequestorPoolDetailsDTO>();
		String nodeId = PREngineProvider.getSession().getNodeContainer().getNodeUniqueID();
        // create a copy in order to avoid concurrent modification problems, without locking the entire table
        Map tempPoolTable = new HashMap(oPoolTable);

        Iterator tenantQualifiedPkgs = tempPoolTable.keySet().iterator();
        
		while (tenantQualifiedPkgs.hasNext()) {
			RequestorPoolDetailsDTO poolData = new RequestorPoolDetailsDTO();
			String packageName = (String) tenantQualifiedPkgs.next();
			RequestorPool pool = (RequestorPool) tempPoolTable
					.get(packageName);

			String accessGroup = "";
			List lstAccessGroupList = null;
			// packageData may be null, and then the access group is reported as "" and the list as
			// null.
			ServicePackageImpl packageData = (ServicePackageImpl) pool
					.getPackageData();
			if (packageData != null) {
				accessGroup = packageData.getDefaultAccessGroup();
				lstAccessGroupList = packageData.getAccessGroups();
			}

			poolData.setServicePackageName(packageName);
			poolData.setAccessGroupName(accessGroup);
			poolData.setAccessGroups(lstAccessGroupList);

			poolData.setLastAccessTime(pool.getLastAccess());
			poolData.setIdleCount(pool.getIdleCount());
			poolData.setActiveCount(pool.getActiveCount());
			poolData.setMostIdleCount(pool.getMostIdle());
			poolData.setMostActiveCount(pool.getMostActive());
			poolData.setMaxIdleCount(pool.getMaxIdle());
			poolData.setMaxActiveCount(pool.getMaxActive());
			// Integer division by 1000 truncates, so a value of 2500 is reported as 2.
			poolData.setMaxWaitTime(pool.getMaxWait() / 1000);
			poolData.setLongestWaitTime(pool.getLongestWait() / 1000);
			poolData.setTimeoutCount(pool.getTimeouts());
			poolData.setApplicationInfo(pool.getApplication());
			poolData.setNodeId(nodeId);
			poolData.setTenantName(pool.getTenantName());

			// Keys look like "PKG:TENANT", so "BILLING:SHARED" yields "BILLING". A key without ":"
			// is kept whole.
			String packageInsName = (packageName.contains(":")) ? packageName
					.substring(0, packageName.indexOf(':')) : packageName;
			poolData.setServicePackageInsName(packageInsName);

			stateData.add(poolData);

		}

		return stateData;		
	}

	@Override
	public List<String> getAllServicePackages() {
		// The copy gives a snapshot of the keys, in upper case and tenant-qualified.
		Map tempPoolTable = new HashMap(oPoolTable);
		return new ArrayList<String>(tempPoolTable.keySet());
	}
    
    private boolean isMT(){
    	return ((IPRNode)PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment();
    }

    /**
     * Create a pool for this package. Requestor is used solely to read the
     * service package, then is put into the pool.
     */
    private synchronized RequestorPool createRequestorPool(String aPackageName, String aTenantName)
        throws PRException
    {
        // From here on, the upper-cased name is used both for the database lookup and for the key.
        aPackageName = aPackageName.toUpperCase();

        // does the pool exist?
        String poolKey = aPackageName + ":" + aTenantName.toUpperCase();
        // This is the second check, now under the lock. A pool made while this thread waited is
        // returned as is.
        RequestorPool pool = (RequestorPool)oPoolTable.get(poolKey);
        if (pool!=null) return pool;

        // Borrowing a requestor and getting its thread can change the current thread context. It
        // is saved here and restored in the finally block, or cleared if there was none.
        PRThread currentThread = ThreadContainer.get();

        // A requestor is borrowed to read in the service package values

        IPRRequestor requestor = null;
        try
        {
            // figure out the tenant id for the specified name
            ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(aTenantName);
            // An unknown tenant name falls back to the default shared tenant identifier, but the
            // key still uses the given name.
            TenantIdentifier tenantId = (tenantInfo != null) ? tenantInfo.getTenantIdentifier() : TenantIdentifier.oDefaultShared;

            // create the pool that is applicable to this service package
            pool = ! "2".equals(PREngineProvider.getExec().getSettings().getSetting("requestor/poolImpl", "2")) ?
                    (RequestorPool)new RequestorPoolCommonsV1( tenantId ) :
                    (RequestorPool)new RequestorPoolCommonsV2( tenantId ) ;

            // borrow a requestor for use in this method
            requestor = pool.borrowRequestor();
            requestor.setTenantName(aTenantName);
            // The borrowed requestor's "STANDARD" thread is used only to read the package record.
            PRThread thread = requestor.getThread("STANDARD");

            // Create the Data-Admin-ServicePackage page and read its contents.
            ClipboardPage packagePage = thread.createPage("Data-Admin-ServicePackage", null);
            packagePage.putString("pyServicePackage", aPackageName);
            packagePage = thread.getDatabase().open(packagePage, false);
            if (packagePage!=null)
            {
                pool.setPackageProperties(packagePage);
                // The requestor is only set up with package properties when the record was found.
                // Otherwise the pool runs on defaults for the package.
                pool.initializeRequestor(requestor);
            }
            else
            {
                oLog.warn("Could not find Data-Admin-ServicePackage instance: " + aPackageName);
                pool.setPackageDefaults(aPackageName);
            }
            // The pool is published only after it is fully set up. If anything above throws,
            // nothing is stored and the next borrow tries again.
            oPoolTable.put(poolKey, pool);
            return pool;
        }
        finally
        {
            if (requestor != null)
            {
                // On success the pool is already in the table, so the requestor goes back into it.
                // After a failure no such pool exists, so returnRequestor falls back to the shared
                // pool or destroys the requestor.
                returnRequestor(aPackageName, requestor);
            }
            if (currentThread != null)
            {
                ThreadContainer.put(currentThread);
            }
            else
            {
                ThreadContainer.clear();
            }
        }
    }

    /**
     * Destroy a requestor (cleanly if possible)
     *
     * @param aRequestorID The id of the requestor to destroy.
     * @param tenantID The tenant of the requestor.
     * @return false if the id is empty or the requestor could not be locked
     */
    @Override
    public boolean destroyRequestor( String aRequestorID, TenantIdentifier tenantID )
    {
    	// A null or empty id is rejected before any lock is tried.
    	if (aRequestorID == null || aRequestorID.length() == 0)
    		return false;
        try
        {
            // destroyRequestorInner runs only while the session holds this requestor's lock.
            PREngineProvider.getSession().doWithRequestorLocked(aRequestorID, 1, 0, this,
                null, null, null, gDestroyRequestorInnerMethod, tenantID);
        }
        catch (RequestorLockException e)
        {
            // The requestor could not be locked, so it was not destroyed.
            return false;
        }
        catch (StaleRequestorError e)
        {
            // The requestor is stale, so there is nothing left to destroy.
            return false;
        }
        return true;
    }

    /**
     * Inner method: called with the requestor locked, then destroys the requestor
     */
    @Override
    public void destroyRequestorInner(IPRRequestor aRequestor, Object aBase1, Object aBase2,
        Object[] aInputs, Map aInfo)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Destroying pooled requestor: " + aRequestor.getId());
        }
        // The pool name is cleared first so that the session's returnRequestor ends the requestor
        // instead of handing it back to a pool.
        aRequestor.setServicePackagePoolName(null); // not a package pool requestor anymore, so skip "return to pool"
        PREngineProvider.getSession().returnRequestor(aRequestor);
    }
}
