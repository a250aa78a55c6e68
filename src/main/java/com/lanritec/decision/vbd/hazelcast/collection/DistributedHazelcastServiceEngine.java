/*
 * Implements VBDEngine entirely on one Hazelcast member. start binds the member, and every other
 * method reaches it through hazelcast(), which throws VBDServiceNotActiveException until start has
 * run and after the member stops. Collections come into being lazily through ensureCollection,
 * which stores a default configuration and logs an event, and every change to the store appends an
 * event numbered from a cluster-wide counter. The engine keeps no state beyond the bound member:
 * reads and writes go straight to the cluster maps. Cluster statistics come from sending
 * NodeStatisticsTask to every member, which builds a fresh engine there and reports that member's
 * local map figures.
 */
package com.lanritec.decision.vbd.hazelcast.collection;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.configuration.AggregationGranularityUnit;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.decision.vbd.service.collection.partition.PartitionKey;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.statistics.NodeStatistics;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The VBD store of a server node: each collection's records are kept in a distributed map of the
 * node's Hazelcast cluster (keyed by record id), with the collections' configurations and the
 * store's events in maps of their own, so that every member of the cluster sees the same
 * collections. Queries group and sum the records of a collection; aggregation folds the records of
 * each span of the collection's granularity with equal dimension values into one.
 */
public class DistributedHazelcastServiceEngine implements VBDEngine {

    /**
     * These names are cluster-wide, so every member using them shares the same configurations,
     * events, sequence counter and record maps. A collection named sales lives in the map
     * vbd-collection-sales.
     */
    static final String CONFIGURATIONS_MAP = "vbd-collection-configurations";
    static final String EVENTS_MAP = "vbd-events";
    static final String EVENT_SEQUENCE = "vbd-event-sequence";
    static final String COLLECTION_MAP_PREFIX = "vbd-collection-";

    /**
     * Null until start is called. It is volatile so that a member bound on one thread is seen by
     * requests running on other threads.
     */
    private volatile HazelcastInstance hazelcast;

    public DistributedHazelcastServiceEngine() {
    }

    /**
     * Binds the engine to the Hazelcast member it stores its collections in.
     */
    public void start(HazelcastInstance hazelcastInstance) {
        this.hazelcast = hazelcastInstance;
    }

    /**
     * Every cluster access goes through this check. It fails with VBDServiceNotActiveException
     * when start has not run or the member's lifecycle is no longer running, and insertWithResults
     * reports that exception as retryable.
     */
    private HazelcastInstance hazelcast() {
        HazelcastInstance instance = hazelcast;
        if (instance == null || !instance.getLifecycleService().isRunning()) {
            throw new VBDServiceNotActiveException("The VBD store is not started on this node");
        }
        return instance;
    }

    private IMap<String, CollectionConfiguration> configurations() {
        return hazelcast().getMap(CONFIGURATIONS_MAP);
    }

    private IMap<String, VBDRecord> records(String collectionName) {
        return hazelcast().getMap(COLLECTION_MAP_PREFIX + collectionName);
    }

    /**
     * Takes the next value of the cluster-wide counter, so the first event gets 1 and numbers stay
     * unique across members. The event is stored under that number, which getEventsSince filters
     * and sorts on.
     */
    private void event(String collectionName, String type, String message) {
        long sequence = hazelcast().getAtomicLong(EVENT_SEQUENCE).incrementAndGet();
        hazelcast().<Long, Event>getMap(EVENTS_MAP).set(sequence,
                new Event(sequence, System.currentTimeMillis(), collectionName, type, message));
    }

    /**
     * The collection's configuration, its default one stored first when it has none.
     */
    private CollectionConfiguration ensureCollection(String collectionName) {
        // The plain read comes first so an existing collection costs one lookup. putIfAbsent
        // settles races between members: only the caller whose default was actually stored logs
        // COLLECTION_CREATED, and a caller that lost gets back the configuration that won.
        CollectionConfiguration configuration = configurations().get(collectionName);
        if (configuration == null) {
            CollectionConfiguration created = CollectionConfiguration.getDefaultCollectionConfiguration(collectionName);
            configuration = configurations().putIfAbsent(collectionName, created);
            if (configuration == null) {
                event(collectionName, "COLLECTION_CREATED", "Collection " + collectionName + " created");
                configuration = created;
            }
        }
        return configuration;
    }

