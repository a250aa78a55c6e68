/*
 * Reacts to node run-state events by telling every client connected to the push handler to close
 * once the node reaches the quiesce-complete state. The handler is fetched from PushServerFactory
 * when the event arrives.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.session.external.serverpush.PushException;

/**
 * This listener gets called when the push server node receives the 'quiesce complete' message; a close advice is sent
 * to all connected clients.
 *
 */
public class PushServerQuiesceEventListener implements EventSubscriber
{
   private static final String VERSION = ModuleVersion.register("$Id: PushServerQuiesceEventListener.java 205507 2016-07-27 11:31:42Z JohnRoe $");

   private static final LogHelper oLog = new LogHelper(PushServerQuiesceEventListener.class);

   @Override
   public void onEvent(Object runState)
   {
      // Any other run state, including null, is only logged and ignored.
      if (!PegaNode.RunState.quiesceComplete.equals(runState))
      {
         oLog.debug("Node is not in Quiesce complete state. State: %s ", runState);
         return;
      }

      try
      {
         PushHandler pushHandler = PushServerFactory.INSTANCE.getHandler();
         oLog.debug("Send close advice to all connected clients. Error: [%s] ",
               PushEngineErrorCode.NODE_QUIESCE_COMPLETE.getDescription());
         pushHandler.sendErrorAdvice(PushEngineErrorCode.NODE_QUIESCE_COMPLETE);
      }
      catch (PushException e)
      {
         // Reached when the engine is uninitialized or not started; the error is logged and the
         // event is otherwise dropped.
         oLog.error("Failed to get push server instance. %s ", e);
      }
   }
}
