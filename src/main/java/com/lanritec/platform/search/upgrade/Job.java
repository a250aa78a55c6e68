/*
 * Names the two search jobs, each holding a fixed job-name string returned by getJobName.
 */
package com.lanritec.platform.search.upgrade;

public enum Job
{
  UPGRADE("pySearchUpgrade"),
  MIGRATION("template");

  private final String jobName;

  private Job(String jobName)
  {
    this.jobName = jobName;
  }

  public String getJobName()
  {
    return jobName;
  }
}
