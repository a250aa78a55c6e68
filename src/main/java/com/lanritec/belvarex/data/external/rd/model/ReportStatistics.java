/*
 * Holds four strings recorded about a report run: an instance key, a class name, a stream name and
 * an execution mode. All start null when built with the no-argument constructor.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ReportStatistics
{
  private static final String VERSION = ModuleVersion.register("$Id: ReportStatistics.java 137377 2015-05-25 05:09:13Z JaneDoe $");
  private String insKey;
  private String className;
  private String streamName;
  private String modeOfExecution;

  public ReportStatistics()
  {
  }

  /**
   * Copies the four fields straight from the other instance's private fields; sharing the
   * references is enough because strings are immutable. A null argument throws
   * NullPointerException.
   */
  public ReportStatistics(ReportStatistics rptStatistics){
	  this.insKey = rptStatistics.insKey;
	  this.className = rptStatistics.className;
	  this.streamName = rptStatistics.streamName;
	  this.modeOfExecution = rptStatistics.modeOfExecution;
  }
  public String getInsKey()
  {
    return this.insKey;
  }

  public void setInsKey(String insKey)
  {
    this.insKey = insKey;
  }

  public String getClassName()
  {
    return this.className;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public String getStreamName()
  {
    return this.streamName;
  }

  public void setStreamName(String streamName)
  {
    this.streamName = streamName;
  }

  public String getModeOfExecution()
  {
    return this.modeOfExecution;
  }

  public void setModeOfExecution(String modeOfExecution)
  {
    this.modeOfExecution = modeOfExecution;
  }
}
