/*
 * Read-only view of one scheduled job: scope, status, rule set and its lock, schedule, name, node
 * classification, startup flag and handle. JobInformationProviderImpl builds one from a job
 * config.
 */
package com.lanritec.platform.executor.jobscheduler;

import java.util.Set;

public abstract interface JobSummary
{
  public static final String VERSION = "$Id:$";
  
  public abstract String getJobScope();
  
  public abstract String getJobStatus();
  
  public abstract String getRuleSet();
  
  public abstract boolean isRulesetLocked();
  
  public abstract String getSchedule();
  
  public abstract String getName();
  
  public abstract Set<String> getNodeClassification();
  
  public abstract boolean isStartup();
  
  public abstract String getHandle();
}
