/*
 * Ties a shared context object to clipboard pages by storing it in each page's
 * pzDataFlowRecordContext property, so pages derived from one input record can find that record,
 * its partition and its lookup keys. A context is made through the builder, whose attach call
 * constructs it and stores it on the input record. associate then copies the context from a page
 * that has one onto another page, and getContext reads it back.
 */
package com.lanritec.dsm.dnode.impl.dataflow;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Associates multiple clipboard pages with the same context, which will then allow to correctly process multiple records.
 * Allows to work on multiple pages belonging to the same context and eventually have them processed as batch if possible
 *
 * 
 */
public class DataFlowRecordContext {

    private static final String RC_PROPERTY = "pzDataFlowRecordContext";

    private final ClipboardPage inputRecord;
    private final Optional<PartitioningFeature.Partition> partition;
    private final Optional<LookupKeys> lookupKeys;

    public DataFlowRecordContext(DataFlowRecordContextBuilder builder) {
        this.inputRecord = builder.inputRecord;
        this.partition = Optional.fromNullable(builder.partition);
        this.lookupKeys = Optional.fromNullable(builder.lookupKeys);
        // Construction itself stores the context on the input record, so every built context is
        // already reachable from that record via getContext.
        attach(inputRecord);
    }

    public static DataFlowRecordContextBuilder builder(ClipboardPage inputRecord) {
        return new DataFlowRecordContextBuilder(inputRecord);
    }

    /**
     * When the source page carries no context, the destination page is left unchanged.
     */
    public static void associate(ClipboardPage sourceRecord, ClipboardPage destinationRecord) {
        Preconditions.checkNotNull(sourceRecord, "Source record cannot be null");
        Optional<DataFlowRecordContext> context = getContext(sourceRecord);
        if(context.isPresent()) {
            context.get().attach(destinationRecord);
        }
    }

    public DataFlowRecordContext attach(ClipboardPage record) {
        // Overwrites any context the page already held, so a page points to at most one context.
        record.getProperty(RC_PROPERTY).setValue(this);
        return this;
    }

    public static Optional<DataFlowRecordContext> getContext(ClipboardPage record) {
        Preconditions.checkNotNull(record, "Record to get context from cannot be null.");
        // Presence is judged by containsKey alone; whatever is stored under the key is cast, so a
        // different value type there throws ClassCastException.
        return record.containsKey(RC_PROPERTY) ?
                Optional.of((DataFlowRecordContext) record.getObject(RC_PROPERTY)) :
                Optional.<DataFlowRecordContext>absent();
    }

    public ClipboardPage getInputRecord() {
        return this.inputRecord;
    }

    public Optional<PartitioningFeature.Partition> getPartition() {
        return this.partition;
    }

    public Optional<LookupKeys> getLookupKeys() {
        return this.lookupKeys;
    }

    public static class DataFlowRecordContextBuilder {

        private final ClipboardPage inputRecord;
        private PartitioningFeature.Partition partition;
        private LookupKeys lookupKeys;


        private DataFlowRecordContextBuilder(ClipboardPage inputRecord) {
            Preconditions.checkNotNull(inputRecord, "Record to attach context to cannot be null.");
            this.inputRecord = inputRecord;
        }

        public DataFlowRecordContextBuilder withPartition(PartitioningFeature.Partition partition) {
            this.partition = partition;
            return this;
        }

        public DataFlowRecordContextBuilder withPartition(PartitioningFeature partitioningFeature) {
            // A null feature leaves the partition absent in the context; a feature that cannot
            // partition this record falls back to its all() partition.
            Optional<PartitioningFeature.Partition> partition = partitioningFeature != null ? partitioningFeature.partition(inputRecord) : Optional.<PartitioningFeature.Partition>absent();
            this.partition = partition.isPresent() ? partition.get()
                    : (partitioningFeature != null ? partitioningFeature.all() : null);
            return this;
        }

        public DataFlowRecordContextBuilder withLookupKeys(LookupKeys lookupKeys) {
            this.lookupKeys = lookupKeys;
            return this;
        }

        public DataFlowRecordContext attach() {
            return new DataFlowRecordContext(this);
        }
    }
}
