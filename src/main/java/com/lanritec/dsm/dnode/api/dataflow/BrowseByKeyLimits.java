/*
 * Wraps a browse-by-keys operation so that its reads are checked against record-count limits per
 * set of keys. The fluent builder collects the operation, error limit, key definition and alert
 * details. build wraps the operation in LimitedBrowseByKeysOperation, which forwards every call to
 * it and attaches a Limits operator to each read. Limits counts records per key set for each
 * subscription, fails the read once a count passes the error limit, and on completion hands each
 * count to AlertUtils with the indicator. A read by several key sets derives each record's key set
 * from the key definition.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeysDefinition;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Limits on the records a read by keys gives for one set of keys: past the indicator's threshold
 * an alert is raised (once the read is complete), past the error limit the read fails. Records
 * read with several sets of keys are counted per set, by the values of their key properties.
 *
 * @param <T> the records
 */
public final class BrowseByKeyLimits<T> {

    private BrowseByKeysOperation operation;
    /**
     * Defaults to Long.MAX_VALUE, which no count can pass, so without withErrorLimit the read
     * never fails.
     */
    private long errorLimit = Long.MAX_VALUE;
    private LookupKeysDefinition keysDefinition;
    private AlertUtils.KeyPerformanceIndicator kpi;
    private RuleKeys dataFlowKeys;
    private String stageId;

    private BrowseByKeyLimits() {
    }

    public static <T> BrowseByKeyLimits<T> builder() {
        return new BrowseByKeyLimits<>();
    }

    public BrowseByKeyLimits<T> withBrowseByKeysOperation(BrowseByKeysOperation operation) {
        this.operation = operation;
        return this;
    }

    public BrowseByKeyLimits<T> withErrorLimit(long errorLimit) {
        this.errorLimit = errorLimit;
        return this;
    }

    public BrowseByKeyLimits<T> withLookupKeysDefinition(LookupKeysDefinition keysDefinition) {
        this.keysDefinition = keysDefinition;
        return this;
    }

    public BrowseByKeyLimits<T> withAlertDetails(AlertUtils.KeyPerformanceIndicator kpi, RuleKeys dataFlowKeys, String stageId) {
        this.kpi = kpi;
        this.dataFlowKeys = dataFlowKeys;
        this.stageId = stageId;
        return this;
    }

    /**
     * The operation must be set first: the wrapper's constructor calls getKeyProperties on it, so
     * a null operation throws there. Each call builds a new wrapper from the current settings.
     */
    public BrowseByKeysOperation build() {
        return new LimitedBrowseByKeysOperation(operation, errorLimit, keysDefinition, kpi, dataFlowKeys, stageId);
    }

    private static final class LimitedBrowseByKeysOperation extends BrowseByKeysOperation {

        /**
         * Not final, because withMetrics replaces it.
         */
        private BrowseByKeysOperation delegate;
        private final long errorLimit;
        private final LookupKeysDefinition keysDefinition;
        private final AlertUtils.KeyPerformanceIndicator kpi;
        private final RuleKeys dataFlowKeys;
        private final String stageId;

        LimitedBrowseByKeysOperation(BrowseByKeysOperation delegate, long errorLimit, LookupKeysDefinition keysDefinition,
                AlertUtils.KeyPerformanceIndicator kpi, RuleKeys dataFlowKeys, String stageId) {
            // Takes over the wrapped operation's key properties.
            super(delegate.getKeyProperties());
            this.delegate = delegate;
            this.errorLimit = errorLimit;
            this.keysDefinition = keysDefinition;
            this.kpi = kpi;
            this.dataFlowKeys = dataFlowKeys;
            this.stageId = stageId;
        }

        @Override
        public DataObservable<ClipboardPage> readByKeys(LookupKeys keys) {
            // A single-keys read counts every record under the requested keys, whatever the record
            // holds.
            return delegate.readByKeys(keys).apply(new Limits(record -> keys));
        }

        @Override
        public DataObservable<ClipboardPage> readByMultipleKeys(Collection<LookupKeys> multipleKeys) {
            // With several key sets the records arrive mixed, so each record's keys are rebuilt
            // from its own properties.
            return delegate.readByMultipleKeys(multipleKeys).apply(new Limits(this::keysOf));
        }

        private LookupKeys keysOf(ClipboardPage record) {
            LookupKeys.LookupKeysBuilder keys = LookupKeys.newBuilder();
            // Without a key definition every record maps to the same empty keys, and all records
            // are counted together.
            if (keysDefinition != null) {
                for (String key : keysDefinition.getKeys()) {
                    keys.with(key, record.getString(key));
                }
            }
            return keys.build();
        }

        @Override
        public boolean isOptimiziedForMultipleKeys() {
            return delegate.isOptimiziedForMultipleKeys();
        }

        @Override
        public boolean canBeParallelized() {
            return delegate.canBeParallelized();
        }

        @Override
        public BrowseByKeysOperation withMetrics(PerformanceMetrics metrics) {
            // Updates the delegate in place and returns this same wrapper, so the limits stay
            // around the instrumented operation.
            this.delegate = (BrowseByKeysOperation) delegate.withMetrics(metrics);
            return this;
        }

        private final class Limits extends DataOperator<ClipboardPage, ClipboardPage> {

            private final java.util.function.Function<ClipboardPage, LookupKeys> keysOfRecord;

            Limits(java.util.function.Function<ClipboardPage, LookupKeys> keysOfRecord) {
                this.keysOfRecord = keysOfRecord;
            }

            @Override
            public DataSubscriber<ClipboardPage> apply(final DataSubscriber<ClipboardPage> subscriber) {
                // Created per subscription, so each subscriber counts its read from zero; counts
                // are grouped by LookupKeys equality.
                final Map<LookupKeys, Long> counts = new HashMap<>();
                return new DataSubscriber<ClipboardPage>(subscriber) {
                    @Override
                    public void onNext(PublicAPI tools, ClipboardPage next) {
                        LookupKeys keys = keysOfRecord.apply(next);
                        // With an error limit of 2, the first two records for a key set pass
                        // through, and the third makes the count 3, which fails the read.
                        long count = counts.merge(keys, 1L, Long::sum);
                        if (count > errorLimit) {
                            // The record that passed the limit is not forwarded; the subscriber
                            // gets the error instead.
                            subscriber.onError(tools, new DataFlowException(String.format(
                                    "Reading by keys %s in stage %s of data flow %s gave more than %d records",
                                    keys, stageId, dataFlowKeys, errorLimit)));
                            // Ends this subscription once the error has been sent.
                            unsubscribe(tools);
                        } else {
                            subscriber.onNext(tools, next);
                        }
                    }

                    @Override
                    public void onCompleted(PublicAPI tools) {
                        // Alerts come only at completion, with one check per key set.
                        // alertIfNecessary decides from the indicator and the count whether to
                        // raise one, and the message is passed as a supplier rather than built
                        // here.
                        if (kpi != null) {
                            for (Map.Entry<LookupKeys, Long> count : counts.entrySet()) {
                                AlertUtils.alertIfNecessary(kpi, () -> String.format(
                                        "Reading by keys %s in stage %s of data flow %s gave %d records",
                                        count.getKey(), stageId, dataFlowKeys, count.getValue()), count.getValue());
                            }
                        }
                        // Forwarded only after the alert checks.
                        subscriber.onCompleted(tools);
                    }
                };
            }
        }
    }
}
