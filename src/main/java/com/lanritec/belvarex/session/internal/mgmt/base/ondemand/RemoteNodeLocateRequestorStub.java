/*
 * Client side of the locate query. It wraps the request in a cluster task that names
 * RemoteNodeLocateRequestor, submits it to the request's target node through the cluster remote
 * executor, and waits up to two seconds for the answer. A timeout gives null, and any other
 * failure while waiting is rethrown as a generic exception. Callers must therefore handle three
 * outcomes: a response, null, or an exception.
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

public class RemoteNodeLocateRequestorStub
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static LogHelper oLog = new LogHelper("OnDemandPassivation");

  /**
   * With TIMEOUT_UNIT this gives the two-second wait applied to each call.
   */
  private static final long TIMEOUT_DURATION = 2L;
  private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

  public RemoteNodeLocateRequestorStub()
  {
  }

  /**
   * Executes the locate request on the target node of the request. Method returns null when no response is received
   * within the timeout.
   * 
   * @throws Exception
   */
  public LocateResponse executeCommand(LocateRequest locateRequest) throws Exception
  {    
    // The task names the job class rather than holding an instance, and carries the serializable
    // request as its data.
    PRPCTask remoteNodeLocateRequestorTask = new PRPCTask(RemoteNodeLocateRequestor.class.getName(), locateRequest);
    ListenableFuture<LocateResponse> future = getExecutor().executeOnNode(remoteNodeLocateRequestorTask,
        locateRequest.getTargetNodeUUID());
    if (oLog.isDebugEnabled())
    {
      oLog.debug("RemoteNodeLocateRequestor executing on node: " + locateRequest.getTargetNodeUUID());
    }
    LocateResponse response = null;

    Duration duration = Duration.create(TIMEOUT_DURATION, TIMEOUT_UNIT);
    try
    {
      response = future.get(duration.getTime(), duration.getTimeUnit());
      if (future.isCancelled())
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("RemoteNodeLocateRequestor cancelled for Requestor: " + locateRequest.getRequestorId()+
            " on node: " +locateRequest.getTargetNodeUUID());
        }
      }
      return response;
    }
    catch (TimeoutException te)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("RemoteNodeLocateRequestorStub timeout making request. "+ duration);
      }
    }
    catch (Exception ex)
    {
      // Any failure other than a timeout, such as an interrupted wait or a failed remote run, is
      // wrapped here with its cause kept.
      throw new Exception("Remote node is not reachable.", ex);
    }
    return null;
  }

  /**
   * Protected so that a subclass can supply a different executor.
   */
  protected PRLegacyRemoteExecutor getExecutor()
  {
    // Constructed from Pega Modules Service
    return PRModulesProvider.get().getPRClusterRemoteExecutionAdapter();
  }

}
