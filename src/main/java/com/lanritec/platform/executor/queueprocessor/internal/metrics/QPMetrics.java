/*
 * Base for queue processor metric groups. It holds the processor name and the rule set name and
 * version alongside a configured group of child metrics. Its snapshots list those three identity
 * values, followed by one measurement per child snapshot. Subclasses add children and can widen
 * retrieveAllSnapshots; their builders extend AbstractBuilder and call assertQPRuleSet in
 * create().
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.metrics.AbstractMetrics;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

import java.util.List;
import java.util.Map;

public class QPMetrics extends AbstractMetrics<MetricConfiguration>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected final String qpName;
    protected final String qpRuleSetName;
    protected final String qpRuleSetVersion;

    protected <M extends QPMetrics> QPMetrics(AbstractBuilder<M> builder)
    {
        // The configuration made from the builder supplies the name that AbstractSnapshot later
        // passes to MetricSnapshot.
        super(new MetricConfiguration(builder));

        qpName = builder.qpName;
        qpRuleSetName = builder.qpRuleSetName;
        qpRuleSetVersion = builder.qpRuleSetVersion;
    }

    // region Snapshot
    @Override
    public AbstractSnapshot<? extends QPMetrics> snapshot()
    {
        return new QPMetrics.Snapshot(this);
    }

    public static class Snapshot extends AbstractSnapshot<QPMetrics>
    {
        protected Snapshot(final QPMetrics metrics)
        {
            super(metrics);
        }
    }

    public static abstract class AbstractSnapshot<M extends QPMetrics> extends MetricSnapshot
    {
        private final String qpName;
        private final String qpRuleSetName;
        private final String qpRuleSetVersion;
        private final Map<String, MetricSnapshot> snapshots;

        protected AbstractSnapshot(final M metrics)
        {
            super(metrics.configuration().name());

            this.qpName = metrics.qpName;
            this.qpRuleSetName = metrics.qpRuleSetName;
            this.qpRuleSetVersion = metrics.qpRuleSetVersion;
            // retrieveAllSnapshots is an overridable call made from this constructor. An override
            // therefore runs before any field of the subclass snapshot is set, and it may rely
            // only on its metrics argument.
            this.snapshots = retrieveAllSnapshots(metrics);
        }

        /**
         * Snapshots every child metric once and keys it by the snapshot's own name; two children
         * reporting the same name make build() throw IllegalArgumentException.
         */
        protected Map<String, MetricSnapshot> retrieveAllSnapshots(final M metrics)
        {
            final ImmutableMap.Builder<String, MetricSnapshot> snapshotsBuilder = ImmutableMap.builder();
            metrics.forEach(m -> {
                MetricSnapshot snapshot = m.snapshot();
                snapshotsBuilder.put(snapshot.name(), snapshot);
            });

            return snapshotsBuilder.build();
        }

        @Override
        public List<Measurement> measurements()
        {
            ImmutableList.Builder<Measurement> measurementsBuilder = ImmutableList.builder();
            measurementsBuilder
                    .add(Measurement.measurement("qpName", this.qpName))
                    .add(Measurement.measurement("qpRuleSetName", this.qpRuleSetName))
                    .add(Measurement.measurement("qpRuleSetVersion", this.qpRuleSetVersion));

            snapshots.forEach((name, snapshot) -> measurementsBuilder.add(Measurement.measurement(name, snapshot)));

            return measurementsBuilder.build();
        }
    }
    // endregion

    public static abstract class AbstractBuilder<M extends QPMetrics> extends MetricBuilder<M, AbstractBuilder<M>>
    {
        private String qpName;
        private String qpRuleSetName;
        private String qpRuleSetVersion;

        public AbstractBuilder<M> withQPName(String qpName)
        {
            this.qpName = qpName;
            return this;
        }

        /**
         * Name and version are set in one call, so they always describe the same rule set.
         */
        public AbstractBuilder<M> withQPRuleSet(String name, String version)
        {
            qpRuleSetName = name;
            qpRuleSetVersion = version;

            return this;
        }

        /**
         * Meant to be called from create(); it throws IllegalArgumentException if either rule set
         * value is blank, and it leaves the processor name unchecked.
         */
        protected void assertQPRuleSet()
        {
            Preconditions.checkArgument(StringUtils.isNotBlank(qpRuleSetName));
            Preconditions.checkArgument(StringUtils.isNotBlank(qpRuleSetVersion));
        }

        @Override
        public abstract M create();
    }
}
