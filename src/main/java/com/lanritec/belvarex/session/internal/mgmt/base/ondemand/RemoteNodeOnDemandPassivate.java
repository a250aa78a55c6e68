/*
 * Job run on the target node by the cluster remote executor. It looks the requestor up in this
 * node's registry and passivates it through PRNodeImpl only if it is found, then reports the
 * outcome as a PassivateResponse.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.ondemand;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;

/**
 * Runs on the node that holds the requestor: passivates it from this node's local requestor
 * registry so the asking node can activate it from passivation storage.
 */
public class RemoteNodeOnDemandPassivate implements Job<PassivateRequest, PassivateResponse>
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private static LogHelper oLog = new LogHelper("OnDemandPassivation");

   @Override
   public PassivateResponse execute(PassivateRequest jobData)
   {
      if (oLog.isDebugEnabled())
      {
         oLog.debug("Attempt to passivate requestor for another node: " + jobData.getRequestorId());
      }
      PRRequestor requestor = NodeRequestorMgt.retrieveRequestor(jobData.getRequestorId(), false);
      if (requestor == null)
      {
         // No passivation is tried when the requestor is not held here, and the caller sees
         // NOT_FOUND.
         return new PassivateResponse(PassivateResponse.PassivateStatus.NOT_FOUND);
      }
      PRNodeImpl.getInstance().passivateRequestor(jobData.getRequestorId());
      // PASSIVATED is returned once passivateRequestor returns without throwing; an exception from
      // it propagates out of execute.
      return new PassivateResponse(PassivateResponse.PassivateStatus.PASSIVATED);
   }

}
