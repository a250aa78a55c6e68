/*
 * A serializable set of pool statistics in which every field has a plain getter and setter with no
 * checks. One node fills it in and another reads it after Java serialization. Counts start at 0,
 * and strings and the list start as null. serialVersionUID is fixed at 1, so a field change that
 * breaks compatibility needs it raised.
 */
package com.lanritec.belvarex.session.external.mgmt;

import java.io.Serializable;
import java.util.List;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The state of one requestor pool of a node (the pool of a service package): its counts of idle
 * and active requestors and their peaks and limits, its waits and timeouts, and what it serves;
 * sent between nodes by the requestor pool management jobs.
 */
public class RequestorPoolDetailsDTO implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: RequestorPoolDetailsDTO.java $");

  /**
   * Unlike servicePackageInsName, this value carries the tenant, so the pools of two tenants for
   * the same package differ here.
   */
  private String servicePackageName;
  private String servicePackageInsName;
  /**
   * A single group name kept next to the accessGroups list. The two are set separately, and
   * nothing keeps them consistent.
   */
  private String accessGroupName;
  /**
   * The list is raw, so its element type is unchecked; its elements must be serializable for the
   * object to be.
   */
  private List accessGroups;
  /**
   * Kept as a string, so its format is whatever the setter was given, and nothing here parses it.
   */
  private String lastAccessTime;
  /**
   * The current counts are set on their own. The setters accept any int, including negatives or
   * values above maxIdleCount and maxActiveCount.
   */
  private int idleCount;
  private int activeCount;
  private int mostIdleCount;
  private int mostActiveCount;
  private int maxIdleCount;
  private int maxActiveCount;
  /**
   * Both wait times are longs in seconds, and a longestWaitTime above maxWaitTime is not rejected
   * here.
   */
  private long maxWaitTime;
  private long longestWaitTime;
  private int timeoutCount;
  private String applicationInfo;
  private String nodeId;
  /**
   * Kept next to the tenant-qualified key, so a reader can get the tenant without parsing
   * servicePackageName.
   */
  private String tenantName;

  /** The pool key: the service package, qualified with its tenant. */
  public String getServicePackageName()
  {
    return servicePackageName;
  }

  public void setServicePackageName(String aServicePackageName)
  {
    servicePackageName = aServicePackageName;
  }

  /** The service package name without the tenant qualifier. */
  public String getServicePackageInsName()
  {
    return servicePackageInsName;
  }

  public void setServicePackageInsName(String aServicePackageInsName)
  {
    servicePackageInsName = aServicePackageInsName;
  }

  public String getAccessGroupName()
  {
    return accessGroupName;
  }

  public void setAccessGroupName(String aAccessGroupName)
  {
    accessGroupName = aAccessGroupName;
  }

  /** The access groups of the service package, or null. */
  public List getAccessGroups()
  {
    return accessGroups;
  }

  public void setAccessGroups(List aAccessGroups)
  {
    accessGroups = aAccessGroups;
  }

  /** When the pool was last used, as the pool reports it. */
  public String getLastAccessTime()
  {
    return lastAccessTime;
  }

  public void setLastAccessTime(String aLastAccessTime)
  {
    lastAccessTime = aLastAccessTime;
  }

  public int getIdleCount()
  {
    return idleCount;
  }

  public void setIdleCount(int aIdleCount)
  {
    idleCount = aIdleCount;
  }

  public int getActiveCount()
  {
    return activeCount;
  }

  public void setActiveCount(int aActiveCount)
  {
    activeCount = aActiveCount;
  }

  public int getMostIdleCount()
  {
    return mostIdleCount;
  }

  public void setMostIdleCount(int aMostIdleCount)
  {
    mostIdleCount = aMostIdleCount;
  }

  public int getMostActiveCount()
  {
    return mostActiveCount;
  }

  public void setMostActiveCount(int aMostActiveCount)
  {
    mostActiveCount = aMostActiveCount;
  }

  public int getMaxIdleCount()
  {
    return maxIdleCount;
  }

  public void setMaxIdleCount(int aMaxIdleCount)
  {
    maxIdleCount = aMaxIdleCount;
  }

  public int getMaxActiveCount()
  {
    return maxActiveCount;
  }

  public void setMaxActiveCount(int aMaxActiveCount)
  {
    maxActiveCount = aMaxActiveCount;
  }

  /** Longest time in seconds a request waits for a requestor before it times out. */
  public long getMaxWaitTime()
  {
    return maxWaitTime;
  }

  public void setMaxWaitTime(long aMaxWaitTime)
  {
    maxWaitTime = aMaxWaitTime;
  }

  /** Longest wait in seconds a request has had. */
  public long getLongestWaitTime()
  {
    return longestWaitTime;
  }

  public void setLongestWaitTime(long aLongestWaitTime)
  {
    longestWaitTime = aLongestWaitTime;
  }

  public int getTimeoutCount()
  {
    return timeoutCount;
  }

  public void setTimeoutCount(int aTimeoutCount)
  {
    timeoutCount = aTimeoutCount;
  }

  public String getApplicationInfo()
  {
    return applicationInfo;
  }

  public void setApplicationInfo(String aApplicationInfo)
  {
    applicationInfo = aApplicationInfo;
  }

  public String getNodeId()
  {
    return nodeId;
  }

  public void setNodeId(String aNodeId)
  {
    nodeId = aNodeId;
  }

  public String getTenantName()
  {
    return tenantName;
  }

  public void setTenantName(String aTenantName)
  {
    tenantName = aTenantName;
  }
}
