package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

/**
 * Decorator for a {@link JobExecutionTemplate} that will reschedule itself after completion.
 *
 */
public class ScheduledJobDecorator extends JobRunTimeDecorator
{
  /**
   * Fixed serial version; the scheduler field is transient and comes back as null after
   * deserialization.
   */
  private static final long serialVersionUID = 3422796098517943736L;

  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * Recurrence pattern defined for this job
   */
  private final RecurrencePattern recurrencePattern;

  /**
   * scheduler service.
   */
  transient final SchedulerService scheduler;

  /**
   * job store to figure out the location of the job.
   */
  private JobStore jobStore;

  /**
   * objects that will carry the lock for any possible locking strategy on a ongoing job.
   */
  private LockSpportUtil lockSpportUtil;




  public ScheduledJobDecorator( final JobExecutionTemplate decorator, final RecurrencePattern recurrencePattern, final SchedulerService scheduler, JobStore jobStore, LockSpportUtil lockSpportUtil )
  {
    super();
    this.decorator = decorator;
    this.recurrencePattern = recurrencePattern;
    this.scheduler = scheduler;
    this.jobStore =  jobStore;
    this.lockSpportUtil =  lockSpportUtil;
  }

  @Override
  public void afterExecute( final JobRunTime job )
  {
    // The status has to be read before super.afterExecute, which may change it.
    boolean wasExecuted = job.getStatus() == JobStatus.RUNNING;

    super.afterExecute( job );

    // The snapshot is prepared before rescheduling, so nextRunStart set in reschedule is included
    // in the completion notice.
    final JobRuntimeInfoBuilder jobRuntimeBuilder = prepareJobRuntimeInfo( this );
    reschedule( job, jobRuntimeBuilder );

    // Only runs that were actually executing trigger the completion notice.
    if(wasExecuted)
    {
      notifyJobCompleted( scheduler, jobRuntimeBuilder.build() );
    }
  }

  /**
   * reschedule this job, it should still be around and in a waiting/paused state for next pattern run.
   *
   * @param job
   * @param jobRuntimeBuilder
   */
  protected void reschedule( final JobRunTime job, final JobRuntimeInfoBuilder jobRuntimeBuilder )
  {
    // Only a decorator that has not been cancelled recurs; otherwise the stored copy of the job
    // decides what happens.
    if( fitForNextRun( job.getJobId() ) )
    {
      jobRuntimeBuilder.nextRunStart( recurrencePattern.getNextRunTime() );
      if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
        JOBSCHEDULER_LIFECYCLE_LOGGER.debug( "Rescheduling job[" + getJobId() + "]" );
      // to re-run, the status feild must be reset.
      reset();
      // reset() must come before reSchedule, since the job can run again only after its status is
      // cleared.
      scheduler.reSchedule( job.getJobId(),  recurrencePattern);
    }
    else
    {
      // if it was only paused, re-schedule it again
      JobRunTime currentJob = jobStore.retrieveJobByJobId(  job.getJobId() );
      // A stored copy that is cancelled, or back at NEW (paused), is handled; in any other state
      // the job is not run again.
      if (currentJob != null && (currentJob.isCancelled() || JobStatus.NEW.equals(currentJob.getStatus())))
      {
          // it would seem it was cancelled, check whether it was cancelled.
          LockSpportUtil.LockObject lock = lockSpportUtil.LockFor( job.getJobId() );

          // The per-id lock serializes this decision with other holders of the same job id; close
          // in finally releases its count even if the scheduler throws.
          try
          {

            // cancelled jobs should really be just cancelled.
            synchronized ( lock )
            {
              if ( currentJob.isCancelled() )
              {
                scheduler.cancelJob( job.getJobId() );
              }
              else
              if (JobStatus.NEW.equals(currentJob.getStatus()))
              {
                // A paused job resumes with the pattern held in the store, not this decorator's
                // own pattern.
                scheduler.reSchedule( job.getJobId(), jobStore.getRecurrencePattern(job.getJobId()) );
              }
            }
          }
          finally
          {
            lock.close();
          }
      }
    }
  }

  /**
   * is this job fit for the next scheduled job to run, could be a place for general verification.
   *
   * @param jobName to check for the possible future run
   * @return not cancelled for now
   */
  @VisibleForTesting
  boolean fitForNextRun(final String jobName)
  {
      // jobName is not used; only this decorator's cancelled flag is checked.
      return !isCancelled();
  }

  public RecurrencePattern getRecurrencePattern()
  {
    return recurrencePattern;
  }

  @Override
  public String toString()
  {
    return createStringHelper().toString();
  }

  @Override
  protected MoreObjects.ToStringHelper createStringHelper()
  {
    return super.createStringHelper().add( "recurrencePattern", recurrencePattern );
  }


}
