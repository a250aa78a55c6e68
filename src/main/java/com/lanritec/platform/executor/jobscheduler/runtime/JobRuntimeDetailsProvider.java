/*
 * Declares lookups for job runtimes: one by job id, one by job id and node id, a map from string
 * keys to string lists, and a count for the current node.
 */
package com.lanritec.platform.executor.jobscheduler.runtime;

import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.List;
import java.util.Map;

public interface JobRuntimeDetailsProvider {

  JobRunTime getJobRunTimeByJobId(String jobId);

  Map<String, List<String>> getAllScheduledJobWithNodeId();

  JobRunTime getJobRunTimeOfANode(String jobId, String nodeId);

  int getCountOfScheduledJobsOnCurrentNode();
}
