package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 
 * This class holds the information of JobScheduler instances at a common place.
 * 
 */
public class JobInfo implements Serializable {

  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * All fields are final and set once in the constructor, so an instance does not change after it
   * is built except through the objects it holds.
   */
  private static final long serialVersionUID = 1L;

  /** Current ruleset version of the Job Scheduler instance */
  private final String ruleSet;

  /** If the current ruleset version of the Job Scheduler instance is locked */
  private final boolean isRulesetLocked;

  /** Name of the Job Scheduler instance */
  private final String jobName;

  /** Schedule of the Job Scheduler instance */
  private final String schedule;

  /** Total number of job executions on the Job Scheduler instance */
  private final int totalJobExecutions;

  /** State of the current Job Scheduler instance */
  private final String jobStatus;

  /** Total execution time of the Job Scheduler instance */
  private final long totalExecutionTime;

  /** Date when the Job Scheduler instance last ran */
  private final Date lastRunTime;

  /** Date when the Job Scheduler instance was supposed to run next */
  private final Date nextRunTime;

  /** Number of times the Job Scheduler instance run has failed */
  private final int totalFailedExecutions;

  /** State of the Job Scheduler instance last executed job */
  private final boolean jobRunStatus;

  /** Identifies where the current Job Scheduler instance ran */
  private final String runsOn;

  /**
   * Stored and returned as passed, with no copy, so the caller's set and this object share changes
   * and the value may be null.
   */
  private final Set<String> nodeClassification;

  private final String handle;

  /**
   * 
   * Instantiates a new job info.
   * 
   * @param ruleSet
   *          the rule set
   * @param isRulesetLocked
   *          the ruleset locked
   * @param aJobName
   *          the job name
   * @param schedule
   *          the schedule
   * @param aTotalJobExecutions
   *          the total job executions
   * @param aJobStatus
   *          the job status
   * @param aTotalExecutionTime
   *          the total execution time
   * @param aLastRunTime
   *          the last run time
   * @param aNextRunTime
   *          the next run time
   * @param totalFailedExecutions
   *          the total failed executions
   * @param jobRunStatus
   *          the success status
   * @param runsOn
   *          the runs on
   * @param nodeClassification
   *          the node classification
   * @param handle
   *          the handle
   */
  public JobInfo(String ruleSet, boolean isRulesetLocked, String aJobName, String schedule, int aTotalJobExecutions,
      String aJobStatus, long aTotalExecutionTime, Date aLastRunTime, Date aNextRunTime, int totalFailedExecutions,
      boolean jobRunStatus, String runsOn, Set<String> nodeClassification, String handle) {

    // Nothing is validated; null strings, null dates and negative counts are kept as given.
    this.ruleSet = ruleSet;
    this.isRulesetLocked = isRulesetLocked;
    this.jobName = aJobName;
    this.schedule = schedule;
    this.totalJobExecutions = aTotalJobExecutions;
    this.jobStatus = aJobStatus;
    this.totalExecutionTime = aTotalExecutionTime;
    // The Date objects are kept by reference; changing one outside changes what the getters
    // report.
    this.lastRunTime = aLastRunTime;
    this.nextRunTime = aNextRunTime;
    this.totalFailedExecutions = totalFailedExecutions;
    this.jobRunStatus = jobRunStatus;
    this.runsOn = runsOn;
    this.nodeClassification = nodeClassification;
    this.handle = handle;
  }

  /**
   * Getters
   * 
   */

  public String getRuleSet() {
    return ruleSet;
  }

  public boolean isRulesetLocked() {
    return isRulesetLocked;
  }

  public String getSchedule() {
    return schedule;
  }

  public String getJobName() {
    return jobName;
  }

  public int getTotalJobExecutions() {
    return totalJobExecutions;
  }

  public String getJobStatus() {
    return jobStatus;
  }

  public long getTotalExecutionTime() {
    return totalExecutionTime;
  }

  public Date getLastRunTime() {
    return lastRunTime;
  }

  public Date getNextRunTime() {
    return nextRunTime;
  }

  public int getTotalFailedExecutions() {
    return totalFailedExecutions;
  }

  /**
   * True or false for the last run, per the field comment, not the overall job state held in
   * jobStatus.
   */
  public boolean isJobRunStatus() {
    return jobRunStatus;
  }

  /**
   * Getter name differs from the field runsOn.
   */
  public String getJobRunsOn() {
    return runsOn;
  }

  public Set<String> getNodeClassification() {
    return nodeClassification;
  }

  public String getHandle() {
    return handle;
  }

}
