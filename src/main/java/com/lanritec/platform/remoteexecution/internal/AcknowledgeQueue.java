/*
 * Holds one DelayQueue of TimeoutTask entries, created once at construction; RequestManager takes
 * it through the getter and adds its acknowledgement, retry and job timeout tasks to it.
 */
package com.lanritec.platform.remoteexecution.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.internal.management.TimeoutTask;

import java.util.concurrent.DelayQueue;

public class AcknowledgeQueue {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private  DelayQueue<TimeoutTask> ackTimeoutQueue;

  @Inject
  public AcknowledgeQueue() {
    this.ackTimeoutQueue = new DelayQueue<>();
  }

  public DelayQueue<TimeoutTask> getAckTimeoutQueue() {
    return this.ackTimeoutQueue;
  }
}
