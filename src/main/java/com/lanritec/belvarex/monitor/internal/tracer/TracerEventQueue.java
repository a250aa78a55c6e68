package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Event queue backing one tracer session; reads advance a cursor separate from the stored events.
 */
public interface TracerEventQueue {
    String VERSION = ModuleVersion.register("$Id: TracerEventQueue.java 45992 2013-02-08 18:20:26Z jsmith $");

    /**
     * Add a trace event to the queue
     * @param event the event to add
     */
    void putEvent(TraceEventBase event);

    /**
     * Get the next event of interest from the queue
     */
    TraceEventBase getEvent();

    /**
     * Reset the read location back to the earliest available event of interest
     */
    void resetQueue();

    /**
     * Returns the number of unread events (does not guarantee that those events are still in the queue)
     */
    int getDepth();

    /**
     * Returns true if this queue is below an error threshold and no longer writing to disk
     */
    public boolean isDisabled();

    /**
     * Stops accepting events, instead returning a fail event; used to fail gracefully.
     */
    void disable();
    
    /**
     * Returns true if there are no unread events available (does not guarantee if there are any events of interest)
     */
    boolean isEmpty();

    /**
     * Returns approximate size of queue on disk
     */
    long getApproximateSize();
    
    /**
     * Close the queue. Used when ending tracer sessions
     */
    void close();
    
    /**
     * Returns the queue's implementation.
     */
    String getType();
    
    /**
     * Returns a System.currentTimeMillis() time of the last time an event was fetched from the
     * queue. If no event has ever been fetched, returns -1. Does not mean the fetched event was
     * of interest.
     * @return last time an event was fetched, in ms, or -1.
     */
    long getLastRead();
    
}
