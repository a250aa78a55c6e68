/*
 * Caller side of on-demand passivation. It wraps a PassivateRequest in a PRPCTask that names
 * RemoteNodeOnDemandPassivate, submits it through the cluster remote executor to the request's
 * target node, and blocks on the returned future. There are three outcomes: the remote
 * PassivateResponse, null when the two-second wait runs out, or an Exception wrapping any other
 * failure. getExecutor is the only place the executor is obtained.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.ondemand;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.remoteexecution.RemoteExecutionAdapters.PRLegacyRemoteExecutor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Caller-side helper that sends a passivate job to the node holding a requestor and waits a bounded time for the answer.
 */
public class RemoteNodeOnDemandPassivateStub
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static LogHelper oLog = new LogHelper("OnDemandPassivation");

  /**
   * Callers block for at most 2 seconds per passivation before giving up.
   */
  private static final long TIMEOUT_DURATION = 2L;
  private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

  public RemoteNodeOnDemandPassivateStub()
  {
  }

  /**
   * Executes the passivate request on the target node of the request. Method returns null when no response is received
   * within the timeout.
   * 
   * @throws Exception
   */
  public PassivateResponse executeCommand(PassivateRequest passivateRequest) throws Exception
  {    
    // The request object itself is the task payload, so it is serialised to the target node.
    PRPCTask remoteNodePassivateRequestorTask = new PRPCTask(RemoteNodeOnDemandPassivate.class.getName(), passivateRequest);
    // The job is addressed by class name, so RemoteNodeOnDemandPassivate must be loadable on the
    // target node.
    ListenableFuture<PassivateResponse> future = getExecutor().executeOnNode(remoteNodePassivateRequestorTask,
        passivateRequest.getTargetNodeUUID());
    if (oLog.isDebugEnabled())
    {
      oLog.debug("RemoteNodeOnDemandPassivate executing on node: " + passivateRequest.getTargetNodeUUID());
    }
    PassivateResponse response = null;

    // The 2 seconds are wrapped in a Duration so that the same value feeds future.get and the
    // timeout log line.
    Duration duration = Duration.create(TIMEOUT_DURATION, TIMEOUT_UNIT);
    try
    {
      response = future.get(duration.getTime(), duration.getTimeUnit());
      // Only logged; a cancelled future still returns whatever response was read.
      if (future.isCancelled())
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("RemoteNodeOnDemandPassivate cancelled for Requestor: " + passivateRequest.getRequestorId()+
            " on node: " +passivateRequest.getTargetNodeUUID());
        }
      }
      return response;
    }
    catch (TimeoutException te)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("RemoteNodeOnDemandPassivateStub timeout making request. "+ duration);
      }
    }
    catch (Exception ex)
    {
      // Any other failure, including interruption or a remote exception, is rewrapped so callers
      // see one message with the cause attached.
      throw new Exception("Remote node is not reachable.", ex);
    }
    return null;
  }

  /**
   * Protected so a subclass can supply a different executor; it is looked up again on every
   * executeCommand call.
   */
  protected PRLegacyRemoteExecutor getExecutor()
  {
    // Constructed from Pega Modules Service
    return PRModulesProvider.get().getPRClusterRemoteExecutionAdapter();
  }

}
