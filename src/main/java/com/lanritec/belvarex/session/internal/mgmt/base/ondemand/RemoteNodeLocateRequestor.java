/*
 * Job that runs on the target node. It looks up the request's requestor ID in that node's
 * requestor management and turns the outcome into a FOUND or NOT_FOUND response. The stub in this
 * package submits it by class name.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.ondemand;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;

public class RemoteNodeLocateRequestor implements Job<LocateRequest, LocateResponse>
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private static LogHelper oLog = new LogHelper("OnDemandPassivation");

   @Override
   public LocateResponse execute(LocateRequest jobData)
   {
      if (oLog.isDebugEnabled())
      {
         oLog.debug("Attempt to locate requestor from another node: " + jobData.getRequestorId());
      }
      // Any non-null requestor counts as found, and null gives NOT_FOUND; the false flag is passed
      // to the lookup unchanged.
      PRRequestor requestor = NodeRequestorMgt.retrieveRequestor(jobData.getRequestorId(), false);
      if (requestor != null)
      {
         return new LocateResponse(LocateResponse.LocateStatus.FOUND);
      }
      else
      {
         return new LocateResponse(LocateResponse.LocateStatus.NOT_FOUND);
      }
   }

}
