package com.lanritec.platform.metrics.internal;

import com.google.common.base.Preconditions;
import com.lanritec.platform.metrics.AbstractMetrics;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.Metrics;

/**
 * Internal implementation of the platform metrics registry.
 */
public class PlatformMetrics extends AbstractMetrics<MetricConfiguration> {

    private static final String VERSION = "$Id:$";

    /**
     * Last created instance, returned by {@link #instance()}.
     */
    private static Metrics instance;

    private PlatformMetrics(MetricConfiguration configuration) {
        super(configuration);
        // Each create() replaces the shared instance, so instance() returns the most recently
        // built registry.
        instance = this;
    }

    /**
     * Obtain a builder for platform metrics.
     *
     * @return new instance of {@link Builder}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Obtains singleton instance (should be initialized by {@link #builder()} first)
     *
     * @return instance of platform metrics
     */
    @Deprecated
    public static Metrics instance() {
        // Throws IllegalStateException if no registry has been created yet.
        Preconditions.checkState(instance != null, "Metrics have not been initialized");
        return instance;
    }

    /**
     * Platform metrics builder.
     */
    public static class Builder extends MetricBuilder<PlatformMetrics, Builder> {

        /**
         * Create platform metrics instance.
         *
         * @return platform metrics implementation
         */
        @Override
        public PlatformMetrics create() {
            return new PlatformMetrics(new MetricConfiguration(this));
        }
    }
}
