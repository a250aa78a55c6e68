package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;

/**
 * This listener listens to EXPLICIT_DESTROY event of requestors and triggers the clean up of requestor's all push
 * subscriptions.
 * <p>
 * Additionally, when a main (non-associate) requestor is destroyed, an error message is sent to the portals of the
 * requestor indicating that the main requestor no longer exists.
 *
 */
public class PushServerRequestorDestroyEventListener implements RequestorLifeCycleEventListener
{
   private static final String VERSION = ModuleVersion.register("$Id: PushServerRequestorPassivationEventListener.java 205507 2016-07-27 11:31:42Z JohnRoe $");

   private static final LogHelper oLog = new LogHelper(PushServerRequestorDestroyEventListener.class);

   private PushService mPushService;
   private PushHandler mPushHandler;

   public PushServerRequestorDestroyEventListener(PushService aPushService, PushHandler aPushHandler)
   {
      mPushService = aPushService;
      mPushHandler = aPushHandler;
   }

   @Override
   public Event getEvent()
   {
      return RequestorLifeCycleEventListener.Event.EXPLICIT_DESTROY;
   }

   @Override
   public void performEventAction(IPRRequestor aRequestor)
   {
      // Requestors that are not browsers are left alone: no unsubscribe and no advice.
      if (!"BROWSER".equals(aRequestor.getTypeName()))
      {
         oLog.debug("Not unsubscribing the push subscriptions as the requestor is not a browser requestor: %s ", aRequestor.getId());
         return;
      }
      oLog.debug("Trigger event for un-subscribe for requestor: " + aRequestor.getId());
      // Subscriptions are removed before the error advice is sent, so the advice is not raced by
      // pushes on the old subscriptions.
      mPushService.unsubscribeAll(aRequestor.getId());

      // if a main requestor is destroyed, notify its portals with an error advice.
      if (!aRequestor.isAssociateRequestor())
      {
         // Associate requestors are cleaned up without any advice; only a main requestor's
         // destruction is reported to its portals.
         sendRequestorDestroyErrorResponse(aRequestor.getId(), PushEngineErrorCode.REQUESTOR_DESTROYED);
      }
   }

   private void sendRequestorDestroyErrorResponse(String aRequestorId, PushEngineErrorCode aErrorCode)
   {
      oLog.debug("Sending error message to all the portals of a requestor. Requestor: [%s] Message: [%s]", aRequestorId, aErrorCode.getDescription());

      mPushHandler.sendErrorAdvice(aErrorCode, aRequestorId);
   }
}
