/*
 * Implements the async executor provider without any state of its own. initialize does nothing,
 * and the three state factory methods return null. shutdownJobScheduler hands off to the job
 * scheduler obtained from the platform modules provider.
 */
package com.lanritec.belvarex.session.internal.asyncexecutor;

import com.lanritec.belvarex.asynexecutor.external.PRAsyncExecutorProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Map;

public class PRAsyncExecutorProviderImpl extends SubsystemProviderImpl  implements PRAsyncExecutorProvider
{
  private static final String VERSION = ModuleVersion.register("$Id: PRAsyncExecutorProviderImpl.java 96391 2014-07-03 11:09:17Z DevUserD $");  
  /**
   * This provider has nothing to initialize.
   */
  public void initialize()
  {
  }


  /**
   * @see PRAsyncExecutorProvider#ctorPRThreadState
   */
  public PRThreadState ctorPRThreadState(IPRThread aThread)
  {
    // Callers receive null instead of a thread state object.
    return null;
  }

  /** 
   * @see PRAsyncExecutorProvider#ctorPRRequestorState
   */
  public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    return null;
  }
  
  /** 
   * @see PRAsyncExecutorProvider#ctorSyncPRRequestorState
   */
  public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    return null;
  }
  
	public void shutdownJobScheduler(boolean waitForJobsCompletion) 
	{
		// The flag selects exactly one call: true calls awaitTerminationAfterShutdown, and false
		// calls shutDown.
		if(waitForJobsCompletion)
		{
			PRModulesProvider.get().getJobScheduler().awaitTerminationAfterShutdown();
		}
		else
		{
			PRModulesProvider.get().getJobScheduler().shutDown();
		}
	}

}
