/*
 * Carries one row of the object factory report, made of a name plus thread counts and sizes, each
 * held as a plain string property with a getter and setter. Because of the NON_EMPTY inclusion
 * rule, Jackson leaves out any property that is still null or has been set to an empty string. A
 * serialized entry therefore lists only the figures its producer filled in. The values are stored
 * exactly as passed in, with no parsing or checking. AbstractObjectFactoryReport gathers these
 * rows into its list.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * One entry of the AbstractObjectFactory report
 *
 */

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AbstractObjectFactoryDTO implements Serializable
{
  /**
   * Fixed serialization id. Changing it makes entries serialized under the old id fail to
   * deserialize.
   */
  private static final long serialVersionUID  = 3095101516496046809L;
  public static final String COPYRIGHT                               = "Copyright (c) 2017  Example Corp.";

  /**
   * Evaluated during class initialization, so the ModuleVersion.register call runs the first time
   * this class is used.
   */
  public static final String VERSION                                 = ModuleVersion
                                                                           .register("$Id: AbstractObjectFactoryDTO.java 0 2019-10-10 14:59:46Z - $");

  private static final LogHelper oLog                                = new LogHelper(
                                                                           AbstractObjectFactoryDTO.class);

  /**
   * Stays null until setReportName runs. While it is null or empty, it is left out of the JSON
   * output.
   */
  private String                 reportName                          = null;

  /**
   * Every count and size field here starts as null and has no default. Setting one to "" hides it
   * from JSON output in the same way as leaving it null.
   */
  private String                 reusedThreadCount                   = null;

  private String                 requestedThreadCount                = null;

  private String                 createdThreadCount                  = null;

  private String                 activeThreadCount                   = null;

  private String                 cleanUpThreadCount                  = null;

  private String                 targetSize                          = null;

  private String                 poolSizes                           = null;

  public String getReportName()
  {
    return reportName;
  }

  public void setReportName(String aReportName)
  {
    reportName = aReportName;
  }

  public String getReusedThreadCount()
  {
    return reusedThreadCount;
  }

  public void setReusedThreadCount(String aReusedThreadCount)
  {
    reusedThreadCount = aReusedThreadCount;
  }

  public String getRequestedThreadCount()
  {
    return requestedThreadCount;
  }

  public void setRequestedThreadCount(String aRequestedThreadCount)
  {
    requestedThreadCount = aRequestedThreadCount;
  }

  public String getCreatedThreadCount()
  {
    return createdThreadCount;
  }

  public void setCreatedThreadCount(String aCreatedThreadCount)
  {
    createdThreadCount = aCreatedThreadCount;
  }

  public String getActiveThreadCount()
  {
    return activeThreadCount;
  }

  public void setActiveThreadCount(String aActiveThreadCount)
  {
    activeThreadCount = aActiveThreadCount;
  }

  public String getCleanUpThreadCount()
  {
    return cleanUpThreadCount;
  }

  public void setCleanUpThreadCount(String aCleanUpThreadCount)
  {
    cleanUpThreadCount = aCleanUpThreadCount;
  }

  public String getTargetSize()
  {
    return targetSize;
  }

  public void setTargetSize(String aTargetSize)
  {
    targetSize = aTargetSize;
  }

  public String getPoolSizes()
  {
    return poolSizes;
  }

  public void setPoolSizes(String aPoolSizes)
  {
    poolSizes = aPoolSizes;
  }
}
