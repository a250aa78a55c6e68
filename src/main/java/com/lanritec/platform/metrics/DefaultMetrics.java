/*
 * Adds no behavior of its own to the metrics group. Its Builder turns the collected name, tags,
 * unit, pal provider and level into a MetricConfiguration and passes it to the private
 * constructor, so instances come only through builder().
 */
package com.lanritec.platform.metrics;

/**
 * The default implementation of the {@link Metrics}.
 * 
 *
 */
public class DefaultMetrics extends AbstractMetrics<MetricConfiguration> {
    private static final String VERSION = "$Id:$";

    private DefaultMetrics(MetricConfiguration configuration) {
        super(configuration);
    }

    public static DefaultMetrics.Builder builder() {
        return new DefaultMetrics.Builder();
    }

    public static class Builder
        extends MetricBuilder<DefaultMetrics, DefaultMetrics.Builder> {

        @Override
        public DefaultMetrics create() {
            return new DefaultMetrics(new MetricConfiguration(this));
        }
    }

}
