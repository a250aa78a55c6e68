/*
 * Registers diagnostic event handlers on a bus by running a fixed pair of registrars in order,
 * remote execution first and cluster second. Each registrar receives the bus together with the
 * configuration injected at construction.
 */
package com.lanritec.platform.diagnostic;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.eventhandler.registrar.ClusterHandlerRegistrar;
import com.lanritec.platform.diagnostic.eventhandler.registrar.EventHandlerRegistrar;
import com.lanritec.platform.diagnostic.eventhandler.registrar.RemoteExecutionHandlerRegistrar;
import com.lanritec.platform.diagnostic.internal.DiagnosticConfiguration;
import com.lanritec.platform.diagnostic.internal.IEventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link IEventHandlerManager}.
 */
public class EventHandlerManager implements IEventHandlerManager {

	/** Version identifier */
	private static final String VERSION = ModuleVersion.register("$Id$");

	final DiagnosticConfiguration config;
	
	@Inject
	public EventHandlerManager(DiagnosticConfiguration config) {
		this.config = config;
	}
	
	/**
	 * New registrar instances are built on each call, so none are kept between registerHandlers
	 * calls.
	 */
	private EventHandlerRegistrar[] getRegistrars() {
		List<EventHandlerRegistrar> registrars = new ArrayList<>();
		registrars.add(new RemoteExecutionHandlerRegistrar());
		registrars.add(new ClusterHandlerRegistrar());
		return registrars.toArray(new EventHandlerRegistrar[registrars.size()]);
	}
	
	@Override
	public void registerHandlers(IEventBus eventBus) {

		for (EventHandlerRegistrar registrar: getRegistrars()) {
			registrar.registerHandlers(eventBus, config);
		}
	}
}
