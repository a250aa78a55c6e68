/*
 * Chooses the tracer queue manager once, at class load, and builds one event queue per target id.
 * The static block reads the "tracer/queue/type" setting, but only to log an error when it is not
 * "header"; the header manager is set up in every case. createQueue returns a HeaderEventQueue
 * bound to that manager. If that fails with an IOException, it returns a small in-memory queue
 * that holds a FAIL event instead. The other static methods pass their calls to the shared
 * manager.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.io.IOException;
import java.util.Set;

public class TracerQueueFactory {

    private static final String VERSION = ModuleVersion.register("$Id: TracerQueueFactory.java 106950 2014-09-30 09:36:05Z aroe $");
    private static final LogHelper oLog = new LogHelper(TracerQueueFactory.class);

    public static final String QUEUE_TYPE_MEMORY = "memory";
    public static final String QUEUE_TYPE_HEADER = "header";
    public static final String QUEUE_TYPE_FILE = "file";

    private static TracerEventQueueManager manager;
    private static final String queueType;
    
    static {
        // The default is QUEUE_TYPE_HEADER, so a missing setting logs nothing.
        String typeFromSettings = PREngineProvider.getExec().getSettings().getSetting("tracer/queue/type", QUEUE_TYPE_HEADER);
        if (!typeFromSettings.equals(QUEUE_TYPE_HEADER)) {
        	oLog.error("The Tracer queue type " + typeFromSettings + " is deprecated; using Header Only queue");
        }
        
        // Both fields are set to header whatever the setting says, so "memory" and "file" only
        // lead to the error log above.
        manager = new HeaderEventQueueManager();
        queueType = QUEUE_TYPE_HEADER;
    }

    public static TracerEventQueue createQueue(String targetId, boolean abbreviateEvents) {
        TraceEvent error = null;
        try {
            // This cast always succeeds because the static block only ever assigns a
            // HeaderEventQueueManager.
            return new HeaderEventQueue(targetId, (HeaderEventQueueManager)manager);
        } catch (IOException e) {
            oLog.error("Could not create header based queue.", e);
            error = new TraceEvent();
            error.setStepMethod("Could not start tracer");
            error.setStepStatusTextInfo("FAIL", "Could not create header based queue: " + e.getMessage());
            error.setEventType("Queue");
            error.setStackTrace(StackTrace.getStackTrace(e));
            // The error event is put into the queue before disable() is called, so a client
            // reading this queue gets the failure and its stack trace rather than no queue at all.
            TracerEventQueue queue = new InMemoryEventQueue(2); 
            queue.putEvent(error);
            queue.disable();
            return queue;
        }
    }

    public static boolean destroyQueue(String targetId) {
        boolean result = true;
        if(manager != null) {
            // The assignment inside the condition keeps the manager's answer in result; with no
            // manager the method returns true.
            if (!(result = manager.destroyQueue(targetId))) {
                oLog.error("Could not delete tracer session for: " + targetId);
            }
        }
        return result;
    }

    public static OutputStreamBuilder createBuilder(String targetId) {
        if (manager != null)
            return manager.createBuilder(targetId);
        // Returns null when there is no manager.
        return null;
    }

    // The manager reports false if it can't delete the queues.
    public static void destroyAllQueues() {
        if(manager != null) {
			if(!manager.destroyAllQueues()) {
				oLog.error("Could not destroy all tracer queues at startup.");
			}
        }
    }

    public static void destroySessionlessQueues(Set<String> protectedList, long curTime, long timeout) {
        if(manager != null) {
			if(!manager.destroySessionlessQueues(protectedList, curTime, timeout)) {
			}
        }
    }

    public static String getEvent(String targetRequestorId, int event) throws IOException{
        if(manager != null) {
            return manager.getEvent(targetRequestorId, event);
        }
        // Returns null when there is no manager.
        return null;
    }

    public static void setTracerFileDumpEnabled(boolean isTracerEnabled, boolean isDumpingEnabled) {
        // Unlike the other forwarders, this one does not check manager for null first.
        manager.setTracerFileDumpEnabled(isTracerEnabled, isDumpingEnabled);
    }
}