    /**
     * A record without an id gets a random key, so inserting it twice stores two entries. A record
     * with an id replaces any earlier record under that id.
     */
    private static String keyOf(VBDRecord record) {
        return record.getId() == null ? UUID.randomUUID().toString() : record.getId();
    }

    @Override
    public void insert(VBDRecord... records) {
        // Records are stored one by one with no rollback: if the third of five fails, the first
        // two stay stored and the exception reaches the caller. Each record may name a different
        // collection, and each one's collection is ensured first.
        for (VBDRecord record : records) {
            ensureCollection(record.getCollectionName());
            records(record.getCollectionName()).set(keyOf(record), record);
        }
    }

    @Override
    public InsertResults insertWithResults(VBDRecord... records) {
        // Each record is inserted on its own, so one failure does not stop the rest. An inactive
        // store is reported as retryable, and any other runtime failure as not retryable.
        InsertResults results = new InsertResults();
        for (VBDRecord record : records) {
            try {
                insert(record);
                results.add(record);
            } catch (VBDServiceNotActiveException e) {
                results.add(e, true, record);
            } catch (RuntimeException e) {
                results.add(e, false, record);
            }
        }
        return results;
    }

    @Override
    public QueryResult query(Query query) {
        // A collection that is not configured is answered with an empty result shaped by the
        // query's group-by properties and measurements, without reading any records map.
        if (!configurations().containsKey(query.getCollectionName())) {
            return new QueryResult(query.getGroupByProperties(), query.getMeasurements());
        }
        return QueryResult.of(query, records(query.getCollectionName()).values());
    }

    @Override
    public void clearCollections(String... collectionNames) {
        // Empties the records but keeps the configuration, and logs an event for every given name,
        // whether configured or not.
        for (String collectionName : collectionNames) {
            records(collectionName).clear();
            event(collectionName, "COLLECTION_CLEARED", "Collection " + collectionName + " cleared");
        }
    }

    @Override
    public void clearAllCollections() {
        // Only configured collections are cleared; a records map whose collection has no
        // configuration is left as it is.
        clearCollections(configurations().keySet().toArray(new String[0]));
    }

    /**
     * Removes the records of the collections whose time lies within the range, ends included.
     */
    @Override
    public void clearCollections(String[] collectionNames, TimeRange timeRange) {
        for (String collectionName : collectionNames) {
            IMap<String, VBDRecord> records = records(collectionName);
            int removed = 0;
            for (Map.Entry<String, VBDRecord> entry : records.entrySet()) {
                long time = entry.getValue().getTimeStamp();
                // Both ends are inclusive: with the range 100 to 200, records at 100 and 200 are
                // removed and a record at 201 stays. The event reports how many records were
                // removed.
                if (time >= timeRange.getStartTime() && time <= timeRange.getEndTime()) {
                    records.delete(entry.getKey());
                    removed++;
                }
            }
            event(collectionName, "COLLECTION_CLEARED", removed + " records of " + collectionName + " cleared");
        }
    }

    @Override
    public void deleteCollections(String... collectionNames) {
        for (String collectionName : collectionNames) {
            // Destroys the records map before removing the configuration. The collection then no
            // longer shows in getAvailableCollections, and a later insert recreates it with the
            // default configuration.
            records(collectionName).destroy();
            configurations().delete(collectionName);
            event(collectionName, "COLLECTION_DELETED", "Collection " + collectionName + " deleted");
        }
    }

    @Override
    public void deleteAllCollections() {
        deleteCollections(configurations().keySet().toArray(new String[0]));
    }

