/*
 * Lets one browser request wait on several service requests at once. Requests are added under
 * their service id. A services manager calls onNotify when a service has news, and that call
 * writes the status and error into the matching request and releases a single latch. The waiting
 * thread calls await() and then walks the requests, through copies, to read the results. The map
 * is guarded by the bundle's own lock, while the latch needs no lock.
 */
package com.lanritec.belvarex.nonblockingui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.NotificationHandler;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The service requests that one browser request waits on together, keyed by service id. The
 * services manager registers the bundle with the services still executing; the first of them to
 * notify it ends its wait.
 */
public class ServiceRequestBundle implements NotificationHandler
{
  private static final String VERSION = ModuleVersion.register("$Id: ServiceRequestBundle.java $");

  /**
   * LinkedHashMap keeps the requests in the order they were added. Every access holds the bundle's
   * lock.
   */
  private final Map<String, ServiceRequest> mRequests = new LinkedHashMap<String, ServiceRequest>();
  /**
   * A count of one means the first countDown releases await() for good. Later notifications only
   * update the statuses.
   */
  private final CountDownLatch mNotified = new CountDownLatch(1);
  private final long mMaxWaitMillis;

  /**
   * @param aMaxWaitMillis the longest await() waits for a notification
   */
  public ServiceRequestBundle(long aMaxWaitMillis)
  {
    mMaxWaitMillis = aMaxWaitMillis;
  }

  /** Adds the request under its service id, replacing one of the same id. */
  public synchronized void add(ServiceRequest aRequest)
  {
    mRequests.put(aRequest.getId(), aRequest);
  }

  public synchronized boolean isEmpty()
  {
    return mRequests.isEmpty();
  }

  /**
   * Iterates over a copy made under the lock, so later add calls do not disturb the walk. A remove
   * through the iterator changes only the copy.
   */
  public synchronized Iterator<ServiceRequest> valueIterator()
  {
    return new LinkedHashMap<String, ServiceRequest>(mRequests).values().iterator();
  }

  /**
   * Iterates over a copy for the same reason as valueIterator; entries removed through it stay in
   * the bundle.
   */
  public synchronized Iterator<Map.Entry<String, ServiceRequest>> entrySetIterator()
  {
    return new LinkedHashMap<String, ServiceRequest>(mRequests).entrySet().iterator();
  }

  /**
   * Waits until a service of the bundle notifies it, at most the bundle's maximum wait; whether
   * a notification came.
   */
  public boolean await() throws InterruptedException
  {
    // Returns false when the wait times out. Once any notification has arrived it returns true at
    // once, and a maximum wait of zero or less returns immediately.
    return mNotified.await(mMaxWaitMillis, TimeUnit.MILLISECONDS);
  }

  /**
   * A service of the bundle has news: the request it belongs to takes the service's current
   * status and error, and the wait ends.
   */
  public void onNotify(AsyncServiceInputData aServiceData, ExecutionStateData aData)
  {
    // Null arguments skip the update, but the latch is still released below.
    if (aServiceData != null && aData != null)
    {
      ServiceRequest request;
      // Only the map lookup holds the lock; the request's setters run outside it.
      synchronized (this)
      {
        request = mRequests.get(aServiceData.getSubscriptionId());
      }
      // A notification for an id that is not in the bundle changes no request but still ends the
      // wait.
      if (request != null)
      {
        request.setStatus(aData.getCurrentStatus());
        // A null error state leaves any error stored earlier in place.
        if (aData.getErrorState() != null)
        {
          request.setServiceError(aData.getErrorState());
        }
      }
    }
    // Counts down even when nothing was updated, so any notification wakes the waiter.
    mNotified.countDown();
  }

  @Override
  public synchronized String toString()
  {
    return "ServiceRequestBundle" + mRequests.values();
  }
}
