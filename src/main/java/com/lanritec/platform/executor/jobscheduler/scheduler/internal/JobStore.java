package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Job Store interface, which provides various operations for job stores. An in memory implementation of this interface is used to store jobs that are scheduled to run on the local node, and a Distributed
 * map implemenation is used for storing the jobs that run across a cluster.
 */
public interface JobStore
{
  /**
   * Store a job to run locally on this node
   * @param jobRunTime the JobRunTime object
   * @param recurrencePattern tbe recurrence pattern
   * @return true for successful store
   */
  boolean storeJob( JobRunTime jobRunTime, RecurrencePattern recurrencePattern );

  /**
   * removing locally scheduled job
   * @param jobRunTime jobRunTime
   * @return true if the job was removed
   */
  boolean removeJob( JobRunTime jobRunTime );

  /**
   * retrieve a job by id from the local store
   * @param jobId tp retrieve
   * @return jobruntime
   */
  JobRunTime retrieveJobByJobId( String jobId );

  /**
   * removing all locally scheduled jobs
   */
  void clearAll();

  /**
   * Get all the job-ids of all the jobs scheduled across the cluster.
   * @return job id's of all the jobs that are scheduled on the cluster, map of node and list of jobs accounted for.
   */
  Map<String, List<String>> getAllScheduledJobWithNodeId();
/**
 * Accessor for the job runtime information of a job scheduled on a given cluster node.
 * @param jobId the job id
 * @param nodeId the node id of cluster node
 * @return the job runtime information
 */
JobRunTime getscheduledInfoFor( String jobId, String nodeId );

/**
 * if a job has been disabled temporarily, the job cancellation might be under transit.
 * @return true if job temporarily disabled,
 * @param jobId unique identifier of the job
 */
boolean isJobTemporarilyDisabled( String jobId );

/**
 * @return the distributed map of jobs, if there is one.
 */
  Optional<DistributedMap<String, JobRunTime>> findDistributedMap();

  /**
   * Recurrence pattern the job was stored with through storeJob.
   */
  RecurrencePattern getRecurrencePattern( String iJobId );

  /**
   * cleanup jobs scheduled on a node
   *
   * @param nodeId - node
   */
  void clearAllScheduledJobsOfNode( String nodeId );

  /**
   * retrieve number of jobs scheduled on the current node
   * @return - number of jobs
   */
  int getCountOfScheduledJobsOnCurrentNode();

}