    /**
     * Folds the records of each span of the collection's granularity that have equal values of
     * everything but the measurements into one record of that span, whose measurements are the
     * sums. The measurements are those the configuration selects, else every numeric value.
     */
    @Override
    public void aggregateCollections(String... collectionNames) {
        for (String collectionName : collectionNames) {
            CollectionConfiguration configuration = ensureCollection(collectionName);
            // The granularity comes from the configuration, with the simulations default passed as
            // the fallback value.
            AggregationGranularityUnit unit = AggregationGranularityUnit.fromValue(configuration.getConfigurationValue(
                    CollectionConfiguration.AGGREGATION_GRANULARITY_UNIT,
                    CollectionConfiguration.AGGREGATION_GRANULARITY_UNIT_DEFAULT_SIMULATIONS.toValue()));
            // An empty selection means every Number value counts as a measurement.
            Collection<String> selected = configuration.getMeasurements();
            IMap<String, VBDRecord> records = records(collectionName);

            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            Map<List<Object>, Long> spans = new LinkedHashMap<>();
            List<String> folded = new ArrayList<>();
            for (Map.Entry<String, VBDRecord> entry : records.entrySet()) {
                VBDRecord record = entry.getValue();
                long span = unit.truncate(record.getTimeStamp());
                Map<String, Object> dimensions = new LinkedHashMap<>();
                Map<String, Double> measurements = new LinkedHashMap<>();
                for (Map.Entry<String, Object> value : record.getValues().entrySet()) {
                    // With a selection, a selected value that is not a Number is parsed from its
                    // text, and unselected values are dimensions even when numeric. Without a
                    // selection, null and non-numeric values are dimensions.
                    boolean measurement = selected.isEmpty() ? value.getValue() instanceof Number : selected.contains(value.getKey());
                    if (measurement) {
                        measurements.put(value.getKey(), value.getValue() instanceof Number
                                ? ((Number) value.getValue()).doubleValue() : parse(value.getValue()));
                    } else {
                        dimensions.put(value.getKey(), value.getValue());
                    }
                }
                // The group key pairs the span with the dimension map. Map equality ignores
                // insertion order, so records that list the same dimensions in a different order
                // still group together.
                List<Object> key = new ArrayList<>();
                key.add(span);
                key.add(dimensions);
                // A new group starts as a copy of the dimensions, and the measurement sums are
                // merged into it as Doubles. Example: two records of one span with region=N and
                // counts 2 and 3 give one group with region=N and count=5.0.
                Map<String, Object> sums = groups.computeIfAbsent(key, k -> new LinkedHashMap<>(dimensions));
                for (Map.Entry<String, Double> measurement : measurements.entrySet()) {
                    sums.merge(measurement.getKey(), measurement.getValue(), (a, b) -> ((Double) a) + ((Double) b));
                }
                // The span is kept per group to give the new record its time and id. Every record
                // read is marked for deletion, including groups of one, which are rewritten under
                // a new id.
                spans.put(key, span);
                folded.add(entry.getKey());
            }
            // The originals are deleted only after every record has been read, and the sums are
            // written after that.
            for (String key : folded) {
                records.delete(key);
            }
            int index = 0;
            for (Map.Entry<List<Object>, Map<String, Object>> group : groups.entrySet()) {
                long span = spans.get(group.getKey());
                // Ids take the form name-span-index, and the index counts across all groups of
                // this run, e.g. sales-1000-0 and sales-1000-1, so two groups of one span never
                // share an id.
                String id = collectionName + "-" + span + "-" + (index++);
                records.set(id, new VBDRecord(collectionName, id, span, group.getValue()));
            }
            event(collectionName, "COLLECTION_AGGREGATED",
                    folded.size() + " records of " + collectionName + " aggregated into " + groups.size());
        }
    }

