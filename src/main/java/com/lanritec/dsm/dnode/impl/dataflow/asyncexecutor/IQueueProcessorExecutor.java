package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;

/**
 * Common interface to be implemented to execute Queue Processor. Every implementation which want to implement their own execution policy must implement this interface.
 */
public interface IQueueProcessorExecutor {

  String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: $");

  /**
   * Implementations receive the queue processor's info and state pages along with the tools of the
   * running thread.
   */
  void execute(PublicAPI tools, ClipboardPage infoPage, ClipboardPage statePage) throws QueueProcessorException;

}
