package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * TenantInformationCacheImpl contains a cache with the mapping of tenant names
 * to information regarding that tenant
 */
public class TenantInformationCacheImpl implements ITenantInformationCache
{
	private static final String	VERSION	= ModuleVersion.register("$Id: TenantInformationCacheImpl.java 183783 2016-03-25 16:46:19Z DeveloperOne $");
	// Default log object.
	private static final LogHelper oLog = new LogHelper(TenantInformationCacheImpl.class);
	
	// Singleton instance
	private static final TenantInformationCacheImpl gInstance = new TenantInformationCacheImpl();
	/**
	 * The shared tenant is answered before any lock or lookup, so it never enters either map.
	 */
	private static final TenantInformationImpl gSharedResult = TenantInformationImpl.getShared();
	
	// Map of tenant name to tenant information 
	private final Map<String, ITenantInformation> oNameToInfo = new HashMap<String,ITenantInformation>();
	/**
	 * Keyed by the upper-cased tenant hash; entries are always added and removed in step with
	 * oNameToInfo so both maps hold the same objects.
	 */
	private final Map<String, ITenantInformation> oHashToInfo = new HashMap<String,ITenantInformation>();
	/**
	 * True only after getAllTenantsInfo has filled both maps from a full query; a miss then means
	 * the tenant does not exist, with no database call. noteChange resets it.
	 */
	private boolean allTenantsLoaded = false;
	private ReentrantReadWriteLock lock;
	
	// Hidden constructor
	private TenantInformationCacheImpl() 
	{
		this.lock = new ReentrantReadWriteLock();
	}
	
	/**
	 * Access the singleton instance.
	 * 
	 * @return TenantInformationCacheImpl
	 */
	public static TenantInformationCacheImpl getInstance() 
	{
		return gInstance;
	}

	/**
	 * Return information regarding a tenant based on name. Note that names are
	 * considered case-insensitive.
	 * 
	 * @param aName
	 *            tenant name
	 * 
	 * @return <code>ITenantInformation</code> providing access to the
	 *         information regarding a tenant or return null
	 */
	@Override
	public ITenantInformation getInfoForName(final String aName) 
	{
		// Quick check for the common case, the shared tenant.
		if(aName.equalsIgnoreCase(gSharedResult.getTenantName()))
		{
			return gSharedResult;
		}
	
		ITenantInformation tenantInfo;
		// Both maps are keyed in upper case, so "acme" and "ACME" share one entry.
		String sNameUC = aName.toUpperCase();
		try
		{
			lock.readLock().lock();
			
			// Is the element already in the map? Return it if it is.
			ITenantInformation tiiRetVal = oNameToInfo.get(sNameUC);
			if (tiiRetVal != null) {
				return tiiRetVal;
			}
				
			// Once every tenant is loaded, a miss is final and no query is made.
			if (allTenantsLoaded)	// Have we loaded the map with all possible tenants? If so, then there is none here.
				return null;
			
		} finally 
		{
			// The read lock is released before the database call, so other readers and writers are
			// not held up by the query.
			lock.readLock().unlock();
		}

		// Couldn't find the element in the list so we'll add it.
		PRThread prtCurrent = ThreadContainer.get();
		ITenantInformation tiiRetVal;
		
		// Use different instance storage depending on whether we have access to a PRThread. If not, get our own PRThread 
		// and make sure no other threads use it.
		if(prtCurrent == null)
		{
			// With no PRThread on this thread, a BATCH requestor is locked for the duration of the
			// call and its STANDARD thread does the lookup.
			tiiRetVal = (TenantInformationImpl) (PREngineProvider.getSession().doWithRequestorLocked("BATCH", 0, -1L, null,
			    null, null, null, new EngineRunnable()
			    {
			    	@Override
			    	public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
					{	
						return createTenantInformationFromName(aRequestor.getThread("STANDARD"), aName);
					}
				}));
		}
		else
		{
			tiiRetVal = createTenantInformationFromName(prtCurrent, aName);
		}
		
		// Tenants not found are not cached, so every later lookup of a missing name queries again
		// unless all tenants are loaded.
		if(tiiRetVal == null)
		{
			return null;
		}
		
		// Put it in the cache for next time
		try
		{
			lock.writeLock().lock();
			// Another thread may have added the same tenant between releasing the read lock and
			// taking the write lock; its entry wins so callers share one object.
			tenantInfo = oNameToInfo.get(sNameUC);
			if (tenantInfo != null) {
				return tenantInfo;
			}
			// Keys come from the record rather than the argument, so both maps are filled from the
			// same object.
			oNameToInfo.put(tiiRetVal.getTenantName().toUpperCase(),tiiRetVal);
			oHashToInfo.put(tiiRetVal.getTenantHash().toUpperCase(),tiiRetVal);
		} finally 
		{
			lock.writeLock().unlock();
		}
		
		return tiiRetVal;
	}  

