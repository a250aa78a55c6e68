/*
 * Checked exception that collects JobSchedulerEventProcessingException instances through add and
 * hands them out through getExceptions, keeping insertion order, duplicates and nulls.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventProcessingException;

import java.util.LinkedList;
import java.util.List;

public class JobSchedulerNotificationException extends Exception
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  private final List<JobSchedulerEventProcessingException> exceptions = new LinkedList<>();

  public JobSchedulerNotificationException( final String message )
  {
    super( message );
  }

  public void add( final JobSchedulerEventProcessingException e )
  {
    this.exceptions.add( e );
  }

  /**
   * Returns the internal list itself rather than a copy, so a caller's changes to it also change
   * what this exception holds.
   */
  public List<JobSchedulerEventProcessingException> getExceptions()
  {
    return exceptions;
  }
}
