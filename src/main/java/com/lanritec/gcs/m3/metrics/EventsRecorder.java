/*
 * Consumer of GC events that can also find an earlier event within a sliding window; accept
 * defaults to doing nothing, and snapshots default to a placeholder.
 */
package com.lanritec.gcs.m3.metrics;

import com.lanritec.gcs.m3.GCEvent;

import java.util.Optional;
import java.util.function.Consumer;

public interface EventsRecorder extends Consumer<GCEvent> {
	Optional<GCEvent> getPreviousEvent(GCEvent event, long slidingWindowInMillis);
	
	void close();
	
	@Override
	default void accept(GCEvent event) {};
	
	default String getMetricsSnapshot() {
		return "<NOT_SUPPORTED>";
	}
	
}