	/**
	 * Opens the Data-Admin-Tenant instance by its name key; returns null when no such record
	 * exists and wraps database failures in PRRuntimeException.
	 */
	protected static TenantInformationImpl createTenantInformationFromName(PRThread a_prt, String aName)
	{
		ClipboardPage cpResult = null;
		
		HashStringMap hsmKeys = new HashStringMap();
		hsmKeys.putString("pxObjClass", "Data-Admin-Tenant");	
		hsmKeys.putString(DictionaryName.PropertyName.sTenantName, aName);
		
		try
		{
			cpResult = a_prt.getDatabase().open(hsmKeys, false);
		}
		catch(DatabaseException dbEx)
		{
			throw new PRRuntimeException("Unable to resolve tenant information", dbEx);		
		}

		//If the tenant cannot be found at this point, then it is not persisted and we cannot support it.
		if(cpResult == null)
		{
			return null;		
		}
		
		TenantInformationImpl oResult = new TenantInformationImpl(cpResult);
		return oResult;
	}
	
	@Override
	public ITenantInformation getInfoFromHash(final String aHash)
	{
		// Quick check for the common case, the shared tenant.
		if(aHash.equals(gSharedResult.getTenantHash()))
		{
			return gSharedResult;
		}
		
		ITenantInformation tenantInfo;
		String sHashUC = aHash.toUpperCase();
		try
		{
			lock.readLock().lock();
			
			// Is the element already in the map? Return it if it is.
			ITenantInformation tiiRetVal = oHashToInfo.get(sHashUC);
			if (tiiRetVal != null) {
				return tiiRetVal;
			}
				
			if (allTenantsLoaded)	// Have we loaded the map with all possible tenants? If so, then there is none here.
				return null;
			
		} finally 
		{
			lock.readLock().unlock();
		}

		// Couldn't find the element in the list so we'll add it.
		IPRThread prtCurrent = (IPRThread) ThreadContainer.get();
		ITenantInformation tiiRetVal;
		
		// Use different instance storage depending on whether we have access to a PRThread. If not, get our own PRThread 
		// and make sure no other threads use it.
		if(prtCurrent == null)
		{
			// Same locked BATCH requestor fallback as the name lookup, with the work done by a
			// separate closure class.
			tiiRetVal = (TenantInformationImpl) (PREngineProvider.getSession().doWithRequestorLocked("BATCH", 0, -1L, null,
			    null, null, null, new TenantInformationCacheImplClosure2(this, aHash)));
		}
		else
		{
			tiiRetVal = createTenantInformationFromHash(prtCurrent, aHash);
		}
		
		if(tiiRetVal == null)
		{
			return null;
		}
		
		// Put it in the cache for next time
		try
		{
			lock.writeLock().lock();
			// Re-checked under the write lock so a concurrent insert by another thread is returned
			// instead of replaced.
			tenantInfo = oHashToInfo.get(sHashUC);
			if (tenantInfo != null) { 
				return tenantInfo;
			}
				oNameToInfo.put(tiiRetVal.getTenantName().toUpperCase(),tiiRetVal);
				oHashToInfo.put(tiiRetVal.getTenantHash().toUpperCase(),tiiRetVal);
			
		} finally 
		{
			lock.writeLock().unlock();
		}
		
		return tiiRetVal;
	}

	/**
	 * Lists Data-Admin-Tenant rows whose pxTenantId equals the hash; if several match, the last
	 * one read is used. Returns null when none match.
	 */
	protected static TenantInformationImpl createTenantInformationFromHash(PRThread a_prt, String aHash)
	{
		IPRThread prtCurrent = (IPRThread) a_prt;
		ClipboardPage cpResult = null;
				
		try
		{
			BasicListSpecification blsContents = PREngineProvider.getData().ctorBasicListSpecification(
					"Data-Admin-Tenant", null, false, false, prtCurrent.getDatabase());
			blsContents.addCondition("pxTenantId", ListCondition.Operator.EQUALS, aHash);
			blsContents.disableTenantQualifier();			//We handle our own tenant qualifier
			blsContents.fetchTenantId();	//Ensure that each result has a tenant ID that we can qualify against
			
			ResultIteratorResultPackager rirpMatchingRules = null;
			// The thread's current setting is saved so the finally block puts it back even if the
			// query throws.
			boolean bDisableAdvDictLookup = prtCurrent.getDisableConclusionCacheLookup();
			try
			{
				prtCurrent.setDisableConclusionCacheLookup(true);	
				
				//Execute the query
				rirpMatchingRules = blsContents.getResultIteratorPackager();
				((EngineDatabase)prtCurrent.getDatabase()).list(blsContents, rirpMatchingRules);  
				ResultPageIterator rpi = rirpMatchingRules.getResultIter();
				
				while(rpi.hasNext())
				{
					cpResult = (ClipboardPage) rpi.next();
				}
			}
			finally
			{
				//clean up
				if(rirpMatchingRules != null)
				{
					rirpMatchingRules.close();
				}
				
				prtCurrent.setDisableConclusionCacheLookup(bDisableAdvDictLookup);
			}
		}
		catch(DatabaseException dbEx)
		{
			throw new PRRuntimeException("Unable to resolve tenant information from hash", dbEx);		
		}
		
		if(cpResult == null)
		{
			return null; 
		}
		
		TenantInformationImpl  oResult =  new TenantInformationImpl(cpResult);
		return oResult;
	}
	
