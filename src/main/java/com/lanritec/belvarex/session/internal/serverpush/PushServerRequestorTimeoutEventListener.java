/*
 * Sends a timed-out error advice to a browser requestor's portals through the PushHandler given at
 * construction, whenever the AFTER_TIMEOUT requestor event fires.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;

public class PushServerRequestorTimeoutEventListener implements RequestorLifeCycleEventListener
{
   private static final String VERSION = ModuleVersion.register("$Id:$");

   private static final LogHelper oLog = new LogHelper(PushServerRequestorTimeoutEventListener.class);

   PushHandler mPushHandler;

   public PushServerRequestorTimeoutEventListener(PushHandler aPushHandler)
   {
      mPushHandler = aPushHandler;
   }

   @Override
   public Event getEvent()
   {
      return RequestorLifeCycleEventListener.Event.AFTER_TIMEOUT;
   }

   @Override
   public void performEventAction(IPRRequestor aRequestor)
   {
      if (!"BROWSER".equals(aRequestor.getTypeName()))
      {
         oLog.debug("Not advicing close websocket connection as the requestor is not a browser requestor: %s ", aRequestor.getId());
         return;
      }

      String requestorId = aRequestor.getId();

      // An associate requestor's advice is addressed to its main requestor ID, so the portals held
      // under the main requestor receive the timeout; a main requestor uses its own ID.
      if (aRequestor.isAssociateRequestor())
      {
         requestorId = aRequestor.getMainRequestorId();
      }

      oLog.debug("Sending error message to all the portals of a requestor. Operator: [%s], Requestor: [%s], Main Requestor Id: [%s], Message: [%s]",
            aRequestor.getAuthentication().getUserName(), aRequestor.getId(), aRequestor.getMainRequestorId(),
            PushEngineErrorCode.REQUESTOR_TIMEDOUT.getDescription());
      // Only the advice is sent here; subscriptions are left untouched, and non-browser requestors
      // never reach this call.
      mPushHandler.sendErrorAdvice(PushEngineErrorCode.REQUESTOR_TIMEDOUT, requestorId);
   }
}
