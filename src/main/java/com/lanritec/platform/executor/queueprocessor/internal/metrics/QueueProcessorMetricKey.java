/*
 * Identifies a queue processor's metrics by processor name, rule set name and rule set version.
 * Two keys built from the same three values are equal and hash alike, so they can share one entry
 * in a hash-based map. Instances never change after construction, and the static factory fills
 * them from a processor configuration.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Objects;

public class QueueProcessorMetricKey {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String qpName;
    private final String ruleSetName;
    private final String ruleSetVersion;

    /**
     * Any of the three values may be null, because equals, hashCode and toString all accept nulls.
     */
    public QueueProcessorMetricKey(String qpName, String ruleSetName, String ruleSetVersion) {
        this.qpName = qpName;
        this.ruleSetName = ruleSetName;
        this.ruleSetVersion = ruleSetVersion;
    }

    public String getProcessorName() {
        return qpName;
    }

    public String getRuleSetName() {
        return ruleSetName;
    }

    public String getRuleSetVersion() {
        return ruleSetVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueueProcessorMetricKey that = (QueueProcessorMetricKey) o;
        return Objects.equals(qpName, that.qpName) &&
                Objects.equals(ruleSetName, that.ruleSetName) &&
                Objects.equals(ruleSetVersion, that.ruleSetVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(qpName, ruleSetName, ruleSetVersion);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("qpName", qpName)
                .add("ruleSetName", ruleSetName)
                .add("ruleSetVersion", ruleSetVersion)
                .toString();
    }

    /**
     * Uses the configuration's queue name as the processor name, so processors on the same queue
     * with the same rule set name and version map to one key.
     */
    public static QueueProcessorMetricKey fromQueueProcessorConfig(QueueProcessorConfig config) {
        return new QueueProcessorMetricKey(
                config.getQueueName(),
                config.getRuleSetName(),
                config.getRuleSetVersion()
        );
    }
}
