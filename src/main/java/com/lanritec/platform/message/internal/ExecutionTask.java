/*
 * Pairs one queued message with its source key and the processor whose callback map it reads; run
 * looks up the handler for the source only when it runs, so the queue holds data alone and the
 * handler is chosen late.
 */
package com.lanritec.platform.message.internal;

import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;

/**
 * One received message waiting in the callback processor's queue: when run, it hands the message
 * to the callback registered for its source. The creation time (nanoseconds) gives the time the
 * message waited in the queue.
 */
class ExecutionTask implements Runnable
{
  private final CallbackProcessor mProcessor;
  private final String mSource;
  private final Serializable mMessage;
  private final long mCreationTime;

  ExecutionTask(CallbackProcessor aProcessor, String aSource, Serializable aMessage)
  {
    mProcessor = aProcessor;
    mSource = aSource;
    mMessage = aMessage;
    // System.nanoTime only measures elapsed time, so this value means something only when
    // subtracted from another nanoTime reading in the same JVM.
    mCreationTime = System.nanoTime();
  }

  public Serializable getMessage()
  {
    return mMessage;
  }

  public long getCreationTime()
  {
    return mCreationTime;
  }

  @Override
  public void run()
  {
    // If the callback for the source was removed after the task was queued, the lookup gives null
    // and the message is logged and dropped.
    MessageHandler handler = mProcessor.mCallbacks.get(mSource);
    if (handler == null)
    {
      CallbackProcessor.oLog.warn("No callback registered for %s; message dropped", mSource);
      return;
    }
    try
    {
      handler.onMessage(mMessage);
    }
    catch (RuntimeException e)
    {
      // Runtime failures of the callback are logged here and go no further than run.
      CallbackProcessor.oLog.error(e, "Callback for %s failed", mSource);
    }
  }
}
