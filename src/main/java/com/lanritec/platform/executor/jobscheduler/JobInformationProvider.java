/*
 * Declares lookups over scheduled jobs: summaries of all resolved jobs, one job's node types, its
 * enabled status, and one job's summary.
 */
package com.lanritec.platform.executor.jobscheduler;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.Set;

public interface JobInformationProvider
{
  static final String VERSION = "$Id:$";
  
  Map<String, JobSummary> getAllResolvedJobsInfo();
    
  Set<String> getAssociatedNodeTypes(String jobId);
  
  boolean isJobRuleStatusEnabled(String jobName);
  
  Optional<JobSummary> getJobSummary(String jobName);
}
