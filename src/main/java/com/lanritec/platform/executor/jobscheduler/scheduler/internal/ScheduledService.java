package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.concurrent.TimeUnit;

/**
 * Schedules job runs and lets them be removed, and shuts down the executor behind them.
 */
public interface ScheduledService
{

  /**
   *
   * @param scheduledJob - instance of job to be scheduled
   * @param delay - time period after which job is scheduled
   * @param aUnit - {@link TimeUnit}
   */
  void schedule( JobRunTime scheduledJob, long delay, TimeUnit aUnit );

  /**
   * shutdown the {@link ScheduledService}
   * @param waitForJobsCompletion - wait for jobs completion, before shutdown
   */
  void shutdown( boolean waitForJobsCompletion );

  /**
   * remove job from being scheduled
   * @param scheduledJob - instance of job to be scheduled
   */
  void remove( JobRunTime scheduledJob );

  /**
   * schedule job to run immediately
   * @param scheduledJob - instance of job to be scheduled
   */
  void scheduleAdhocRun( JobRunTime scheduledJob );
}
