/*
 * Holds one heartbeat of an asynchronous service as an immutable record. The timestamp is taken in
 * the constructor, so a newer heartbeat means a new entry, not an update. isExpired compares that
 * timestamp with a time the caller passes in, so the check reads no clock of its own.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.IServiceEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An asynchronous service a requestor's browser keeps alive with heartbeats: the requestor, the
 * service's id and its input data, and when its last heartbeat came (the entry's creation, as each
 * heartbeat registers a new entry under the same id).
 */
public class ServiceEntry implements IServiceEvent.Service
{
  private static final String VERSION = ModuleVersion.register("$Id: ServiceEntry.java $");

  private final String mRequestorID;
  private final String mServiceIdentifier;
  private final AsyncServiceInputData mServiceInputData;
  private final long mLastHeartbeat;

  public ServiceEntry(String aRequestorID, String aServiceIdentifier, AsyncServiceInputData aServiceInputData)
  {
    mRequestorID = aRequestorID;
    mServiceIdentifier = aServiceIdentifier;
    mServiceInputData = aServiceInputData;
    // This is wall-clock milliseconds, so the aNow given to isExpired must come from the same
    // clock.
    mLastHeartbeat = System.currentTimeMillis();
  }

  public String getRequestorID()
  {
    return mRequestorID;
  }

  public String getServiceIdentifier()
  {
    return mServiceIdentifier;
  }

  /**
   * Returns the same object as getInputData.
   */
  public AsyncServiceInputData getmServiceInputData()
  {
    return mServiceInputData;
  }

  public AsyncServiceInputData getInputData()
  {
    return mServiceInputData;
  }

  /** When the last heartbeat of the service came, in milliseconds. */
  public long getLastHeartbeat()
  {
    return mLastHeartbeat;
  }

  /** Whether no heartbeat came within the timeout (milliseconds) before aNow. */
  public boolean isExpired(long aTimeout, long aNow)
  {
    // The test is strictly greater: with a heartbeat at 1000 and a timeout of 500, aNow 1500 is
    // still alive and 1501 is expired.
    return aNow - mLastHeartbeat > aTimeout;
  }

  @Override
  public String toString()
  {
    return "ServiceEntry[requestor=" + mRequestorID + ", service=" + mServiceIdentifier + "]";
  }
}
