package com.lanritec.belvarex.asynexecutor.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.util.Map;

/**
 * Subsystem provider of the async executor: builds the state objects of asynchronously run
 * threads and requestors and shuts down the job scheduler.
 */
public interface PRAsyncExecutorProvider
  extends SubsystemProvider
{
  public static final String VERSION = ModuleVersion.register("$Id: PRAsyncExecutorProvider.java $");

  public PRThreadState ctorPRThreadState(IPRThread aThread);

  public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext);

  public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext);

  /**
   * Shuts the job scheduler down; when waitForJobsCompletion is true, waits for the scheduled
   * jobs to end.
   */
  public void shutdownJobScheduler(boolean waitForJobsCompletion);
}
