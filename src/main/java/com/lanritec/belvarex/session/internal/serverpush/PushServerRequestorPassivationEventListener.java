package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;
import com.lanritec.platform.web.Web;

import java.util.List;

/**
 * This subscriber is responsible in executing logic at 3 places! 1. It checks if the node is in QC state; if quiescing,
 * have no operation on the push engine by returning. 2. If the node is QC complete, trigger an error event to portals of
 * that requestor. 3. If the node is active, then continue logic as seen below in this JavaDoc comment.
 * <p>
 * This listener listens to AFTER_PASSIVATE event of requestors and triggers the clean up of passivated subscriptions.
 * <p>
 * Sends a message to the portal of the requestor notifying that the requestor no longer exists. Response is sent only
 * if the requestor is passivated and not associate requestor.
 *
 */
public class PushServerRequestorPassivationEventListener implements RequestorLifeCycleEventListener
{
   private static final String VERSION = ModuleVersion.register("$Id: PushServerRequestorPassivationEventListener.java 205507 2016-07-27 11:31:42Z JohnRoe $");

   private static final LogHelper oLog = new LogHelper(PushServerRequestorPassivationEventListener.class);

   IPRNode mNode;
   PushService mPushService;
   PushHandler mPushHandler;
   Web mWebModule;

   public PushServerRequestorPassivationEventListener(IPRNode aNode, PushService aPushService, PushHandler aPushHandler, Web aWebModule)
   {
      mNode = aNode;
      mPushService = aPushService;
      mPushHandler = aPushHandler;
      mWebModule = aWebModule;
   }

   @Override
   public Event getEvent()
   {
      return RequestorLifeCycleEventListener.Event.AFTER_PASSIVATE;
   }

   @Override
   public void performEventAction(IPRRequestor aRequestor)
   {
      if (!"BROWSER".equals(aRequestor.getTypeName()))
      {
         oLog.debug("Not unsubscribing the push subscriptions as the requestor is not a browser requestor: %s ", aRequestor.getId());
         return;
      }
      // Associate requestors keep their subscriptions here; their cleanup is driven from the main
      // requestor further down.
      if (aRequestor.isAssociateRequestor())
      {
         oLog.debug("Not unsubscribing the push subscriptions for associate requestor %s", aRequestor.getId());
         return;
      }

      // While quiescing, passivation leaves the push engine untouched, so clients stay connected
      // until quiesce completes.
      if (mNode.isInQuiesceState())
      {
         return;
      }

      // Once quiesce is complete the client is only told to close; subscriptions are not
      // unsubscribed on this path.
      if (mNode.isQuiesceComplete())
      {
         oLog.debug("Send error message to close the connectons of all requestors as the node is in Quiesce complete state. Requestor: [%s] ", aRequestor.getId());
         sendPassivationErrorResponse(aRequestor.getId(), PushEngineErrorCode.NODE_QUIESCE_COMPLETE);
         return;
      }

      String requestorId = aRequestor.getId();
      oLog.debug("Trigger event for un-subscribe for requestor: " + requestorId);
      // The advice goes out before unsubscribing, while the portal subscriptions still exist for
      // routing it.
      sendPassivationErrorResponse(requestorId, PushEngineErrorCode.REQUESTOR_PASSIVATED);
      mPushService.unsubscribeAll(requestorId);

      // This is always true here, because associate requestors already returned above.
      if (!aRequestor.isAssociateRequestor())
      {
         unsubscribeAllAssociateRequestorSubscriptions(aRequestor.getId());
      }
   }

   private void unsubscribeAllAssociateRequestorSubscriptions(String aMainRequestorId)
   {
      // The associate requestors registered for the main requestor are cleaned up too, so none of
      // their subscriptions outlive the passivated main requestor.
      List<String> allARs = mWebModule.getAssociateRequestorManagerContainer().getAssociateRequestors(aMainRequestorId);
      allARs.forEach(arId -> {
         oLog.debug("Main Requestor [%s] got passivated, unsubscribing AR's [%s] subscriptions", aMainRequestorId, arId);
         mPushService.unsubscribeAll(arId);
      });
   }

   private void sendPassivationErrorResponse(String aRequestorId, PushEngineErrorCode aErrorCode)
   {
      oLog.debug("Sending error message to all the portals of a requestor. Requestor: [%s] Message: [%s]", aRequestorId, aErrorCode.getDescription());

      mPushHandler.sendErrorAdvice(aErrorCode, aRequestorId);
   }
}
