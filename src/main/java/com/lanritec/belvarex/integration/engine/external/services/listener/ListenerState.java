package com.lanritec.belvarex.integration.engine.external.services.listener;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * The state of a running listener as management reads it: which listener it is (its state id,
 * class, name, instance and tenant), its state, and what it has done (when it started, its
 * requests, their processing times and its errors).
 */
public interface ListenerState
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  public String getListenerStateId();

  public String getListenerClass();

  public String getListenerJavaClass();

  public String getListenerName();

  /**
   * The name (pxInsName) of the listener's instance.
   */
  public String getListenerInsName();

  /**
   * The tenant the listener runs for, or null outside a multi-tenant system.
   */
  public String getListenerTenantName();

  public String getServerName();

  public String getDescription();

  /**
   * INITIALIZED, RUNNING, STOPPING, DISABLED, SLEEPING or RESTARTING.
   */
  public String getCurrentStateAsString();

  public Date getTimeStarted();

  public Date getAccessTime();

  public Date getRequestTime();

  public Date getErrorTime();

  public int getRequestCount();

  public int getPendingRequestCount();

  public int getProcessedRequestCount();

  /**
   * Milliseconds.
   */
  public long getRequestProcessingTimeTotal();

  /**
   * Milliseconds, weighted toward the recent requests.
   */
  public long getRecentRequestProcessingTimeAvg();

  public int getErrorCount();
}
