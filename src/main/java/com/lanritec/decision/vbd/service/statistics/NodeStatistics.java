/*
 * Holds a serializable snapshot of one node. Name, address, memory figures and collection
 * configurations are fixed at construction. The consumer figures are set together through
 * setConsumer, and per-collection figures are added by putCollection under the collection's name.
 * Every per-name getter goes through one lookup that falls back to a shared NOT_LOADED record, so
 * asking for a collection that was never put gives -1 for record counts and memory and 0 for
 * partition counts instead of failing. Memory of the collections is summed here, and
 * ServerStatistics sums it again across nodes.
 */
package com.lanritec.decision.vbd.service.statistics;

import com.lanritec.decision.vbd.configuration.CollectionConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of one VBD node: its name and address, its memory, what its stream consumer has
 * received, and per collection its records, partitions and memory. Counts of a collection the
 * node has not loaded are -1.
 */
public class NodeStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String physicalAddress;
    private final long totalJVMMemory;
    private final long allocatedMemory;
    private final Collection<CollectionConfiguration> configurations;
    /**
     * Kept in insertion order; putting a name again replaces its earlier figures rather than
     * adding to them.
     */
    private final Map<String, CollectionStatistics> collections = new LinkedHashMap<>();
    /**
     * Stays -1 until setConsumer is called, which is how a node without a consumer shows.
     */
    private long consumerLag = -1;
    private long consumerLastFlushTime;
    private long consumerLastReceivedTime;
    private long consumerNumberOfMessages;

    public NodeStatistics(String name, String physicalAddress, long totalJVMMemory, long allocatedMemory,
            Collection<CollectionConfiguration> configurations) {
        this.name = name;
        this.physicalAddress = physicalAddress;
        this.totalJVMMemory = totalJVMMemory;
        this.allocatedMemory = allocatedMemory;
        // Copied, so later changes to the caller's collection do not show in the snapshot; a null
        // collection throws here.
        this.configurations = new ArrayList<>(configurations);
    }

    public void putCollection(String collectionName, CollectionStatistics statistics) {
        collections.put(collectionName, statistics);
    }

    /**
     * Sets all four consumer figures at once; the three besides lag stay 0 when this is never
     * called.
     */
    public void setConsumer(long lag, long lastFlushTime, long lastReceivedTime, long numberOfMessages) {
        this.consumerLag = lag;
        this.consumerLastFlushTime = lastFlushTime;
        this.consumerLastReceivedTime = lastReceivedTime;
        this.consumerNumberOfMessages = numberOfMessages;
    }

    public String getName() {
        return name;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public long getTotalJVMMemory() {
        return totalJVMMemory;
    }

    public long getAllocatedMemory() {
        return allocatedMemory;
    }

    /**
     * Memory the collections of the node take together.
     */
    public long getMemoryUsedByCollections() {
        long used = 0;
        for (CollectionStatistics statistics : collections.values()) {
            // Negative memory, such as the -1 of an unloaded collection, counts as 0: figures 100
            // and -1 give 100, not 99.
            used += Math.max(0, statistics.usedMemory);
        }
        return used;
    }

    public Collection<CollectionConfiguration> getConfigurations() {
        return configurations;
    }

    /**
     * Records the stream still holds for the node; -1 when the node has no consumer.
     */
    public long getConsumerLag() {
        return consumerLag;
    }

    public long getConsumerLastFlushTime() {
        return consumerLastFlushTime;
    }

    public long getConsumerLastReceivedTime() {
        return consumerLastReceivedTime;
    }

    public long getConsumerNumberOfMessages() {
        return consumerNumberOfMessages;
    }

    public long getNumberOfRecordsFor(String collectionName) {
        return collection(collectionName).records;
    }

    public long getNumberOfLoadedRecordsFor(String collectionName) {
        return collection(collectionName).loadedRecords;
    }

    public long getOriginalNumberOfRecordsFor(String collectionName) {
        return collection(collectionName).originalRecords;
    }

    public long getOriginalNumberOfLoadedRecordsFor(String collectionName) {
        return collection(collectionName).originalLoadedRecords;
    }

    public long getNumberOfAggregatedRecordsFor(String collectionName) {
        return collection(collectionName).aggregatedRecords;
    }

    public long getNumberOfPreaggregatedRecordsFor(String collectionName) {
        return collection(collectionName).preaggregatedRecords;
    }

    public int getNumberOfPartitionsLoadingFor(String collectionName) {
        return collection(collectionName).partitionsLoading;
    }

    public int getNumberOfPartitionsAggregatingFor(String collectionName) {
        return collection(collectionName).partitionsAggregating;
    }

    public long getUsedMemoryFor(String collectionName) {
        return collection(collectionName).usedMemory;
    }

    /**
     * Every per-collection getter goes through here, so an unknown or never-put name yields
     * NOT_LOADED's values instead of a NullPointerException.
     */
    private CollectionStatistics collection(String collectionName) {
        CollectionStatistics statistics = collections.get(collectionName);
        return statistics == null ? CollectionStatistics.NOT_LOADED : statistics;
    }

    /**
     * The figures of one collection on the node.
     */
    public static class CollectionStatistics implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Shared fallback with -1 for every record count and for memory, but 0 for the two
         * partition counts, so an unloaded collection reports no partitions loading or
         * aggregating.
         */
        static final CollectionStatistics NOT_LOADED = new CollectionStatistics(-1, -1, -1, -1, -1, -1, 0, 0, -1);

        /**
         * Package-private and final; NodeStatistics' getters read them directly, and they have no
         * accessors of their own.
         */
        final long records;
        final long loadedRecords;
        final long originalRecords;
        final long originalLoadedRecords;
        final long aggregatedRecords;
        final long preaggregatedRecords;
        final int partitionsLoading;
        final int partitionsAggregating;
        final long usedMemory;

        public CollectionStatistics(long records, long loadedRecords, long originalRecords, long originalLoadedRecords,
                long aggregatedRecords, long preaggregatedRecords, int partitionsLoading, int partitionsAggregating,
                long usedMemory) {
            this.records = records;
            this.loadedRecords = loadedRecords;
            this.originalRecords = originalRecords;
            this.originalLoadedRecords = originalLoadedRecords;
            this.aggregatedRecords = aggregatedRecords;
            this.preaggregatedRecords = preaggregatedRecords;
            this.partitionsLoading = partitionsLoading;
            this.partitionsAggregating = partitionsAggregating;
            this.usedMemory = usedMemory;
        }
    }
}
