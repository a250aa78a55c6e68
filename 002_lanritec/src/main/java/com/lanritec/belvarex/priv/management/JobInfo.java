/*
 * Holds a serializable snapshot of one job: its name, status text, execution and failure counts,
 * total execution time, last and next run dates, run flag, where it runs, node classification and
 * handle. All values are set once by the constructor and are only read back through getters, with
 * no checks or conversions.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class JobInfo implements Serializable
{
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    /**
     * Runs ModuleVersion.register once, when the class is initialised, and keeps the string it
     * returns.
     */
    public static final String VERSION = ModuleVersion.register("$Id: JobInfo.java 0 2019-10-10 14:59:46Z - $");
    private static final long serialVersionUID = 1L;
    private final String jobName;
    private final int totalJobExecutions;
    private final String jobStatus;
    private final long totalExecutionTime;
    private final Date lastRunTime;
    private final Date nextRunTime;
    private final int totalFailedExecutions;
    private final boolean jobRunStatus;
    private final String runsOn;
    private final Set<String> nodeClassification;
    private final String handle;
   
    /**
     * Takes each value as given, with no null or range checks; failure count, run flag and runsOn
     * come after the two dates.
     */
    public JobInfo(String aJobName, int aTotalJobExecutions, String aJobStatus, long aTotalExecutionTime,
      Date aLastRunTime, Date aNextRunTime, int totalFailedExecutions, boolean jobRunStatus, String runsOn,
        Set<String> nodeClassification, String handle)
    {
      jobName = aJobName;
      totalJobExecutions = aTotalJobExecutions;
      jobStatus = aJobStatus;
      totalExecutionTime = aTotalExecutionTime;
      lastRunTime = aLastRunTime;
      nextRunTime = aNextRunTime;
      this.totalFailedExecutions = totalFailedExecutions;
      this.jobRunStatus = jobRunStatus;
      this.runsOn = runsOn;
      // Keeps the caller's Set and Date objects themselves, so later changes to them show through
      // the getters.
      this.nodeClassification = nodeClassification;
      this.handle = handle;
    }
   public String getJobName()
    {
      return jobName;
    }

    
    public int getTotalJobExecutions()
    {
      return totalJobExecutions;
    }

    
    public String getJobStatus()
    {
      return jobStatus;
    }

    
    public long getTotalExecutionTime()
    {
      return totalExecutionTime;
    }

    
    public Date getLastRunTime()
    {
      return lastRunTime;
    }

    
    public Date getNextRunTime()
    {
      return nextRunTime;
    }

    
    public int getTotalFailedExecutions()
    {
      return totalFailedExecutions;
    }

    
    public boolean isJobRunStatus()
    {
      return jobRunStatus;
    }

	
    /**
     * Getter name differs from its field: returns runsOn.
     */
    public String getJobRunsOn()
    {
      return runsOn;
    }

	
    public Set<String> getNodeClassification()
    {
      return nodeClassification;
    }

    public String getHandle()
    {
        return handle;
    }
}