    /**
     * Lenient numeric read for selected measurements: null and text that is not a number count as
     * 0. For example, "2.5" gives 2.5 and "n/a" gives 0.
     */
    private static double parse(Object value) {
        try {
            return value == null ? 0d : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    @Override
    public void updateCollectionConfiguration(CollectionConfiguration configuration) {
        // Overwrites whatever is stored for that name without merging. It also creates a
        // collection under a chosen configuration.
        configurations().set(configuration.getCollectionName(), configuration);
        event(configuration.getCollectionName(), "CONFIGURATION_UPDATED",
                "Configuration of " + configuration.getCollectionName() + " updated");
    }

    @Override
    public Collection<CollectionConfiguration> getAvailableCollections() {
        // Copied so the caller gets a plain list rather than the map's value view.
        return new ArrayList<>(configurations().values());
    }

    @Override
    public CollectionConfiguration getCollectionConfiguration(String collectionName) {
        // Unlike ensureCollection, this returns null for an unknown collection and stores nothing.
        return configurations().get(collectionName);
    }

    @Override
    public TimeRange getCollectionTimeRange(String collectionName) {
        // The scan starts from the extremes, so start > end after the loop means there were no
        // records, and one record at 42 gives 42 to 42.
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (VBDRecord record : records(collectionName).values()) {
            start = Math.min(start, record.getTimeStamp());
            end = Math.max(end, record.getTimeStamp());
        }
        return start > end ? TimeRange.EMPTY : new TimeRange(start, end);
    }

    /**
     * The statistics of this member: the records of each collection it owns and the memory they
     * take.
     */
    @Override
    public NodeStatistics getNodeStatistics() {
        // Counts only the entries this member owns, so adding the figures of all members gives the
        // cluster total. The memory figures are this JVM's max and total heap.
        HazelcastInstance instance = hazelcast();
        Member member = instance.getCluster().getLocalMember();
        Runtime runtime = Runtime.getRuntime();
        // Configurations come from the shared map, so every member reports every collection, even
        // one it owns no entries of.
        Collection<CollectionConfiguration> configurations = getAvailableCollections();
        NodeStatistics statistics = new NodeStatistics(member.getUuid(), member.getAddress().toString(),
                runtime.maxMemory(), runtime.totalMemory(), configurations);
        for (CollectionConfiguration configuration : configurations) {
            IMap<String, VBDRecord> records = records(configuration.getCollectionName());
            long owned = records.getLocalMapStats().getOwnedEntryCount();
            long memory = records.getLocalMapStats().getOwnedEntryMemoryCost();
            // The owned count fills the first four counts, the next four are zero, and the memory
            // figure is the cost of the owned entries.
            statistics.putCollection(configuration.getCollectionName(),
                    new NodeStatistics.CollectionStatistics(owned, owned, owned, owned, 0, 0, 0, 0, memory));
        }
        return statistics;
    }

    /**
     * The statistics of every member of the cluster, each taken on its member.
     */
    @Override
    public ServerStatistics getServerStatistics() {
        ServerStatistics statistics = new ServerStatistics();
        // Runs NodeStatisticsTask on every member through the vbd-statistics executor and waits
        // for each result in turn. A failure on any member fails the whole call; an interrupt
        // restores the thread's flag before failing.
        Map<Member, Future<NodeStatistics>> results =
                hazelcast().getExecutorService("vbd-statistics").submitToAllMembers(new NodeStatisticsTask());
        for (Future<NodeStatistics> result : results.values()) {
            try {
                statistics.add(result.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new VBDServiceNotActiveException("Interrupted while collecting node statistics", e);
            } catch (Exception e) {
                throw new VBDServiceNotActiveException("Could not collect node statistics", e);
            }
        }
        return statistics;
    }

    @Override
    public PossibleValues getPossibleValues(String[] collectionNames, GroupByLevels... levels) {
        // Each record of each named collection is offered to PossibleValues; an unknown name adds
        // nothing.
        PossibleValues values = new PossibleValues(levels);
        for (String collectionName : collectionNames) {
            for (VBDRecord record : records(collectionName).values()) {
                values.add(record);
            }
        }
        return values;
    }

    @Override
    public PossibleValues getPossibleValues(GroupByLevels... levels) {
        // Covers only configured collections.
        return getPossibleValues(configurations().keySet().toArray(new String[0]), levels);
    }

    @Override
    public List<Event> getEventsSince(long sequenceNumber) {
        List<Event> events = new ArrayList<>();
        for (Event event : hazelcast().<Long, Event>getMap(EVENTS_MAP).values()) {
            // The comparison is strictly greater, so passing the last number seen returns only
            // newer events. The map's values come in no order, hence the sort.
            if (event.getSequenceNumber() > sequenceNumber) {
                events.add(event);
            }
        }
        events.sort(Comparator.comparingLong(Event::getSequenceNumber));
        return events;
    }

    @Override
    public PartitionKey getPartitionKeyFor(String collectionName) {
        // Stores the collection's default configuration if it has none. A missing byte range
        // becomes 0, and the cluster's partition count is passed along.
        Long keyByteRange = ensureCollection(collectionName).getLongConfigurationValue(CollectionConfiguration.PARTITION_KEY_BYTE_RANGE);
        return new PartitionKey(collectionName, keyByteRange == null ? 0 : keyByteRange.intValue(),
                hazelcast().getPartitionService().getPartitions().size());
    }

    /**
     * Creates the maps of every configured collection.
     */
    @Override
    public void initializeCollections() {
        for (String collectionName : configurations().keySet()) {
            // getMap creates the map on the member, so each configured collection's map exists
            // before the first insert or query.
            records(collectionName);
        }
    }

    /**
     * The collections live in the cluster's memory; loading makes sure each is configured.
     */
    @Override
    public void loadCollections(String... collectionNames) {
        for (String collectionName : collectionNames) {
            // The records already live in cluster memory, so loading only ensures the
            // configuration and logs how many records are there.
            ensureCollection(collectionName);
            event(collectionName, "COLLECTION_LOADED",
                    records(collectionName).size() + " records of " + collectionName + " loaded");
        }
    }

    /**
     * This store has no source to synchronize a collection with.
     */
    @Override
    public void synchronizeCollection(String collectionName) {
        throw new UnsupportedOperationException("Collections of this store have no source to synchronize with");
    }

    @Override
    public SynchronizationProgress getSynchronizationProgress(String collectionName) {
        throw new UnsupportedOperationException("Collections of this store have no source to synchronize with");
    }

    @Override
    public void stopSynchronization(String collectionName) {
        throw new UnsupportedOperationException("Collections of this store have no source to synchronize with");
    }

    @Override
    public void ping() {
        // Only the guard runs: it throws when the store is not started or the member is not
        // running.
        hazelcast();
    }

    /**
     * The records of the collection in order of id, from the token's position on.
     */
    @Override
    public BrowseResult browseCollection(BrowseToken browseToken, String collectionName) {
        // Keys are sorted as strings, which gives the same order across calls; "10" sorts before
        // "9".
        List<String> keys = new ArrayList<>(records(collectionName).keySet());
        Collections.sort(keys);
        // The position is clamped to the key count before the int cast. Example: 5 keys, position
        // 3 and batch size 10 give keys 3 and 4 and no next token. Position 0 and batch size 2
        // give keys 0 and 1 and a token advanced by 2.
        int from = (int) Math.min(browseToken.getPosition(), keys.size());
        int to = Math.min(keys.size(), from + browseToken.getBatchSize());
        Map<String, VBDRecord> found = records(collectionName).getAll(new java.util.LinkedHashSet<>(keys.subList(from, to)));
        List<VBDRecord> batch = new ArrayList<>();
        for (String key : keys.subList(from, to)) {
            // A record deleted since the keys were listed comes back null and is skipped, so a
            // batch can be shorter than its key range.
            VBDRecord record = found.get(key);
            if (record != null) {
                batch.add(record);
            }
        }
        return new BrowseResult(batch, to < keys.size() ? browseToken.next(to - from) : null);
    }

    /**
     * Takes the statistics of the member it runs on.
     */
    static class NodeStatisticsTask implements Callable<NodeStatistics>, Serializable, HazelcastInstanceAware {

        private static final long serialVersionUID = 1L;

        /**
         * Not serialized. Hazelcast sets it on the executing member through HazelcastInstanceAware
         * before call runs.
         */
        private transient HazelcastInstance instance;

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
            this.instance = hazelcastInstance;
        }

        @Override
        public NodeStatistics call() {
            // A fresh engine bound to the executing member, so getNodeStatistics reads that
            // member's local map statistics rather than the caller's.
            DistributedHazelcastServiceEngine engine = new DistributedHazelcastServiceEngine();
            engine.start(instance);
            return engine.getNodeStatistics();
        }
    }
}
