/*
 * Immutable holder of the ADM service's update interval, plus a static default for the number of
 * model update threads.
 */
package com.lanritec.decision.adm.configuration;

/**
 * The settings of the ADM service read from its service configuration page: how often, in
 * seconds, the service pulses to update its models.
 */
public final class AdmServiceConfiguration {

    private final long updateInterval;

    public AdmServiceConfiguration(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * The pause between model updates, in seconds.
     */
    public long getUpdateInterval() {
        return updateInterval;
    }

    /**
     * Models are updated by one thread per processor of the node when the service names no number.
     */
    public static int getDefaultNumberOfModelUpdateThreads() {
        // Asked on each call, so it follows the processor count the JVM reports at that moment.
        return Runtime.getRuntime().availableProcessors();
    }
}
