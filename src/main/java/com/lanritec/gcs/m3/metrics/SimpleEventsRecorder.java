package com.lanritec.gcs.m3.metrics;

import com.lanritec.gcs.m3.GCEvent;
import com.lanritec.gcs.m3.MemoryPool;
import com.lanritec.gcs.m3.MemoryRegion;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps a single reference event per region, one for tenured and one for the young generation, so
 * callers can compare a new GC against an earlier one within a time window.
 */
public class SimpleEventsRecorder implements EventsRecorder {
	private static final Logger log = LogManager.getLogger(SimpleEventsRecorder.class);	
	
	protected static final MemoryPool OLD_POOL = MemoryPool.getTenuredPool();
	protected static final MemoryPool YOUNG_POOL = MemoryPool.getEdenPool();
	
	private final AtomicReference<GCEvent> previousOldRegionEvent = new AtomicReference<>();
	private final AtomicReference<GCEvent> previousNewRegionEvent = new AtomicReference<>();
	
	public Optional<GCEvent> getPreviousEvent(GCEvent newEvent, long slidingWindowInMillis) {
		// Every collector whose region is not TENURED shares the young-region slot.
		AtomicReference<GCEvent> prevEv = MemoryRegion.TENURED == newEvent.getCollector().getRegion() ?
				previousOldRegionEvent : previousNewRegionEvent;
		
		// Returns the value held before the update: null on the first call, or the kept event, or
		// the one just replaced.
		GCEvent e = prevEv.getAndUpdate(old -> {			
			if (old == null) {
				//nothing to remember
			} else if (newEvent.getMeasureTimeInMillis() - old.getMeasureTimeInMillis() > slidingWindowInMillis) {
				//event outside the interesting sliding window
			} else if (newEvent.getUsedBytesAfterGC(OLD_POOL) < old.getUsedBytesAfterGC(OLD_POOL)) {
				//not interested in logs with improving situation
			} else {
				return old; //keep the existing event to report back
			}
			
			//update the old event with the new one
			log.trace("> Saving newEvent: [{}]", newEvent);
			// Stores a copy so that later changes to the caller's event do not change the stored
			// reference.
			return GCEvent.copy(newEvent); //keep the new event
			
		});
		
		log.trace("< Returning Event: [{}]", e);
		
		return Optional.ofNullable(e);
	}
	
	/**
	 * lazySet gives no immediate visibility guarantee to other threads, which is acceptable for
	 * this clear.
	 */
	public void close() {
		//at least signal for GC that necessary cleanup may happen
		previousOldRegionEvent.lazySet(null);
		previousNewRegionEvent.lazySet(null);
	}
}
