/*
 * Holder for queue settings shared as constants; the private constructor keeps it from being
 * instantiated, and DISABLED_ALERTING is one shared AlertConfig instance.
 */
package com.lanritec.platform.indexer.internal.infrastructure;

import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Settings the indexer's queues share.
 */
public final class InfrastructureConstants {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Alert configuration of a queue that raises no alert for long-running items: the long queue
     * item alert (PEGA0117), switched off.
     */
    public static final AlertConfig DISABLED_ALERTING = new AlertConfig("PEGA0117", false, 0);

    private InfrastructureConstants() {
    }
}
