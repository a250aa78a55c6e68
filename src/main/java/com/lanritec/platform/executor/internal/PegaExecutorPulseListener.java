/*
 * Fans one pulse event out to a fixed list of listeners, each guarded by its own predicate, in
 * list order.
 */
package com.lanritec.platform.executor.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;

import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

class PegaExecutorPulseListener implements PulseListener {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static LogHelper oLog = new LogHelper(PegaExecutorPulseListener.class.getSimpleName()); 
	
	private final List<Pair<Predicate<PulseEvent>, PulseListener>> listeners;

	PegaExecutorPulseListener(final Iterable<Pair<Predicate<PulseEvent>, PulseListener>> listeners) {
		// Copies into an immutable list, so later changes to the caller's iterable do not affect
		// dispatch.
		this.listeners = ImmutableList.copyOf(listeners);
	}

	@Override
	public void processPulseEvent(final PulseEvent event) {

		listeners.stream()
				.filter(listenerEntry -> listenerEntry.getKey().test(event))
				.map(Pair::getValue)
				.forEach(listener -> {
					// A local event's exception is rethrown after logging, which ends the stream
					// and skips the remaining listeners; for a remote-node event the loop moves on
					// to the next listener.
					try{
						listener.processPulseEvent(event);
					}catch(RuntimeException e){
						// Failures on events from remote nodes are only logged
						oLog.error(e, "Unexpected event processing issue.\n%s", event);
						if(!event.isFromARemoteNode()){
							throw e;
						}
					}
				});
	}
}
