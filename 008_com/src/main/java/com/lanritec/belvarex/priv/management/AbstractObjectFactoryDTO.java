/*
 * Serializable holder for one named report's thread and pool figures. Each figure is stored as a
 * String with plain getters and setters and no checks. Because of NON_EMPTY, Jackson leaves out
 * unset fields, so an unset count is absent from the JSON rather than written as null.
 * AbstractObjectFactoryReport collects instances of this class into its list.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * NON_EMPTY leaves out both null and empty-string properties, so setting a field to "" hides it
 * from the JSON just as null does.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AbstractObjectFactoryDTO implements Serializable {

  private static final long serialVersionUID = 3095101516496046809L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(AbstractObjectFactoryDTO.class);

  /**
   * All figures are Strings, so callers format numbers themselves and nothing here parses or
   * validates them; "0" is still written, unlike "".
   */
  private String reportName;
  private String reusedThreadCount;
  private String requestedThreadCount;
  private String createdThreadCount;
  private String activeThreadCount;
  private String cleanUpThreadCount;
  private String targetSize;
  private String poolSizes;

  public String getReportName() {
    return reportName;
  }

  public void setReportName(String aReportName) {
    this.reportName = aReportName;
  }

  public String getReusedThreadCount() {
    return reusedThreadCount;
  }

  public void setReusedThreadCount(String aReusedThreadCount) {
    this.reusedThreadCount = aReusedThreadCount;
  }

  public String getRequestedThreadCount() {
    return requestedThreadCount;
  }

  public void setRequestedThreadCount(String aRequestedThreadCount) {
    this.requestedThreadCount = aRequestedThreadCount;
  }

  public String getCreatedThreadCount() {
    return createdThreadCount;
  }

  public void setCreatedThreadCount(String aCreatedThreadCount) {
    this.createdThreadCount = aCreatedThreadCount;
  }

  public String getActiveThreadCount() {
    return activeThreadCount;
  }

  public void setActiveThreadCount(String aActiveThreadCount) {
    this.activeThreadCount = aActiveThreadCount;
  }

  public String getCleanUpThreadCount() {
    return cleanUpThreadCount;
  }

  public void setCleanUpThreadCount(String aCleanUpThreadCount) {
    this.cleanUpThreadCount = aCleanUpThreadCount;
  }

  public String getTargetSize() {
    return targetSize;
  }

  public void setTargetSize(String aTargetSize) {
    this.targetSize = aTargetSize;
  }

  public String getPoolSizes() {
    return poolSizes;
  }

  public void setPoolSizes(String aPoolSizes) {
    this.poolSizes = aPoolSizes;
  }

}
