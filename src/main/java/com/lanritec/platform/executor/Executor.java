package com.lanritec.platform.executor;

import com.lanritec.platform.executor.jobscheduler.JobSchedulerCleanUpRegistry;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorCleanUpRegistry;

/**
 * Entry point exposing the job scheduler service and the cleanup registries for job schedulers and
 * queue processors.
 */
public interface Executor {

  /**
   * Gets the job scheduler manager
   *
   * @return JobSchedulerService job scheduler service.
   */
  JobSchedulerService getJobSchedulerManager();

  /**
   * Gets the registry of job scheduler cleanup handlers
   *
   * @return JobSchedulerCleanUpRegistry job scheduler cleanup registry
   */
  JobSchedulerCleanUpRegistry getJobSchedulerCleanUpRegistry();

  /**
  * Gets the registry of queue processor cleanup handlers
  *
  * @return QueueProcessorCleanUpRegistry queue processor cleanup registry
  */
  QueueProcessorCleanUpRegistry getQueueProcessorCleanUpRegistry();
}
