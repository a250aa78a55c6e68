/*
 * Declares the queue operations that TracerQueueFactory forwards its static calls to: building an
 * OutputStreamBuilder for a target id, destroying one, all or sessionless queues, reading one
 * event as a string, and switching tracer file dumping.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.io.IOException;
import java.util.Set;

public interface TracerEventQueueManager {
    public static final String VERSION = ModuleVersion.register("$Id: TracerEventQueueManager.java 106950 2014-09-30 09:36:05Z aroe $");
	boolean destroyQueue(String targetId);
	OutputStreamBuilder createBuilder(String targetId);
	boolean destroyAllQueues();
	boolean destroySessionlessQueues(Set<String> protectedList, long curTime, long timeout);
    String getEvent(String targetRequestorId, int event) throws IOException;
    void setTracerFileDumpEnabled(boolean isTracerEnabled,boolean isDumpingEnabled);
}
