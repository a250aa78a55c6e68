package com.lanritec.platform.executor.queueprocessor.internal;

/**
 * It is responsible for getting messages from System-Delayed-System queue and process them.
 */
public interface QueueProcessorDelayedMessageService
{

  /**
   * Reads and processes messages waiting on the System-Delayed-System queue.
   */
  public void processMessages();

  /**
   * Defragments the System-Delayed-System queue.
   */
  public void defragSysDelayedQueue();

}
