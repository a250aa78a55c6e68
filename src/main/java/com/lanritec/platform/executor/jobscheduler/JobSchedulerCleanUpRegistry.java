/*
 * Single-method contract that takes an executor service to register as a listener.
 */
package com.lanritec.platform.executor.jobscheduler;

import java.util.concurrent.ExecutorService;

public abstract interface JobSchedulerCleanUpRegistry
{
  public abstract void addListener(ExecutorService executorService);
}
