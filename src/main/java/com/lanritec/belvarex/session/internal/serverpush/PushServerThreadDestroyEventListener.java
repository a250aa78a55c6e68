/*
 * Clears a browser requestor's push subscriptions for one thread just before that thread is
 * destroyed. It does this through the push service of the current session's push component.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.serverpush.PushComponent;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.internal.mgmt.base.ThreadLifeCycleEventListener;

public class PushServerThreadDestroyEventListener implements ThreadLifeCycleEventListener
{
   private static final String VERSION = ModuleVersion.register("$Id: PushServerThreadDestroyEventListener.java 202275 2016-07-07 09:53:08Z JohnRoe $");

   private static final LogHelper oLog = new LogHelper(PushServerThreadDestroyEventListener.class);

   @Override
   public Event getEvent()
   {
      return ThreadLifeCycleEventListener.Event.BEFORE_DESTROY;
   }

   @Override
   public void performEventAction(IPRThread aThread)
   {
      PRRequestor requestor = aThread.getRequestor();

      // Does nothing unless push has started for the session and the thread's requestor is a
      // browser requestor.
      if (PREngineProvider.getSession().isPushStarted() && "BROWSER".equals(requestor.getTypeName()))
      {
         try
         {
            // clear the thread subscriptions of a thread
            PushComponent pushProvider = PREngineProvider.getSession().getPushComponent();
            // Passes the requestor ID and the thread name, the same two keys under which
            // subscriptions are grouped per thread.
            pushProvider.getPushService().unsubscribeAll(requestor.getId(), aThread.getName());
         }
         catch (PushException e)
         {
            // A failure to reach the push service is logged, and the listener returns normally.
            oLog.error("Failed to clear push subscriptions before thread[%s] destroy. ", aThread.getName(), e);
         }
      }

   }
}
