/*
 * Batch task that is both Runnable and EngineRunnable. It is queued through
 * IAgent.queueBatchAsyncLoad and can be removed by key through IAgent.removeBatchRequestorTask.
 * Besides its id and start and finish checks, it runs a hook against an IPRThread and records its
 * creation time and error state.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public abstract interface IBatchRequestorTask extends Runnable, EngineRunnable
{
  public static final String VERSION = ModuleVersion.register("$Id: IBatchRequestorTask.java 191361 2016-05-06 10:11:28Z DeveloperG $");

  public abstract String getId();

  public abstract boolean hasFinished();

  public abstract boolean preventStart();

  public abstract boolean performTaskHook(IPRThread aThread);

  public abstract boolean getStatus();

  public abstract long getCreatedTimeMillis();

  public abstract void setErrorStatus(boolean aIsError, String aMessage, Throwable aThrowable);

  public abstract Throwable getErrorObject();

  public abstract String getErrorMessage();
}
