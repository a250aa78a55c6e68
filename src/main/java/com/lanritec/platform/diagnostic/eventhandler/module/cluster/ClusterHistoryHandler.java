package com.lanritec.platform.diagnostic.eventhandler.module.cluster;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.eventhandler.EventHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This handler writes every received event to the cluster history log. The event is written as JSON when debug logging is
 * enabled for the event's own class, otherwise only its message is written.
 */
public class ClusterHistoryHandler implements EventHandler<Event> {

    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final LogHelper oLog = new LogHelper(EventType.CLUSTER_HISTORY.getName());

    private static final ConcurrentHashMap<Class, LogHelper> eventLoggers = new ConcurrentHashMap<Class, LogHelper>();

    public ClusterHistoryHandler() {
        super();
    }

    @Override
    public void onMessage(Event event) {
        // Check and put are not atomic, so two threads may both create a logger for the same
        // class; the later put wins, which is harmless.
        if (!eventLoggers.keySet().contains(event.getClass())) {
            eventLoggers.put(event.getClass(), new LogHelper(event.getClass()));
        }
        // The per-class logger only decides the format: its debug level selects JSON, but output
        // always goes through the cluster history logger.
        logEvent(event, eventLoggers.get(event.getClass()));
    }

    void logEvent(Event event, LogHelper logHelper) {
        if (logHelper.isDebugEnabled()) {
            // infoForced is used so the entry is written regardless of the cluster history
            // logger's own level.
            oLog.infoForced(event.asJson());
        } else {
            oLog.infoForced(event.getMessage());
        }
    }
}
