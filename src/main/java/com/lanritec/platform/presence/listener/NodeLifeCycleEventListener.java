/*
 * Event-bus subscriber that reacts to node cleanup events. For each such event it asks the
 * injected presence lifecycle manager to clear the presence sessions of the event's node. Other
 * event types are ignored.
 */
package com.lanritec.platform.presence.listener;

import com.google.inject.Inject;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.presence.NodeLifeCycleEvent;
import com.lanritec.platform.presence.PresenceLifeCycleEventManager;

public class NodeLifeCycleEventListener implements EventSubscriber {

	private static final String VERSION = ModuleVersion.register("$Id: $");
	
	@SuppressWarnings("unused")
	private static final LogHelper oLog = new LogHelper(NodeLifeCycleEventListener.class);
	
	@SuppressWarnings("unused")
	private String LOCK_PREFIX ="CounterForLock-";
	
	private PresenceLifeCycleEventManager mPresenceLifeCycleEventManager;
	
	@Inject
	public NodeLifeCycleEventListener(PresenceLifeCycleEventManager aPresenceLifeCycleEventManager){
		this.mPresenceLifeCycleEventManager = aPresenceLifeCycleEventManager;
	}
	
	@Override
	public void onEvent(Object event) {
		// Any event that is not a NodeLifeCycleEvent throws ClassCastException here.
		NodeLifeCycleEvent lifeCycleEvent = (NodeLifeCycleEvent)event;
		// Comparing from the constant side means a null event type is simply skipped.
		if(NodeLifeCycleEvent.EventType.NODES_CLEANUP.equals(lifeCycleEvent.getEventType())){
			mPresenceLifeCycleEventManager.clearPresenceSessionsFromNode(lifeCycleEvent.getNodeId());
		}
	}

}