	/**
	 * The contents of this class assume that the invalidation key will be a string prefixed by the class. 
	 * <P> 
	 * DATA-ADMIN-TENANT followed by a tenant name
	 *
	 * @param aInsKey
	 */
	@Override
	public void noteChange(String aInsKey)
	{
		// The trailing space separates the class from the name, e.g. "DATA-ADMIN-TENANT ACME"
		// leaves "ACME".
		String sPrefix = "DATA-ADMIN-TENANT ";

		if(aInsKey.startsWith(sPrefix))
		{
			String sUCNamePart = aInsKey.substring(sPrefix.length());			
			try
			{
				lock.writeLock().lock();
				// The remainder is used as the map key as is, so it only matches when the key
				// already holds the name in upper case.
				ITenantInformation tiValue = oNameToInfo.remove(sUCNamePart);
				if(tiValue != null)
				{
					oHashToInfo.remove(tiValue.getTenantHash().toUpperCase());
				}
				// Any change clears the full-load flag, so the next getAllTenantsInfo reloads from
				// the database.
				allTenantsLoaded = false;	//Data has changed, so lets require a full reload
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	@Override
	public Collection<ITenantInformation> getAllTenantsInfo() {
		try {
			lock.readLock().lock();
			// A copy is returned so callers never iterate the live map while other threads change
			// it.
			Map<String, ITenantInformation> copyOfoNameToInfo = new HashMap<String, ITenantInformation>(oNameToInfo);
			
			if(allTenantsLoaded) // Have we loaded the map to contain all the tenants
				return copyOfoNameToInfo.values();
			
		} finally {
			lock.readLock().unlock();
		}
		
		try	{
			// Between the read unlock and this lock, another thread may already have reloaded; the
			// reload simply runs again.
			lock.writeLock().lock();
			
			oNameToInfo.clear();
			oHashToInfo.clear();
			// Runs while holding the write lock, so all cache readers wait for the query. If it
			// throws, the maps stay cleared and the flag stays false.
			List<ITenantInformation> tenantList = getAllTenantInformation();
			for (ITenantInformation tenantInfo : tenantList) {
				String tenantName = tenantInfo.getTenantName().toUpperCase();
				String tenantHash = tenantInfo.getTenantHash().toUpperCase();
				oNameToInfo.put(tenantName, tenantInfo);
				oHashToInfo.put(tenantHash, tenantInfo);
			}
			
			allTenantsLoaded = true;
			return tenantList;
		} finally {
			lock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Needs a PRThread on the current thread; unlike the single lookups there is no BATCH
	 * requestor fallback.
	 */
	private List<ITenantInformation> getAllTenantInformation () 
	{
		IPRThread prtCurrent = (IPRThread) ThreadContainer.get();
		
		if(prtCurrent == null) {
			throw new PRRuntimeException("Unable to fetch all tenant information without a PRThread context");
		}
		
		List<ITenantInformation> tenantList = new ArrayList<ITenantInformation>();
		
				
		try
		{
			BasicListSpecification blsContents = PREngineProvider.getData().ctorBasicListSpecification(
					"Data-Admin-Tenant", null, false, false, prtCurrent.getDatabase());
			blsContents.disableTenantQualifier();			//We handle our own tenant qualifier
			blsContents.fetchTenantId();	//Ensure that each result has a tenant ID that we can qualify against
			
			ResultIteratorResultPackager rirpMatchingRules = null;
			boolean bDisableAdvDictLookup = prtCurrent.getDisableConclusionCacheLookup();
			try
			{
				prtCurrent.setDisableConclusionCacheLookup(true);	
				
				//Execute the query
				rirpMatchingRules = blsContents.getResultIteratorPackager();
				((EngineDatabase)prtCurrent.getDatabase()).list(blsContents, rirpMatchingRules);  
				ResultPageIterator rpi = rirpMatchingRules.getResultIter();
				
				while(rpi.hasNext()) {
					tenantList.add(new TenantInformationImpl((ClipboardPage) rpi.next()));
				}
			}
			finally
			{
				//clean up
				if(rirpMatchingRules != null)
				{
					rirpMatchingRules.close();
				}
				
				prtCurrent.setDisableConclusionCacheLookup(bDisableAdvDictLookup);
			}
		} catch(DatabaseException dbEx) {
			throw new PRRuntimeException("Unable to resolve tenant information from hash", dbEx);		
		}
		
		return tenantList;
	}
}
