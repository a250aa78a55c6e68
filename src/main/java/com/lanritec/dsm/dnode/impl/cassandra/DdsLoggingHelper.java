/*
 * Keeps one process-wide switch for metrics logging and walks a metric group tree to write it out.
 * updateLogging sets the switch from a boolean setting, with false as the default.
 * logMetricsIfNecessary reads the switch and, when it is on, writes the whole tree depth first,
 * building slash-separated paths from the group names.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.lanritec.dsm.dnode.metric.Attribute;
import com.lanritec.dsm.dnode.metric.Metric;
import com.lanritec.dsm.dnode.metric.MetricGroup;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging of the decision data store's metrics: whether the node writes the metrics of its
 * Cassandra to the DDS metrics log (dnode/dds_metrics_logging) is read from the node's settings on
 * every pulse, so it can be switched on and off while the node runs.
 */
public final class DdsLoggingHelper {

    static final String METRICS_LOGGING_SETTING = "dnode/dds_metrics_logging";

    private static final Logger metricsLog = LoggerFactory.getLogger("com.lanritec.dsm.dnode.DdsMetrics");

    private static final DdsLoggingHelper INSTANCE = new DdsLoggingHelper();

    /**
     * Volatile, so a value set by updateLogging on one thread is seen by the logging calls on
     * other threads; it stays false until updateLogging is first called.
     */
    private volatile boolean metricsLoggingEnabled = false;

    private DdsLoggingHelper() {
    }

    public static DdsLoggingHelper getInstance() {
        return INSTANCE;
    }

    public void updateLogging(CassandraSettingsProvider prpc) {
        metricsLoggingEnabled = prpc.getBoolPrConfigSetting(METRICS_LOGGING_SETTING, false);
    }

    /**
     * Writes each attribute of the metrics, one line each as group/metric/attribute = value unit,
     * when metrics logging is on.
     */
    public void logMetricsIfNecessary(MetricGroup<Metric> metrics) {
        // The logger level is checked as well, so the tree is not walked when the DdsMetrics
        // logger drops info lines.
        if (metricsLoggingEnabled && metricsLog.isInfoEnabled()) {
            logGroup("", metrics);
        }
    }

    private void logGroup(String path, MetricGroup<Metric> group) {
        // A group with a null or empty name adds no segment, for example: a nameless root, then
        // child "cassandra", then its child "reads" gives "cassandra/reads", with no leading
        // slash.
        String groupPath = group.getName() == null || group.getName().isEmpty() ? path
                : (path.isEmpty() ? group.getName() : path + "/" + group.getName());
        Map<String, Metric> metrics = group.getMetrics();
        if (metrics != null) {
            for (Metric metric : metrics.values()) {
                for (Attribute attribute : metric.getAttributes().values()) {
                    // A null unit is written as an empty string, so a line ends with the value
                    // followed by a space.
                    metricsLog.info("{}/{}/{} = {} {}", groupPath, metric.getName(), attribute.getName(),
                            attribute.getValue(), attribute.getUnit() == null ? "" : attribute.getUnit());
                }
            }
        }
        // Child groups are written after the group's own metrics and take the group's path as
        // their prefix.
        for (MetricGroup<Metric> child : group.getChildrenMetricGroup().values()) {
            logGroup(groupPath, child);
        }
    }
}
