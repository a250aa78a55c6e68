/*
 * Holds the totals of one array factory report as string properties, plus an optional list of
 * ArraySubFactoryReport breakdowns. Callers fill it through the setters and read it back through
 * the getters. When Jackson serializes it, any total left null or empty is skipped, and so is the
 * sub-report list when it is null or empty. Values are kept exactly as given, and nothing here
 * parses them or checks totals against each other or against the sub-reports.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

/**
 * A class that holds the ArrayFactory report
 *
 */

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ArrayFactoryReport implements Serializable
{
  /**
   * Fixed serialization id. Changing it makes reports serialized under the old id unreadable.
   */
  private static final long           serialVersionUID      = 4217598826098658555L;

  public static final String          COPYRIGHT             = "Copyright (c) 2017  Example Corp.";

  public static final String          VERSION               = ModuleVersion
                                                                .register("$Id: ArrayFactoryReport.java 0 2019-10-10 14:59:46Z - $");

  /**
   * Stays null until setReportName runs, so an unnamed report has no name property in its JSON.
   */
  private String                      reportName            = null;

  private String                      totalRequests         = null;

  private String                      totalReuse            = null;

  private String                      totalRequestedSize    = null;

  private String                      totalAllocated        = null;

  private String                      totalCreated          = null;

  private String                      totalPoolUsed         = null;

  private String                      totalPoolSize         = null;

  private String                      maxPoolSize           = null;

  private String                      createdOnRequest      = null;

  private String                      nonStandardCreated    = null;

  private String                      standardCreated       = null;

  private String                      highWaterMark         = null;

  private String                      pruned                = null;

  private String                      overAllocatedPoolSize = null;

  private String                      extendedPoolSize      = null;

  private String                      reallocatedBufferCount = null;

  private ArraySubFactoryReport       arraySubFactoryReport = null;

  /**
   * Starts null and is set only by replacing the whole list through setArraySubFactoryReport. No
   * copy is made, so later changes to the caller's list also appear in this report.
   */
  private List<ArraySubFactoryReport> subReportList         = null;

  public String getTotalRequests()
  {
    return totalRequests;
  }

  /**
   * Like every setter in this class, stores the value unchecked. Passing null or "" removes the
   * property from the JSON output.
   */
  public void setTotalRequests(String totalRequests)
  {
    this.totalRequests = totalRequests;
  }

  public String getReportName()
  {
    return reportName;
  }

  public void setReportName(String aReportName)
  {
    reportName = aReportName;
  }

  public String getTotalReuse()
  {
    return totalReuse;
  }

  public void setTotalReuse(String aTotalReuse)
  {
    totalReuse = aTotalReuse;
  }

  // Total Requested memory by this pool
  public String getTotalRequestedSize()
  {
    return totalRequestedSize;
  }

  public void setTotalRequestedSize(String aTotalRequestedSize)
  {
    totalRequestedSize = aTotalRequestedSize;
  }

  // Total memory allocated by this pool
  public String getTotalAllocated()
  {
    return totalAllocated;
  }

  public void setTotalAllocated(String aTotalAllocated)
  {
    totalAllocated = aTotalAllocated;
  }

  // Total buffer created
  public String getTotalCreated()
  {
    return totalCreated;
  }

  public void setTotalCreated(String aTotalCreated)
  {
    totalCreated = aTotalCreated;
  }

  // Total pool used
  public String getTotalPoolUsed()
  {
    return totalPoolUsed;
  }

  public void setTotalPoolUsed(String aTotalPoolUsed)
  {
    totalPoolUsed = aTotalPoolUsed;
  }

  // Total poolSize
  public String getTotalPoolSize()
  {
    return totalPoolSize;
  }

  public void setTotalPoolSize(String aTotalPoolSize)
  {
    totalPoolSize = aTotalPoolSize;
  }

  // Maximum bufferPool size
  public String getMaxPoolSize()
  {
    return maxPoolSize;
  }

  public void setMaxPoolSize(String aMaxPoolSize)
  {
    maxPoolSize = aMaxPoolSize;
  }

  // Extended Size of pool
  public String getExtendedPoolSize()
  {
    return extendedPoolSize;
  }

  /**
   * Placed between the extendedPoolSize getter and setter. The note above that getter describes
   * extendedPoolSize, not this value.
   */
  public String getOverAllocatedPoolSize()
  {
    return overAllocatedPoolSize;
  }

  public void setOverAllocatedPoolSize(String aOverAllocatedPoolSize)
  {
    overAllocatedPoolSize = aOverAllocatedPoolSize;
  }

  /**
   * Paired with getExtendedPoolSize above. Both read and write extendedPoolSize independently of
   * overAllocatedPoolSize.
   */
  public void setExtendedPoolSize(String aExtendedPoolSize)
  {
    extendedPoolSize = aExtendedPoolSize;
  }

  // Standard buffers created on request
  public String getCreatedOnRequest()
  {
    return createdOnRequest;
  }

  public void setCreatedOnRequest(String aCreatedOnRequest)
  {
    createdOnRequest = aCreatedOnRequest;
  }

  // Non-Standard buffers created on request
  public String getNonStandardCreated()
  {
    return nonStandardCreated;
  }

  public void setNonStandardCreated(String aNonStandardCreated)
  {
    nonStandardCreated = aNonStandardCreated;
  }

  /**
   * Returns subReportList. Bean-based tools such as Jackson derive the property name from this
   * getter and setter, so the list appears as arraySubFactoryReport.
   */
  public List<ArraySubFactoryReport> getArraySubFactoryReport()
  {
    return subReportList;
  }

  public void setArraySubFactoryReport(List<ArraySubFactoryReport> subReportList)
  {
    this.subReportList = subReportList;
  }

  /**
   * Stored separately from createdOnRequest, nonStandardCreated and totalCreated. Nothing here
   * keeps these counts consistent with one another.
   */
  public String getStandardCreated()
  {
    return standardCreated;
  }

  public void setStandardCreated(String standardCreated)
  {
    this.standardCreated = standardCreated;
  }

  /**
   * The report-level value. Each ArraySubFactoryReport carries its own highWaterMark, set on its
   * own.
   */
  public String getHighWaterMark()
  {
    return highWaterMark;
  }

  public void setHighWaterMark(String highWaterMark)
  {
    this.highWaterMark = highWaterMark;
  }

  public String getPruned()
  {
    return pruned;
  }

  public void setPruned(String pruned)
  {
    this.pruned = pruned;
  }

  /**
   * Like the other totals, this stays null, and is therefore absent from the JSON, unless a
   * producer sets it.
   */
  public String getReallocatedBufferCount()
  {
    return reallocatedBufferCount;
  }

  public void setReallocatedBufferCount(String aReallocatedBufferCount)
  {
    reallocatedBufferCount = aReallocatedBufferCount;
  }

}
