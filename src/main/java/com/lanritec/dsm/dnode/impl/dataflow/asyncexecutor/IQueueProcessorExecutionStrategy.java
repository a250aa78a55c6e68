package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;

/**
 * Queue Processor execution contracts.
 * <ul>
 * <li>{@link #init} sets up data for the execution.</li>
 * <li>{@link #before} executed at the start of the execution</li>
 * <li>{@link #run} executed to run the queue processor</li>
 * <li>{@link #after} cleanup, executed at the end of the execution</li>
 * </ul>
 */
public interface IQueueProcessorExecutionStrategy {

  String COPYRIGHT = "Copyright (c) 2019 Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: $");

  /**
   * A negative value is passed as the lock attempt count. What it means is up to the lock code
   * that reads it.
   */
  static final int REQUESTOR_LOCK_ATTEMPTS = -1;
  /**
   * delay between the lock attempts
   */
  static final long REQUESTOR_LOCK_INTERVAL = TimeUnit.SECONDS.toMillis(1);

  /**
   * Executes the queue processor by going through all the execution cycles
   */
  void execute();

  /**
   * Executed at the start of the execution
   */
  void before();

  /**
   * Runs the queue processor
   */
  void run();

  /**
   * Cleanup, executed at the end of the execution
   */
  void after();

  /**
   * sets up data for the execution.
   */
  void init();
}
