/*
 * Holds the job scheduler service and the two cleanup registries given by Guice injection, and
 * returns them unchanged from the Executor getters, so all callers of one instance share the same
 * three objects.
 */
package com.lanritec.platform.executor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.Executor;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerCleanUpRegistry;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorCleanUpRegistry;

public class ExecutorImpl implements Executor {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final JobSchedulerService jobSchedulerManager;
  private final JobSchedulerCleanUpRegistry jobSchedulerCleanUpRegistry;
  private final QueueProcessorCleanUpRegistry queueProcessorCleanUpRegistry;

  /**
   * No null checks are made here, so each getter returns exactly what was passed in.
   */
  @Inject
  public ExecutorImpl(final JobSchedulerService jobSchedulerManager,
      final JobSchedulerCleanUpRegistry jobSchedulerCleanUpRegistry,
      final QueueProcessorCleanUpRegistry queueProcessorCleanUpRegistry) {
    this.jobSchedulerManager = jobSchedulerManager;
    this.jobSchedulerCleanUpRegistry = jobSchedulerCleanUpRegistry;
    this.queueProcessorCleanUpRegistry = queueProcessorCleanUpRegistry;
  }

  @Override
  public JobSchedulerService getJobSchedulerManager() {
    return jobSchedulerManager;
  }

  @Override
  public JobSchedulerCleanUpRegistry getJobSchedulerCleanUpRegistry() {
    return jobSchedulerCleanUpRegistry;
  }

  @Override
  public QueueProcessorCleanUpRegistry getQueueProcessorCleanUpRegistry() {
    return queueProcessorCleanUpRegistry;
  }
}
