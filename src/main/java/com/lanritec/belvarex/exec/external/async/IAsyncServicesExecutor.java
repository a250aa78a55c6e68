package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;

/**
 * Interface used for the Core Component which takes care of the Services Execution. It provides
 * the basic & the most important methods needed for the execution of this feature.
 * 
 */
public interface IAsyncServicesExecutor
{
  static final String VERSION =ModuleVersion.register("$Id: IAsyncServicesExecutor.java 69724 2013-09-24 19:19:02Z MarkStone $");

  /**
   * If true, the engine's Batch Requestor Thread Pool will be used.
   */
  public static final boolean oUseEngineBatchThreadPool = PREngineProvider.getExec().getSettings().getAsBoolean("asyncservices/usebatchthreadpool", false);

  /**
   * Shuts down the executor.
   */
  void shutdown();

  /**
   * Primary Method for running any service. Uses the abstrated out Wrapper Objects which implements service specific
   * needs and Runnable interfaces.
   * @param aServiceTask
   */
  public void execute(IBatchRequestorTask aServiceTask);

  /**
   * @return The longest time a task waited in the queue.
   */
  public double getLongestQueueWaitTime();

  /**
   * @return The maximum load seen on the Pool.
   */
  public int getMaxLoadOnPool();

  /**
   * Resets the longest queue wait time.
   */
  public void resetLongestQueueWaitTime();

  /**
   * Resets the maximum load seen on the Pool.
   */
  public void resetMaxLoadOnPool();
}
