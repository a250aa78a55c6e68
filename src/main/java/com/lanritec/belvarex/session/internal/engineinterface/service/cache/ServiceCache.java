package com.lanritec.belvarex.session.internal.engineinterface.service.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lanritec.belvarex.exec.external.async.IHearbeatListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.ServiceEntry;
import com.lanritec.belvarex.session.internal.engineinterface.service.ServiceHeartBeatManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class holds an auxiliary cache that indexes requestor_id to a collection of all
 * the services that went out. Entries are expired from the cache after the service
 * timeout has passed without access.
 * 
 * Besides the guava cache, each requestor entry has its own write lock which is used to
 * ensure that service eviction and updates of an entry happen atomically.
 */
public class ServiceCache {

	/** The Constant VERSION. */
	private static final String VERSION = ModuleVersion
			.register("$Id: ServiceCache.java 135852 2015-05-12 06:30:40Z asmith $");

	/** Logger Reference. */
	private static final LogHelper oLog = new LogHelper(ServiceCache.class);

	/** The service cache. */
	private Cache<String, RequestorCacheEntry> serviceCache;

	/** The service listeners. */
	private Set<IHearbeatListener> serviceListeners = new HashSet<IHearbeatListener>();

	/**
	 * Instantiates a new service cache.
	 *
	 * @param serviceTimeout
	 *            the service timeout
	 */
	public ServiceCache(long serviceTimeout) {
		// Entries expire after serviceTimeout milliseconds without a read or write; expiry
		// triggers RequestorEvictionListener, which unsubscribes all services of the requestor.
		serviceCache = CacheBuilder.newBuilder().expireAfterAccess(serviceTimeout, TimeUnit.MILLISECONDS)
				.removalListener(new RequestorEvictionListener()).build();
	}

	/**
	 * Instantiates a new service cache.
	 */
	public ServiceCache() {
		// Uses the heartbeat manager's configured service timeout.
		this(ServiceHeartBeatManager.getServiceTimeout());
	}

