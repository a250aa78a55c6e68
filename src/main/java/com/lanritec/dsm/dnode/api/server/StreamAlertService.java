/*
 * Raises stream alerts from a running Kafka broker's partition metrics.
 * alertForOfflineAndUnderReplicatedPartitions reads the metrics once and takes the Partition
 * group. It alerts at once on an unhealthy offline-partition count, then passes the same map to
 * UnderReplicatedPartitionLogger. That logger alerts only after the under-replicated count has
 * stayed non-zero and unchanged for a whole interval. Both alerts judge values through the health
 * check named by the metric attribute and, when brokers are offline, list their node ids from
 * StreamUtilService.
 */
package com.lanritec.dsm.dnode.api.server;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.metric.Attribute;
import com.lanritec.dsm.dnode.metric.Metric;
import com.lanritec.dsm.dnode.metric.MetricGroup;
import com.lanritec.dsm.dnode.metric.MetricHealthCheck;
import com.lanritec.dsm.kafka.Kafka;
import com.lanritec.dsm.kafka.State;
import com.lanritec.dsm.kafka.scale.service.StreamUtilService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.JMException;

public class StreamAlertService {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static LogHelper oLog = new LogHelper("StreamAlertService");

    // kafka mbean's  for offline and under replicated partition
    static final String OFFLINE_PARTITION_COUNT_METRIC_NAME = "kafka.controller:type=KafkaController,name=OfflinePartitionsCount";
    /**
     * JMX object names used as keys in the Partition metric map; each metric's Value attribute
     * holds the count.
     */
    static final String UNDER_REPLICTED_PARTITION_COUNT_METRIC_NAME = "kafka.server:type=ReplicaManager,name=UnderReplicatedPartitions";

    // messages for offline and under replicated partition alerts
    static final String OFFLINE_PARTITION_ALERT_MESSAGE_NO_OFFLINE_BROKERS = "There are %s offline partitions in the cluster.";
    /**
     * Arguments are the count and the comma-joined node ids of offline brokers; the
     * NO_OFFLINE_BROKERS variants take only the count.
     */
    static final String OFFLINE_PARTITION_ALERT_MESSAGE = "There are %s offline partitions in the cluster. Following stream service nodes <%s> are not reachable. Verify the state of these nodes.";
    static final String UNDER_REPLICATED_PARTITION_ALERT_MESSAGE_NO_OFFLINE_BROKERS = "There are %s under replicated partitions in the cluster.";
    static final String UNDER_REPLICATED_PARTITION_ALERT_MESSAGE = "There are %s under replicated partitions in the cluster. Following stream service nodes <%s> are not reachable. Verify the state of these nodes.";

    /**
     * 1,800,000 ms, both the time an unchanged count must persist and the gap between repeated
     * alerts.
     */
    private final static long URP_ALERT_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    final UnderReplicatedPartitionLogger urpLogger;
    final Map<String, MetricHealthCheck> healthChecks;
    final StreamUtilService streamUtilService;

    StreamAlertService(Map<String, MetricHealthCheck> healthChecks, StreamUtilService streamUtilService) {
        this.urpLogger = new UnderReplicatedPartitionLogger(URP_ALERT_INTERVAL);
        this.healthChecks = healthChecks;
        this.streamUtilService = streamUtilService;
    }

    @VisibleForTesting
    StreamAlertService(long alertInterval, Map<String, MetricHealthCheck> healthChecks, StreamUtilService streamUtilService) {
        this.urpLogger = new UnderReplicatedPartitionLogger(alertInterval);
        this.healthChecks = healthChecks;
        this.streamUtilService = streamUtilService;
    }

    @VisibleForTesting
    void alertForOfflineAndUnderReplicatedPartitions(Kafka kafka) {
        // Any other state or a null Kafka skips both checks, and the logger keeps its previous
        // count and timer.
        if (kafka != null && kafka.getState() == State.RunningAsBroker) {
            try {
                MetricGroup<Metric> metrics = kafka.getDefinedMetricsValues();
                Map<String, Metric> partitionMetrics = getPartitionMetrics(metrics);
                alertForOfflinePartitions(partitionMetrics);
                urpLogger.alertIfNeeded(partitionMetrics);
            } catch (IOException | JMException   ex) {
                oLog.error("Caught exception while getting mertics from kafka", ex);
            }
        }
    }

    /**
     * Returns null when there are no child groups or no Partition group; both checks treat null as
     * nothing to report.
     */
    private Map<String, Metric> getPartitionMetrics(MetricGroup<Metric> metrics) {
        if (metrics != null && metrics.getChildrenMetricGroup() != null) {
            MetricGroup<Metric> partitionGroup = metrics.getChildrenMetricGroup().get("Partition");
            return partitionGroup != null
                    ? partitionGroup.getMetrics()
                    : null;
        }
        return null;
    }


