/*
 * Declares the contract only: implementations add scheduler shutdown to the subsystem provider
 * contract.
 */
package com.lanritec.belvarex.asynexecutor.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The engine's provider of asynchronous execution: a subsystem provider (with its thread and
 * requestor state constructors) that also stops the job scheduler when the node shuts down.
 */
public interface PRAsyncExecutorProvider extends SubsystemProvider
{
  /**
   * Interface fields are implicitly public static final, so this registration runs when the
   * interface is initialized.
   */
  String VERSION = ModuleVersion.register("$Id: PRAsyncExecutorProvider.java $");

  /**
   * Shuts the job scheduler down; with aWaitForJobsCompletion the call returns only once the
   * scheduled jobs have ended.
   */
  void shutdownJobScheduler(boolean aWaitForJobsCompletion);
}
