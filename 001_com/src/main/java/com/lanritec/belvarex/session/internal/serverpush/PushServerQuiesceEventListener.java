/*
 * Reacts to node run-state events from the event bus. When the state equals quiesceComplete, it
 * gets the push handler from the factory and sends the NODE_QUIESCE_COMPLETE error advice; any
 * other state is logged and ignored.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.session.external.serverpush.PushException;

/**
 * Sends the close advice to all the clients connected to this node
 * once the node reaches the quiesce complete state.
 */
public class PushServerQuiesceEventListener implements EventSubscriber{
	private static final String VERSION = ModuleVersion.register("$Id: PushServerQuiesceEventListener.java 205507 2016-07-27 11:31:42Z ChrisTaylor $");
	
	private static final LogHelper oLog = new LogHelper(PushServerQuiesceEventListener.class);

	@Override
	public void onEvent(Object runState) {
		// The event is compared with equals against the enum constant, so a null or non-RunState
		// event takes the ignore branch.
		if(!PegaNode.RunState.quiesceComplete.equals(runState)){
			oLog.debug("Node is not in Quiesce complete state. State: %s ",runState);
			return;
		}
		try{
			PushHandler pushHandler = PushServerFactory.INSTANCE.getHandler();
			oLog.debug("Send close advice to all connected clients. Error: [%s] ",PushEngineErrorCode.NODE_QUIESCE_COMPLETE.getDescription());
				pushHandler.sendErrorAdvice(PushEngineErrorCode.NODE_QUIESCE_COMPLETE);
		}
		catch(PushException e){
			// A PushException from the try block is only logged, so the event publisher sees no
			// error.
			oLog.error("Failed to get push server instance. %s ",e);
		}
		
	}
	
	
}
