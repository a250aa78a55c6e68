package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Wraps a scheduled executor and remembers the future of each delayed job, so the job can be
 * cancelled later by its id.
 */
public class ScheduledExecutorWrapperService implements ScheduledService
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * Number of threads to set in initialization of executorService
   */
  public static final EnvironmentSetting<Integer> JOBSCHEDULER_THREADS = EnvironmentSettings.env( "initialize/jobscheduler/threadpoolsize", 15, EnvironmentSettings.describe( "Number of Threads For JobScheduler" ) );

  /**
   * Name for job scheduler thread used for setting name in thread factory
   */
  public static final String JOB_SCHEDULER_NAME = "JOBSCHEDULER_THREAD_%d";

  /**
   * system executor
   */
  private final ScheduledExecutorService delegate;

  /**
   * futures of the scheduled jobs, keyed by upper-cased job id
   */
  private final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledFutures;

  /**
   * Message logger
   */
  private LogHelper oLog;

  /**
   * Builds its own pool sized from configuration and using daemon threads.
   */
  @Inject
  public ScheduledExecutorWrapperService( Configuration configuration )
  {
    scheduledFutures = new ConcurrentHashMap<>();
    oLog = new LogHelper( ScheduledExecutorWrapperService.class );
    // The cast holds only because the line above creates a ScheduledThreadPoolExecutor; with the
    // policy set to false, delayed tasks are dropped on shutdown instead of still running.
    delegate = new ScheduledThreadPoolExecutor( getThreadPoolSize( configuration ), getThreadFactory() );
    ( ( ScheduledThreadPoolExecutor ) delegate ).setExecuteExistingDelayedTasksAfterShutdownPolicy( false );
  }

  /**
   * Takes an executor supplied from outside; the shutdown policy above is not applied to it.
   */
  @VisibleForTesting
  public ScheduledExecutorWrapperService( ScheduledExecutorService executor )
  {
    scheduledFutures = new ConcurrentHashMap<>();
    oLog = new LogHelper( ScheduledExecutorWrapperService.class );
    delegate = executor;
  }

  /**
   * instance of job to be run immediately
   * @param scheduledJob instance of job to be run
   */
  @Override
  public void scheduleAdhocRun( JobRunTime scheduledJob )
  {
    // Ad hoc runs are not recorded in scheduledFutures, so remove() cannot cancel them.
    delegate.schedule( scheduledJob, 0, TimeUnit.MILLISECONDS );
  }

  /**
   * instance of job to be run after a specified duration
   * @param scheduledJob instance of job to be run
   * @param delay duration in aUnit, or in milliseconds when aUnit is null
   * @param aUnit optional
   */
  @Override
  public void schedule( JobRunTime scheduledJob, long delay, TimeUnit aUnit )
  {
    // The delay is read in aUnit; when aUnit is not given it is read as milliseconds.
    ScheduledFuture<?> scheduledFuture = delegate.schedule( scheduledJob, delay, aUnit != null ? aUnit : TimeUnit.MILLISECONDS );
    // Ids are upper-cased so lookups ignore case; a second schedule under the same id replaces the
    // stored future, and the older one can no longer be cancelled.
    scheduledFutures.put( scheduledJob.getJobId().toUpperCase(), scheduledFuture );
  }

  @Override
  public void remove( JobRunTime scheduledJob )
  {
    // Looks the future up with the same upper-casing as schedule; the entry is left in the map
    // after cancelling.
    ScheduledFuture<?> scheduledFuture = scheduledFutures.get( scheduledJob.getJobId().toUpperCase() );
    if(scheduledFuture != null)
    {
      // Passing false lets a run that has already started finish; only runs that are still pending
      // are stopped.
      scheduledFuture.cancel( false );
    }
  }

  /**
   * shutdown the executor and cancel all scheduled future
   * @param waitForJobsCompletion waitForJobsCompletion
   */
  @Override
  public void shutdown( boolean waitForJobsCompletion )
  {
    delegate.shutdown();
    if( waitForJobsCompletion )
    {
      try
      {
        // In practice this waits until every running job ends.
        delegate.awaitTermination( Integer.MAX_VALUE, TimeUnit.SECONDS );
      }
      catch ( InterruptedException e )
      {
        oLog.error( "caught interrupted exception while waiting for jobs to complete", e );
      }
      finally
      {
        // Also reached after an interrupt, so pending work is cut off rather than waited for.
        if( !delegate.isTerminated() )
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "force shutdown executor service now as it is is not terminated." );
          }
          delegate.shutdownNow();
        }
      }
    }
    // Clears the futures whether or not the executor has stopped.
    scheduledFutures.clear();
  }

  /**
   * retrieve number of threads to be used by scheduler
   * @param config current configuration instance
   * @return number of threads in thread pool
   */
  private int getThreadPoolSize( Configuration config )
  {
    return config.get( JOBSCHEDULER_THREADS );
  }

  /**
   * thread to be used by scheduler
   * @return
   * thread to be used by scheduler
   */
  private ThreadFactory getThreadFactory()
  {
    // The %d is filled in with a running thread number, for example JOBSCHEDULER_THREAD_0; daemon
    // threads do not keep the JVM alive.
    return new ThreadFactoryBuilder().setNameFormat( JOB_SCHEDULER_NAME ).setPriority( Thread.NORM_PRIORITY ).setDaemon(true).build();
  }



}