	/**
	 * This method deletes the services belonging to a requestor. It also has to propogate
	 * this request to entities known out of band by invoking onServiceEvict on those
	 * listeners
	 * 
	 * @param aRequestorID
	 *            The requestor id as submitted by the browser
	 * @param aServiceIdentifier
	 *            The service identifier as submitted by browser
	 * @return true, if successful
	 */
	public boolean removeService(String aRequestorID, String aServiceIdentifier) {
		if (StringUtils.isBlank(aRequestorID) || StringUtils.isBlank(aServiceIdentifier)) {
			return false;
		}
		boolean result = false;
		RequestorCacheEntry cacheEntry = serviceCache.getIfPresent(aRequestorID);
		if (cacheEntry == null) { // Nothing to do
			return false;
		}
		// Expired services are evicted opportunistically first, so the removal below sees the
		// requestor's live services only.
		attempEviction(cacheEntry);
		try {
			// Lock on the write lock to ensure mutual exclusion with eviction and other
			// updates of this requestor's services
			cacheEntry.getWriteLock().lock();
			ServiceEntry deleted = cacheEntry.removeService(aServiceIdentifier);
			if (deleted == null) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Call to remove service " + aServiceIdentifier + " was unsuccessful");
				}
				return false;
			} else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Call to remove service " + aServiceIdentifier + " was successful");
				}
			}
			List<ServiceEntry> deletedService = new ArrayList<ServiceEntry>(1);
			deletedService.add(deleted);
			// Listeners are notified while the write lock is held, so they run before another
			// update of this requestor can proceed.
			ServiceEvictEvent event = new ServiceEvictEvent(deletedService);
			for (IHearbeatListener listener : serviceListeners) {
				listener.onServiceEvict(event);
			}
			result = true;
		} finally {
			cacheEntry.getWriteLock().unlock();
		}
		return result;
	}

	/**
	 * This method removes all the services associated with the current thread from the
	 * cache.
	 * 
	 * @param aRequestorID
	 *            The requestor id having these services
	 * @param threadName
	 *            The name of the thread whose services are being removed
	 * @return true, if successful
	 */
	public boolean removeServiceForThread(String aRequestorID, String threadName) {
		if (StringUtils.isBlank(aRequestorID) || StringUtils.isBlank(threadName)) {
			return false;
		}

		boolean result = false;

		RequestorCacheEntry cacheEntry = serviceCache.getIfPresent(aRequestorID);
		if (cacheEntry == null) { // Nothing to do
			return false;
		}

		attempEviction(cacheEntry);

		try {
			cacheEntry.getWriteLock().lock();
			Collection<ServiceEntry> values = cacheEntry.getServicesAsMap().values();
			// Copied first because removeService changes the map being iterated.
			List<ServiceEntry> entries = new ArrayList<ServiceEntry>(values);
			List<ServiceEntry> deletedService = new ArrayList<ServiceEntry>();
			for (ServiceEntry se : entries) {
				// Services are matched by the exact thread name in their input data.
				if (threadName.equals(se.getmServiceInputData().getThreadName())) {
					cacheEntry.removeService(se.getServiceIdentifier());
					deletedService.add(se);
					if (oLog.isDebugEnabled()) {
						oLog.debug("deleted service " + se.getServiceIdentifier() + " belonging to thread " + threadName
								+ ", Requestor " + cacheEntry.getRequestorId());
					}
				}
			}
			if (deletedService.isEmpty()) {
				result = false;
			} else {
				ServiceEvictEvent event = new ServiceEvictEvent(deletedService);
				for (IHearbeatListener listener : serviceListeners) {
					listener.onServiceEvict(event);
				}
				result = true;
			}
		} finally {
			cacheEntry.getWriteLock().unlock();
		}
		return result;
	}

	/**
	 * Registers a listener which is notified when services are evicted from this cache.
	 * Multiple listeners are supported.
	 * 
	 * @param listener
	 *            The listener
	 * @return true, if successful
	 */
	public boolean registerServiceEvictListener(IHearbeatListener listener) {
		if (listener == null) {
			return false;
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Registering HeartbeatListener.");
		}

		// Returns false if the same listener is already registered, as the set holds each listener
		// once.
		return serviceListeners.add(listener);
	}

	/**
	 * Adds the or update service.
	 *
	 * @param aRequestorID
	 *            the a requestor id
	 * @param aServiceEntry
	 *            the a service entry
	 * @return true, if successful
	 */
	public boolean addOrUpdateService(String aRequestorID, ServiceEntry aServiceEntry) {
		// Two callers creating an entry for the same new requestor at once each build their own
		// entry; only the first is stored, and the other's service is added to the stored entry.
		RequestorCacheEntry cacheEntry = serviceCache.getIfPresent(aRequestorID);
		if (cacheEntry == null) {
			RequestorCacheEntry newEntry = new RequestorCacheEntry(aRequestorID);
			newEntry.registerRequestorService(aServiceEntry);
			cacheEntry = serviceCache.asMap().putIfAbsent(aRequestorID, newEntry);
		}
		if (cacheEntry == null) {
			return true;
		} else {
			// Runs before taking the blocking lock; tryLock inside it skips eviction if another
			// thread holds the lock.
			attempEviction(cacheEntry);
			try {
				// Grab write lock. Note that this call is blocking so if a deletion or
				// eviction has started, we will block for that to complete
				cacheEntry.getWriteLock().lock();
				cacheEntry.registerRequestorService(aServiceEntry);
				return true;
			} finally {
				cacheEntry.getWriteLock().unlock();
			}
		}
	}

	/**
	 * This method unregisters the requestor's id from this cache, removing all of its
	 * services first.
	 * 
	 * @param requestorId
	 *            The requestor's global identifier
	 * @return true, if successful
	 */
	public boolean unregisterRequestor(String requestorId) {
		if (requestorId == null) {
			return false;
		}
		RequestorCacheEntry cacheEntry = serviceCache.getIfPresent(requestorId);
		if (cacheEntry == null) {
			return false;
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Removing Requestor " + cacheEntry.getRequestorId());
			}
			// First unsubscribe all the services that this requestor id is concerned
			// about
			for (String serviceId : cacheEntry.getServicesAsMap().keySet()) {
				removeService(requestorId, serviceId);
			}
			// Invalidation is an explicit removal, so the eviction listener does not unsubscribe
			// again.
			serviceCache.invalidate(requestorId);
		}
		return true;
	}

	/**
	 * Evicts all the expired services and also invokes the eviction listener to inform
	 * other off-cache entities about the above eviction of services. Does nothing if the
	 * write lock cannot be acquired right away.
	 *
	 * @param reqEntry
	 *            the req entry
	 */
	private void attempEviction(RequestorCacheEntry reqEntry) {

		// tryLock keeps this call from blocking; if the lock is busy, eviction is left for a later
		// call.
		if (reqEntry.getWriteLock().tryLock()) {
			try {
				if (reqEntry.shouldEvictServices()) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Evicting services for requestor " + reqEntry.getRequestorId());
					}
					Set<ServiceEntry> evictedServices = reqEntry
							.evictServices(ServiceHeartBeatManager.getServiceTimeout());
					if (evictedServices != null && !evictedServices.isEmpty()) {
						ServiceEvictEvent evictEvent = new ServiceEvictEvent(evictedServices);
						if (oLog.isDebugEnabled()) {
							oLog.debug("Invoking Service Eviction Listener for services belong to "
									+ reqEntry.getRequestorId());
						}
						invokeServiceEvictListener(evictEvent);
					}
				}
			} finally {
				reqEntry.getWriteLock().unlock();
			}
		}
	}

	/**
	 * This method is used to invoke listeners which are interested in service eviction
	 * events
	 * 
	 * @param event
	 *            The event information containing which services are evicted etc
	 */
	private void invokeServiceEvictListener(ServiceEvictEvent event) {
		for (final IHearbeatListener listener : serviceListeners) {
			listener.onServiceEvict(event);
		}
	}

	/**
	 * This method cleans up all the evicted services from the underlying cache. Cleanup
	 * has essentially two steps.
	 * 
	 * 1. Just invoke cleanUp on the underlying cache. It is quite possible that all the
	 * contents of the underlying cache have not been expired out completely
	 * 
	 * 2. Fetch each and every record from the underlying cache and evict the services
	 * which are considered dead
	 */
	public void cleanUp() {
		// Guava otherwise expires entries only during cache activity, so cleanUp forces pending
		// expirations and their removal listener calls.
		serviceCache.cleanUp();
		for (RequestorCacheEntry reqEntry : serviceCache.asMap().values()) {
			attempEviction(reqEntry);
		}
	}

	/**
	 * Gets the services as map.
	 *
	 * @param aRequestorId
	 *            the a requestor id
	 * @return the services as map
	 */
	public Map<String, ServiceEntry> getServicesAsMap(String aRequestorId) {

		Map<String, ServiceEntry> services = Collections.emptyMap();

		if (aRequestorId != null) {
			RequestorCacheEntry cacheEntry = serviceCache.getIfPresent(aRequestorId);
			if (cacheEntry != null) {
				// Returns the entry's own map without copying or locking; with no requestor or
				// entry, an immutable empty map.
				services = cacheEntry.getServicesAsMap();
			}
		}

		return services;
	}
}