    // kafka.controller:type=KafkaController,name=OfflinePartitionsCount
    private void alertForOfflinePartitions(Map<String, Metric> partitionMetrics) {
        if (partitionMetrics != null) {
            Metric offlinePartitionMetric = partitionMetrics.get(OFFLINE_PARTITION_COUNT_METRIC_NAME);
            if (offlinePartitionMetric != null) {
                Attribute attr = offlinePartitionMetric.getAttribute("Value");
                if (attr != null) {
                    // The threshold lives in the health check registered under the attribute's
                    // health check name; a count it reports healthy raises nothing.
                    MetricHealthCheck healthyCheck = healthChecks.get(attr.getHealthCheckName());
                    int value = (int) attr.getValue();
                    if(!healthyCheck.check(attr.getValue()).isHealthy()) {
                        List<String> offlineBrokerNodeIds = getOfflineBrokerNodeIds();
                        // With 2 offline partitions and offline nodes n1 and n2, the message reads
                        // "There are 2 offline partitions in the cluster. Following stream service
                        // nodes <n1,n2> are not reachable...".
                        if (offlineBrokerNodeIds.isEmpty()) {
                            AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.STREAM_OFFLINE_PARTITIONS, String.format(OFFLINE_PARTITION_ALERT_MESSAGE_NO_OFFLINE_BROKERS, value), value);
                        } else {
                            AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.STREAM_OFFLINE_PARTITIONS, String.format(OFFLINE_PARTITION_ALERT_MESSAGE, value, String.join(",", offlineBrokerNodeIds)), value);
                        }
                    }
                }
            }
        }
    }

    private List<String> getOfflineBrokerNodeIds() {
        // Fetches a fresh balance overview on each call and maps every offline broker id to its
        // node id through getPrpcId.
        Set<Integer> offlineBrokers = streamUtilService.getKafkaClusterBalanceOverview().getOfflineBrokers();
        return offlineBrokers.stream().map(this::getNodeId).collect(Collectors.toList());
    }

    private String getNodeId(Integer brokerId) {
        return streamUtilService.getPrpcId(brokerId);
    }

    /**
     * Raises an under replicated partitions alert when the count stays non-zero and unchanged
     * for at least the configured interval.
     */
    @VisibleForTesting
    class UnderReplicatedPartitionLogger {

        final long invocationInterval;

        private long lastInvocation;

        /**
         * Starts at 0, so a first non-zero count counts as a change and never alerts on that call.
         */
        private int lastURPCount;

        UnderReplicatedPartitionLogger(long interval) {
            this.invocationInterval = interval;
        }

        private boolean isTimeForNextInvocation() {
            // With lastInvocation 1,000,000 and an interval of 1,800,000, this turns true from
            // 2,800,000 ms on.
            return (this.invocationInterval + this.lastInvocation) <= System.currentTimeMillis();
        }

        void alertIfNeeded(Map<String, Metric> partitionMetrics) {
            int currentURPCount = getURPCount(partitionMetrics);
            // A zero or changed count restarts the timer instead of alerting. With a 30-minute
            // interval: count 5 at minute 0 resets, 5 at minute 10 waits, 5 at minute 31 alerts
            // and resets, and 7 at minute 40 resets again.
            if (currentURPCount == 0 || (currentURPCount != this.lastURPCount)) {
                lastURPCount = currentURPCount;
                lastInvocation = System.currentTimeMillis();
                return;
            }

            if(isTimeForNextInvocation()) {
                this.alertForURP(partitionMetrics);
                // The timer is reset whether or not alertForURP actually raised an alert.
                lastInvocation = System.currentTimeMillis();
            }
        }

        /** Allows setting a custom last invocation time. */
        void setLastInvocationTime(long time) {
            lastInvocation = time;
        }

        /**
         * A missing map or metric counts as zero, which resets the timer.
         */
        private int getURPCount(Map<String, Metric> partitionMetrics) {
            int urpCount = 0;
            if (partitionMetrics != null) {
                Metric underReplicatedPartitionMetric = partitionMetrics.get(UNDER_REPLICTED_PARTITION_COUNT_METRIC_NAME);
                if (underReplicatedPartitionMetric != null) {
                    Attribute attr = underReplicatedPartitionMetric.getAttribute("Value");
                    urpCount = (int) attr.getValue();
                }
            }
            return urpCount;
        }

        private void alertForURP(Map<String, Metric> partitionMetrics) {
            if (partitionMetrics != null) {
                Metric underReplicatedPartitionMetric = partitionMetrics.get(UNDER_REPLICTED_PARTITION_COUNT_METRIC_NAME);
                if (underReplicatedPartitionMetric != null) {
                    Attribute attr = underReplicatedPartitionMetric.getAttribute("Value");
                    if(attr != null) {
                        // Even after the interval, the health check decides; the non-static inner
                        // class reaches the enclosing service's health checks and offline-broker
                        // lookup directly.
                        MetricHealthCheck healthCheck = healthChecks.get(attr.getHealthCheckName());
                        int value = (int) attr.getValue();
                        if(!healthCheck.check(attr.getValue()).isHealthy() ) {
                            List<String> offlineBrokerNodeIds = getOfflineBrokerNodeIds();
                            if (offlineBrokerNodeIds.isEmpty()) {
                                AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.STREAM_UNDER_REPLICATED_PARTITIONS, String.format(UNDER_REPLICATED_PARTITION_ALERT_MESSAGE_NO_OFFLINE_BROKERS, value), value);
                            } else {
                                AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.STREAM_UNDER_REPLICATED_PARTITIONS, String.format(UNDER_REPLICATED_PARTITION_ALERT_MESSAGE, value, String.join(",", offlineBrokerNodeIds)), value);

                            }
                        }
                    }
                }
            }
        }
    }
}
