/*
 * Holds the figures of one entry in an ArrayFactoryReport's sub-report list, such as its capacity,
 * request and reuse counts, and pool sizes. Each figure is a string property with a plain getter
 * and setter. The NON_EMPTY rule makes Jackson leave out any figure that is null or empty, so a
 * sub-report shows only the values supplied.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A class that holds the subReport of ArrayFactory report
 *
 */

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ArraySubFactoryReport implements Serializable
{

  /**
   * Fixed serialization id. Changing it breaks deserialization of sub-reports written under the
   * old id.
   */
  private static final long   serialVersionUID = -7661639104970073875L;

  public static final String  COPYRIGHT        = "Copyright (c) 2017  Example Corp.";

  public static final String  VERSION          = ModuleVersion
                                                   .register("$Id: ArraySubFactoryReport.java 0 2019-10-10 14:59:46Z - $");

  private static final LogHelper oLog               = new LogHelper(ArraySubFactoryReport.class);

  /**
   * Kept as text like every other figure here. Comparing or sorting sub-reports by this value
   * without parsing it is lexical, so "16" sorts before "8".
   */
  private String              capacity         = null;

  private String              requests         = null;

  private String              created          = null;

  private String              reused           = null;

  private String              requested        = null;

  private String              allocated        = null;

  private String              poolUsed         = null;

  /**
   * Set independently of the parent report's highWaterMark. No aggregation between the two happens
   * in this class.
   */
  private String              highWaterMark    = null;

  private String              poolSize         = null;

  private String              pruned           = null;

  public String getCapacity()
  {
    return capacity;
  }

  /**
   * Stores the value as given. Null or "" hides the capacity from JSON output.
   */
  public void setCapacity(String aCapacity)
  {
    capacity = aCapacity;
  }

  public String getRequests()
  {
    return requests;
  }

  public void setRequests(String aRequests)
  {
    requests = aRequests;
  }

  public String getCreated()
  {
    return created;
  }

  public void setCreated(String aCreated)
  {
    created = aCreated;
  }

  public String getReused()
  {
    return reused;
  }

  public void setReused(String aReused)
  {
    reused = aReused;
  }

  public String getRequested()
  {
    return requested;
  }

  public void setRequested(String aRequested)
  {
    requested = aRequested;
  }

  public String getAllocated()
  {
    return allocated;
  }

  public void setAllocated(String aAllocated)
  {
    allocated = aAllocated;
  }

  public String getPoolUsed()
  {
    return poolUsed;
  }

  public void setPoolUsed(String aPoolUsed)
  {
    poolUsed = aPoolUsed;
  }

  public String getHighWaterMark()
  {
    return highWaterMark;
  }

  public void setHighWaterMark(String aHighWaterMark)
  {
    highWaterMark = aHighWaterMark;
  }

  public String getPoolSize()
  {
    return poolSize;
  }

  public void setPoolSize(String aPoolSize)
  {
    poolSize = aPoolSize;
  }

  public String getPruned()
  {
    return pruned;
  }

  /**
   * Last of the plain setters. Like the others, it replaces the previous value outright and
   * performs no validation.
   */
  public void setPruned(String aPruned)
  {
    pruned = aPruned;
  }
}
