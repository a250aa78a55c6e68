/*
 * Holds one requestor's services in registration order, together with a read-write lock that
 * callers take around their work, so each requestor is locked on its own. Registration and removal
 * are plain map operations. Expiry is judged per service by ServiceEntry.isExpired against a
 * single current time captured per scan.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.ServiceEntry;
import com.lanritec.belvarex.session.internal.engineinterface.service.ServiceHeartBeatManager;

/**
 * The services of one requestor in the service cache, keyed by service id. Callers change it
 * while holding its write lock.
 */
public class RequestorCacheEntry
{
  private static final String VERSION = ModuleVersion.register("$Id: RequestorCacheEntry.java $");

  private final String mRequestorId;
  /**
   * Keeps the order in which ids were first registered; re-registering an id replaces its value
   * without moving it.
   */
  private final Map<String, ServiceEntry> mServices = new LinkedHashMap<String, ServiceEntry>();
  private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

  public RequestorCacheEntry(String aRequestorId)
  {
    mRequestorId = aRequestorId;
  }

  public String getRequestorId()
  {
    return mRequestorId;
  }

  /**
   * None of the methods here lock, so callers must hold this lock around changes and around scans
   * such as evictServices.
   */
  public Lock getWriteLock()
  {
    return mLock.writeLock();
  }

  /** Registers the service, replacing (and so renewing the heartbeat of) one of the same id. */
  public void registerRequestorService(ServiceEntry aService)
  {
    mServices.put(aService.getServiceIdentifier(), aService);
  }

  /** Removes the service of the id; gives it back, or null when there was none. */
  public ServiceEntry removeService(String aServiceIdentifier)
  {
    return mServices.remove(aServiceIdentifier);
  }

  public Map<String, ServiceEntry> getServicesAsMap()
  {
    // Hands out the live map, not a copy, so changes made through it alter this entry and need the
    // same lock.
    return mServices;
  }

  /** Whether a service of the requestor has had no heartbeat within the service timeout. */
  public boolean shouldEvictServices()
  {
    // Uses the manager's current timeout, whereas evictServices takes it as an argument. One clock
    // reading serves every service, so all of them are compared against the same instant.
    long timeout = ServiceHeartBeatManager.getServiceTimeout();
    long now = System.currentTimeMillis();
    for (ServiceEntry service : mServices.values())
    {
      if (service.isExpired(timeout, now))
      {
        return true;
      }
    }
    return false;
  }

  /** Removes the services with no heartbeat within the timeout (milliseconds); gives them back. */
  public Set<ServiceEntry> evictServices(long aTimeout)
  {
    Set<ServiceEntry> evicted = new LinkedHashSet<ServiceEntry>();
    long now = System.currentTimeMillis();
    // Removing through the iterator lets entries leave the map during the scan without a
    // ConcurrentModificationException.
    for (Iterator<ServiceEntry> it = mServices.values().iterator(); it.hasNext();)
    {
      ServiceEntry service = it.next();
      if (service.isExpired(aTimeout, now))
      {
        evicted.add(service);
        it.remove();
      }
    }
    return evicted;
  }
}
