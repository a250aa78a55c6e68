/*
 * Logs the message text of each event it receives at error level, through one static logger that
 * every instance of this handler shares.
 */
package com.lanritec.platform.diagnostic.eventhandler.module.cluster;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.eventhandler.EventHandler;

/**
 * This Handler logs the message of every received event as an error.
 */
public class ClusterErrorHandler implements EventHandler< Event> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ClusterErrorHandler.class);

    public ClusterErrorHandler() {
        super();
    }

    @Override
    public void onMessage(Event message) {
        // The event is dereferenced directly, so a null event throws a NullPointerException here.
        oLog.error(message.getMessage());
    }

}
