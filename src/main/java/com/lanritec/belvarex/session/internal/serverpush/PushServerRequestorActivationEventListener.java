/*
 * Restores a browser requestor's push subscriptions after it is reactivated. Registered for the
 * AFTER_ACTIVATE requestor event, it hands the requestor's passivated subscriptions and ID to the
 * PushService given at construction.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;

/**
 * This listener listens to AFTER_ACTIVATE event of requestors and triggers the resubscription of passivated subscriptions. 
 * 
 */
public class PushServerRequestorActivationEventListener implements RequestorLifeCycleEventListener
{
   private static final String VERSION = ModuleVersion.register("$Id: PushServerRequestorActivationEventListener.java 205507 2016-07-27 11:31:42Z JohnRoe $");

   private static final LogHelper oLog = new LogHelper(PushServerRequestorActivationEventListener.class);

   /**
    * Both collaborators are supplied by the code that registers this listener and are not
    * null-checked here.
    */
   IPRNode mNode;
   PushService mPushService;

   public PushServerRequestorActivationEventListener(IPRNode aNode, PushService aPushService)
   {
      mNode = aNode;
      mPushService = aPushService;
   }

   @Override
   public Event getEvent()
   {
      return RequestorLifeCycleEventListener.Event.AFTER_ACTIVATE;
   }

   @Override
   public void performEventAction(IPRRequestor aRequestor)
   {
      // Non-browser requestors are skipped, and so is every requestor while the node is in quiesce
      // state, so no subscriptions are re-created then.
      if (!"BROWSER".equals(aRequestor.getTypeName()) || mNode.isInQuiesceState())
      {
         oLog.debug("Not re-subscribing the push subscriptions as the requestor is not a browser requestor or node is in Quiesce state: %s ", aRequestor.getId());
         return;
      }
      
      oLog.debug("Trigger event for re-subscription of passivated push subscriptions for requestor ID %s ", aRequestor.getId());
      // The whole passivated list goes over in one call together with the requestor ID; this
      // listener keeps no state between events.
      mPushService.activateSubscriptions(aRequestor.getPassivatedRequestorSubscriptions(), aRequestor.getId());
   }
}
