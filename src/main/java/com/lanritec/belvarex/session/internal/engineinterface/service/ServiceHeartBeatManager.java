/*
 * Tracks the async services each requestor has submitted in a ServiceCache keyed by requestor ID.
 * Each heartbeat refreshes an entry, so entries that stop sending heartbeats can expire once the
 * configured timeout passes. One shared instance is built lazily by getInstance, and its
 * constructor registers a HeartbeatListner to be told of evictions. Both registerHeartbeat
 * overloads validate their input, wrap it in a ServiceEntry and pass it to addOrUpdateService.
 * Lookup, removal and forced cleanup are delegated directly to the same cache.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.nonblockingui.service.IServiceHeartbeatManager;
import com.lanritec.belvarex.session.external.async.ServiceEntry;
import com.lanritec.belvarex.session.internal.engineinterface.service.cache.HeartbeatListner;
import com.lanritec.belvarex.session.internal.engineinterface.service.cache.ServiceCache;

import java.util.Map;

/**
 * This is a singleton class for managing the requestor, service heartbeats 
 * 
 * This maintains a cache of the Services submitted by the requestor in memory
 * based on the latest heartbeat to check for any expired service
 */

public class ServiceHeartBeatManager implements IServiceHeartbeatManager 
{
	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ServiceHeartBeatManager.java 135852 2015-05-12 06:30:40Z DevUserA $");
	
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(ServiceHeartBeatManager.class);
	private static IServiceHeartbeatManager gInstance ;
	private ServiceCache cache;
	public static final String SERVICEHEARTBEAT_TIMEOUT = "asyncservices/heartbeat/timeout";
	/**
	 * Read once when the class initialises, so later changes to the setting do not reach an
	 * existing cache. The fallback is 5*60*1000 = 300000, and the int from getAsInt is widened to
	 * long.
	 */
	private static long serviceTimeout = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt(SERVICEHEARTBEAT_TIMEOUT, 5*60*1000);
	
	public static long getServiceTimeout() {
		return serviceTimeout;
	}
	
	private ServiceHeartBeatManager()
	{
		// The cache must exist before the listener is registered, because
		// registerServiceEvictListener delegates to it.
		cache = new ServiceCache(serviceTimeout);
		registerServiceEvictListener(new HeartbeatListner());
	}
	
	
	/**
	 * Synchronized so that two threads racing on the first call cannot each build a manager with
	 * its own separate cache.
	 */
	public static synchronized IServiceHeartbeatManager getInstance() 
	{
		if (gInstance == null) 
		{
			gInstance = new ServiceHeartBeatManager();
		}
		return gInstance;
	}
	
	@Override
	public boolean registerHeartbeat(com.lanritec.belvarex.nonblockingui.ServiceRequest aServiceRequest)
	{
		
		// Returns false without touching the cache for a null request, an empty requestor or
		// service ID, missing input data, or a cancel request, so a cancel never refreshes a
		// heartbeat.
		if (aServiceRequest == null 
				|| StringUtils.isEmpty(aServiceRequest.getRequestorID()) 
				|| StringUtils.isEmpty(aServiceRequest.getId())
				|| aServiceRequest.getAsyncServiceInputData() ==null
				|| aServiceRequest.isCancelRequest()) 
		{
			return false;
		}
		
		if (oLog.isDebugEnabled()) 
		{
			oLog.debug("Registering heartbeat for " + aServiceRequest.getId());
		}
		
		// The entry is identified by the request's own ID, which is the key later used by
		// unregisterService.
		ServiceEntry serviceE = new ServiceEntry(aServiceRequest.getRequestorID(),aServiceRequest.getId(),aServiceRequest.getAsyncServiceInputData());
		
		return cache.addOrUpdateService(aServiceRequest.getRequestorID(), serviceE);
	}
	
	
	@Override
	public boolean registerHeartbeat(com.lanritec.belvarex.exec.external.async.AsyncServiceInputData aServiceInputData)
	{
		// This overload uses the subscription ID in place of a service ID, so both fields must be
		// non-empty.
		if (aServiceInputData==null 
				|| StringUtils.isEmpty(aServiceInputData.getRequestorID()) 
				|| StringUtils.isEmpty(aServiceInputData.getSubscriptionId()))
		{
			return false;
		}
		if (oLog.isDebugEnabled()) 
		{
			oLog.debug("Registering heartbeat for " + aServiceInputData.getRequestorID());
		}
		ServiceEntry serviceE = new ServiceEntry(aServiceInputData.getRequestorID(),aServiceInputData.getSubscriptionId(),aServiceInputData);
		
		return cache.addOrUpdateService(aServiceInputData.getRequestorID(), serviceE);
	}

	@Override
	public Map<String, ServiceEntry> getServicesAsMap(String aRequestorId) 
	{
		return cache.getServicesAsMap(aRequestorId);
	}

	@Override
	public boolean unregisterRequestor(String aRequestorId) 
	{
		return cache.unregisterRequestor(aRequestorId);
	}
	
	public boolean unregisterService(String aRequestorId,String aServiceId) 
	{
		// Empty or null IDs are rejected here rather than passed to the cache.
		if (StringUtils.isEmpty(aRequestorId) 
				|| StringUtils.isEmpty(aServiceId)) 
		{
			return false;
		}
		if (oLog.isDebugEnabled()) 
		{
			oLog.debug("Attempting to remove service " + aServiceId );
		}
		
		return cache.removeService(aRequestorId, aServiceId);
	}
	
	@Override
	public boolean unregisterServiceForThread(String aRequestorId,String threadName) 
	{
		if (StringUtils.isEmpty(aRequestorId) 
				|| StringUtils.isEmpty(threadName)) 
		{
			return false;
		}
		
		if (oLog.isDebugEnabled()) 
		{
			oLog.debug("Attempting to remove services for thread " + threadName );
		}
		
		// The cache decides which of the requestor's entries belong to threadName and reports
		// through its return value whether it removed anything.
		return cache.removeServiceForThread(aRequestorId, threadName);
	}


	@Override
	public void registerServiceEvictListener(com.lanritec.belvarex.exec.external.async.IHearbeatListener listener) 
	{
		cache.registerServiceEvictListener(listener);		
	}


	
	/**
	 * Forces the cache to evict its expired entries.
	 */
	@Override
	public void forceEvictionOfExpiredEntries() 
	{
		// Runs the cache's expiry pass immediately instead of waiting for it to happen on its own.
		cache.cleanUp();
		
	}
	

}
