/*
 * Publishes diagnostic events to an event bus, using each event type's name as a topic. When a
 * handler manager is given, the constructor has it register handlers on the same bus before any
 * publish can run. Events whose toggle is off are dropped; the rest are posted once with all their
 * topic names.
 */
package com.lanritec.platform.diagnostic;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.internal.IEventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of {@link Diagnostic}.
 */
public class DiagnosticImpl implements Diagnostic {

	
	/** Version identifier */
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	private IEventBus eventBus;
	private EventHandlerManager eventHandlerManager;
	
	@Inject
	public DiagnosticImpl(IEventBus eventBus, EventHandlerManager aEventHandlerManager) {
		super();
		this.eventBus = eventBus;
		this.eventHandlerManager = aEventHandlerManager;
		// A null manager leaves handler registration on this bus to others.
		if (eventHandlerManager != null) {
			eventHandlerManager.registerHandlers(eventBus);
		}
	}


	@Override
	public <E extends Payload> void publish(Event<E> anEvent) {
		if(!anEvent.isEnabled()){
			return;
		}

		ArrayList<String> topics = new ArrayList<String>(getTopicsFromEvent(anEvent));
		eventBus.post(anEvent, topics.toArray(new String[] {}));
	}


	private <E extends Payload> Collection<? extends String> getTopicsFromEvent(Event<E> anEvent) {
		// Checked only after the toggle test, so a disabled event with no types returns silently,
		// while an enabled one throws IllegalArgumentException. Types CLUSTER_ERROR and
		// CLUSTER_TOPOLOGY give the topics "ClusterError" and "ClusterTopology".
		Preconditions.checkArgument(!anEvent.getEventTypes().isEmpty());
		List<String> result = new ArrayList<String>();
		for (EventType et : anEvent.getEventTypes()) {
			result.add(et.getName());
		}
		return result;
	}

}
