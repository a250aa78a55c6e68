/*
 * Implements a hierarchical byte-array key/value store over one table shared by all stores of a
 * run. Each instance is a view fixed to a partition id and a path, and every read or write binds
 * those two as the Cassandra partition key. Children are not recorded anywhere: child only derives
 * a longer path, so a child exists only as the rows written under it. Listing children therefore
 * scans every store in the table. All statements go through the helper, so writes from any store
 * in the tree join the thread's open batch.
 */
package com.lanritec.dsm.dnode.impl.dataflow.state.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.primitives.UnsignedBytes;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.dsm.dnode.api.dataflow.state.HierarchicalKeyValueStore;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStore;
import com.lanritec.dsm.dnode.api.dataflow.state.MainKeyValueStore;
import com.lanritec.dsm.dnode.api.dataflow.state.PartitionedKeyValueStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * The key/value store of one partition of a run, kept in the run's Cassandra table, and the stores below it. A
 * store is addressed by the partition and its path: the ids of the stores from the main store down to it, each
 * written as its length and its bytes after a leading zero byte that stands for the main store. Keys are ordered
 * as unsigned bytes.
 */
class MainCassandraKeyValueStore implements MainKeyValueStore<byte[], byte[]> {

    /**
     * Matches Cassandra's ordering of blob clustering keys, so child id ranges filtered here agree
     * with key ranges read from the table.
     */
    private static final Comparator<byte[]> ORDER = UnsignedBytes.lexicographicalComparator();
    /**
     * The path of the main store; every child path begins with this byte.
     */
    private static final byte[] ROOT = new byte[]{0};

    private final CassandraKeyValueStoreHelper helper;
    private final String partitionId;
    /**
     * The encoded path bound as kvs in every statement.
     */
    private final byte[] path;
    /**
     * For the main store this is the UTF-8 bytes of the partition id; for a child it is the
     * child's own id.
     */
    private final byte[] id;

    MainCassandraKeyValueStore(CassandraKeyValueStoreHelper helper, String partitionId) {
        this(helper, partitionId, ROOT, partitionId.getBytes(StandardCharsets.UTF_8));
    }

    private MainCassandraKeyValueStore(CassandraKeyValueStoreHelper helper, String partitionId, byte[] path, byte[] id) {
        this.helper = helper;
        this.partitionId = partitionId;
        this.path = path;
        this.id = id;
    }

    private ByteBuffer kvs() {
        return ByteBuffer.wrap(path);
    }

    private static ByteBuffer bytes(byte[] value) {
        return ByteBuffer.wrap(value);
    }

    /**
     * Copies the remaining bytes through a duplicate so the driver's buffer keeps its position. A
     * null column gives null.
     */
    private static byte[] array(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        byte[] result = new byte[buffer.remaining()];
        buffer.duplicate().get(result);
        return result;
    }

    private CassandraPreparedStatementContainer statements() {
        return helper.statements();
    }

    @Override
    public byte[] getId() {
        // Cloned so that callers cannot change the stored id.
        return id.clone();
    }

    @Override
    public String getStorageId() {
        // Example: helper storage id s and partition p0 give s/p0. Children report the same
        // storage id as their main store.
        return helper.getStorageId() + "/" + partitionId;
    }

    @Override
    public byte[] get(byte[] key) {
        return value(helper.read(helper.bind(statements().get, partitionId, kvs(), bytes(key))));
    }

    @Override
    public ListenableFuture<byte[]> getAsync(byte[] key) {
        // Maps the result set to the first row's value, or to null when no row matched.
        return Futures.transform(helper.readAsync(helper.bind(statements().get, partitionId, kvs(), bytes(key))),
                (com.google.common.base.Function<ResultSet, byte[]>) MainCassandraKeyValueStore::value);
    }

    private static byte[] value(ResultSet rows) {
        Row row = rows.one();
        return row == null ? null : array(row.getBytes("value"));
    }

    private static byte[] key(ResultSet rows) {
        Row row = rows.one();
        return row == null ? null : array(row.getBytes("key"));
    }

    @Override
    public byte[] getFirstKey() {
        // Rows come back in clustering order, so LIMIT 1 gives the smallest key as unsigned bytes;
        // the result is null when the store is empty.
        return key(helper.read(helper.bind(statements().firstKey, partitionId, kvs())));
    }

    @Override
    public byte[] getFirstKeyAfter(byte[] key) {
        // Returns the first key strictly greater than key, or null when nothing follows it.
        return key(helper.read(helper.bind(statements().firstKeyAfter, partitionId, kvs(), bytes(key))));
    }

    @Override
    public byte[] getLastKey() {
        return key(helper.read(helper.bind(statements().lastKey, partitionId, kvs())));
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> getAll(List<byte[]> keys) {
        // Reads one key at a time, in list order. Missing keys are left out, so the result can be
        // shorter than keys.
        List<Entry<byte[], byte[]>> found = new ArrayList<>(keys.size());
        for (byte[] key : keys) {
            byte[] value = get(key);
            if (value != null) {
                found.add(new SimpleImmutableEntry<>(key, value));
            }
        }
        return found.iterator();
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> getAllAsync(List<byte[]> keys) {
        List<ListenableFuture<byte[]>> values = new ArrayList<>(keys.size());
        for (byte[] key : keys) {
            values.add(getAsync(key));
        }
        // allAsList keeps the order of its inputs, so found.get(i) is the value for keys.get(i).
        // If any read fails, the whole future fails.
        return Futures.transform(Futures.allAsList(values),
                (com.google.common.base.Function<List<byte[]>, Iterator<Entry<byte[], byte[]>>>) found -> {
                    List<Entry<byte[], byte[]>> result = new ArrayList<>();
                    for (int i = 0; i < keys.size(); i++) {
                        if (found.get(i) != null) {
                            result.add(new SimpleImmutableEntry<>(keys.get(i), found.get(i)));
                        }
                    }
                    return result.iterator();
                });
    }

    @Override
    public void put(byte[] key, byte[] value) {
        // Goes through helper.write, so inside a batch the write is sent only when endBatch runs.
        helper.write(helper.bind(statements().put, partitionId, kvs(), bytes(key), bytes(value)));
    }

    /**
     * The value is gone after the given number of seconds; zero or less keeps it.
     */
    @Override
    public void put(byte[] key, byte[] value, int ttlSeconds) {
        // Example: ttlSeconds 60 uses the TTL statement, while 0 or -5 fall back to the plain put.
        if (ttlSeconds > 0) {
            helper.write(helper.bind(statements().putWithTtl, partitionId, kvs(), bytes(key), bytes(value), ttlSeconds));
        } else {
            put(key, value);
        }
    }

    @Override
    public void putAll(List<Entry<byte[], byte[]>> pairs) {
        // Each pair is a separate write; grouping them into one request needs an open batch.
        for (Entry<byte[], byte[]> pair : pairs) {
            put(pair.getKey(), pair.getValue());
        }
    }

    @Override
    public void delete(byte[] key) {
        helper.write(helper.bind(statements().delete, partitionId, kvs(), bytes(key)));
    }

    @Override
    public void deleteAll(List<byte[]> keys) {
        for (byte[] key : keys) {
            delete(key);
        }
    }

    private static Iterator<Entry<byte[], byte[]>> entries(ResultSet rows) {
        List<Entry<byte[], byte[]>> result = new ArrayList<>();
        for (Row row : rows) {
            result.add(new SimpleImmutableEntry<>(array(row.getBytes("key")), array(row.getBytes("value"))));
        }
        return result.iterator();
    }

    /**
     * A shared transform for the async range and all reads.
     */
    private static final com.google.common.base.Function<ResultSet, Iterator<Entry<byte[], byte[]>>> ENTRIES =
            MainCassandraKeyValueStore::entries;

    /**
     * Keys from the first, included, to the second, excluded.
     */
    @Override
    public Iterator<Entry<byte[], byte[]>> range(byte[] from, byte[] to) {
        return entries(helper.read(helper.bind(statements().rangeFromTo, partitionId, kvs(), bytes(from), bytes(to))));
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> rangeAsync(byte[] from, byte[] to) {
        return Futures.transform(helper.readAsync(helper.bind(statements().rangeFromTo, partitionId, kvs(), bytes(from), bytes(to))), ENTRIES);
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> range(byte[] from) {
        return entries(helper.read(helper.bind(statements().rangeFrom, partitionId, kvs(), bytes(from))));
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> rangeAsync(byte[] from) {
        return Futures.transform(helper.readAsync(helper.bind(statements().rangeFrom, partitionId, kvs(), bytes(from))), ENTRIES);
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> all() {
        return entries(helper.read(helper.bind(statements().all, partitionId, kvs())));
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> allAsync() {
        return Futures.transform(helper.readAsync(helper.bind(statements().all, partitionId, kvs())), ENTRIES);
    }

    @Override
    public boolean keyIsValid(byte[] key) {
        // Null and empty keys are invalid; any non-empty byte array is valid.
        return key != null && key.length > 0;
    }

    private MainCassandraKeyValueStore child(byte[] childId) {
        // The path is the parent path, then the child id's length as a 4-byte big-endian int, then
        // the id. Example: a two-byte id under the main store gives 1 + 4 + 2 = 7 bytes: 00, then
        // 00 00 00 02, then the two id bytes. The length prefix keeps ids apart that would
        // otherwise join into the same bytes.
        ByteBuffer childPath = ByteBuffer.allocate(path.length + 4 + childId.length);
        childPath.put(path).putInt(childId.length).put(childId);
        // No query is made; the child is only a view on its path.
        return new MainCassandraKeyValueStore(helper, partitionId, childPath.array(), childId.clone());
    }

    private MainCassandraKeyValueStore child(String localName) {
        return child(localName.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public KeyValueStore<byte[], byte[]> getChild(String localName) {
        return child(localName);
    }

    @Override
    public KeyValueStore<byte[], byte[]> getChild(byte[] childId) {
        return child(childId);
    }

    /**
     * The ids of the stores directly below this one that hold any row, in unsigned byte order.
     */
    private List<byte[]> childIds() {
        TreeMap<byte[], byte[]> ids = new TreeMap<>(ORDER);
        // Scans the distinct (partition, kvs) pairs of the whole run's table and keeps only this
        // partition's, so the cost grows with the number of stores in the run.
        for (Row row : helper.read(helper.bind(statements().stores))) {
            if (!partitionId.equals(row.getString("partition"))) {
                continue;
            }
            byte[] storePath = array(row.getBytes("kvs"));
            // The path must be longer than this store's path plus the 4-byte length and must start
            // with it. Deeper descendants match too and yield the id of the direct child above
            // them, so a child that holds rows only in its own children still appears. The TreeMap
            // drops the duplicates.
            if (storePath.length > path.length + 4 && Arrays.equals(Arrays.copyOf(storePath, path.length), path)) {
                ByteBuffer rest = ByteBuffer.wrap(storePath, path.length, storePath.length - path.length);
                // Reads the length prefix right after this store's path, then that many id bytes.
                byte[] childId = new byte[rest.getInt()];
                rest.get(childId);
                ids.put(childId, childId);
            }
        }
        return new ArrayList<>(ids.keySet());
    }

    @Override
    public Iterator<Entry<byte[], Entry<byte[], byte[]>>> getAllFromChildren() {
        List<Entry<byte[], Entry<byte[], byte[]>>> result = new ArrayList<>();
        for (byte[] childId : childIds()) {
            // Each child is read with its own query, and its entries are tagged with the child id.
            // Only direct children are read, not deeper ones.
            for (Iterator<Entry<byte[], byte[]>> entries = child(childId).all(); entries.hasNext(); ) {
                result.add(new SimpleImmutableEntry<>(childId, entries.next()));
            }
        }
        return result.iterator();
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> getAllFromChildren(List<byte[]> childIds) {
        List<Entry<byte[], byte[]>> result = new ArrayList<>();
        for (byte[] childId : childIds) {
            // Entries lose their child id here. Ids with no rows add nothing.
            for (Iterator<Entry<byte[], byte[]>> entries = child(childId).all(); entries.hasNext(); ) {
                result.add(entries.next());
            }
        }
        return result.iterator();
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> getAllFromChildrenAsync(List<byte[]> childIds) {
        List<ListenableFuture<Iterator<Entry<byte[], byte[]>>>> reads = new ArrayList<>();
        for (byte[] childId : childIds) {
            // All child reads are started before any waiting, and the results join in the order of
            // childIds.
            reads.add(child(childId).allAsync());
        }
        return Futures.transform(Futures.allAsList(reads),
                (com.google.common.base.Function<List<Iterator<Entry<byte[], byte[]>>>, Iterator<Entry<byte[], byte[]>>>) parts -> {
                    List<Entry<byte[], byte[]>> result = new ArrayList<>();
                    for (Iterator<Entry<byte[], byte[]>> part : parts) {
                        part.forEachRemaining(result::add);
                    }
                    return result.iterator();
                });
    }

    private Iterator<KeyValueStore<byte[], byte[]>> children(byte[] from, byte[] to) {
        List<KeyValueStore<byte[], byte[]>> result = new ArrayList<>();
        for (byte[] childId : childIds()) {
            // A null bound is open. from is included and to is excluded, in unsigned byte order.
            if ((from == null || ORDER.compare(childId, from) >= 0) && (to == null || ORDER.compare(childId, to) < 0)) {
                result.add(child(childId));
            }
        }
        return result.iterator();
    }

    @Override
    public Iterator<KeyValueStore<byte[], byte[]>> allChildren() {
        return children(null, null);
    }

    @Override
    public ListenableFuture<Iterator<KeyValueStore<byte[], byte[]>>> allChildrenAsync() {
        // Lists the children synchronously and wraps the result in a future that is already
        // complete.
        return Futures.immediateFuture(allChildren());
    }

    /**
     * Children whose ids lie from the first, included, to the second, excluded.
     */
    @Override
    public Iterator<KeyValueStore<byte[], byte[]>> allChildrenByRange(byte[] from, byte[] to) {
        return children(from, to);
    }

    @Override
    public ListenableFuture<Iterator<KeyValueStore<byte[], byte[]>>> allChildrenByRangeAsync(byte[] from, byte[] to) {
        return Futures.immediateFuture(allChildrenByRange(from, to));
    }

    @Override
    public Iterator<KeyValueStore<byte[], byte[]>> allChildrenByRange(byte[] from) {
        return children(from, null);
    }

    @Override
    public ListenableFuture<Iterator<KeyValueStore<byte[], byte[]>>> allChildrenByRangeAsync(byte[] from) {
        return Futures.immediateFuture(allChildrenByRange(from));
    }

    @Override
    public KeyValueStore<byte[], byte[]> getFirstChild() {
        List<byte[]> ids = childIds();
        // The smallest child id that has rows, either directly or in its descendants.
        return ids.isEmpty() ? null : child(ids.get(0));
    }

    /**
     * The store reached by going down through the children of the given names in turn.
     */
    @Override
    public HierarchicalKeyValueStore<byte[], byte[]> getHierarchicalChild(String... kvsNames) {
        MainCassandraKeyValueStore store = this;
        for (String kvsName : kvsNames) {
            // Each name is taken as UTF-8 bytes, so the names a then b give the same store as
            // child("a").child("b").
            store = store.child(kvsName);
        }
        return store;
    }

    @Override
    public PartitionedKeyValueStore<byte[], byte[]> getPartitionedKVS(byte[] childId) {
        return child(childId);
    }

    @Override
    public PartitionedKeyValueStore<byte[], byte[]> getPartitionedKVS(String childName) {
        return child(childName);
    }

    /**
     * Deletes the rows of every store below this one.
     */
    @Override
    public void clearPartitionedKVSs() {
        // Descendants are cleared first, then each child's own rows are read and deleted one by
        // one. This store's own rows are kept.
        for (byte[] childId : childIds()) {
            MainCassandraKeyValueStore child = child(childId);
            child.clearPartitionedKVSs();
            List<byte[]> keys = new ArrayList<>();
            // The deletes go through helper.write, so inside an open batch they are sent only by
            // endBatch.
            child.all().forEachRemaining(entry -> keys.add(entry.getKey()));
            child.deleteAll(keys);
        }
    }

    @Override
    public void startBatch() {
        helper.startBatch();
    }

    @Override
    public int endBatch() {
        return helper.endBatch();
    }

    @Override
    public ListenableFuture<Integer> endBatchAsync() {
        // The batch is sent synchronously before the future is built, so the future is already
        // complete.
        return Futures.immediateFuture(helper.endBatch());
    }

    /**
     * Every key/value of every store below this one, with the id of the store that holds it.
     */
    @Override
    public Iterator<Entry<byte[], Entry<byte[], byte[]>>> getAllInKVS() {
        List<Entry<byte[], Entry<byte[], byte[]>>> result = new ArrayList<>();
        collect(this, result);
        return result.iterator();
    }

    private static void collect(MainCassandraKeyValueStore store, List<Entry<byte[], Entry<byte[], byte[]>>> result) {
        // Depth first: a child's rows come before those of its children. Each row is tagged with
        // the id of the store that holds it, not with that store's full path.
        for (byte[] childId : store.childIds()) {
            MainCassandraKeyValueStore child = store.child(childId);
            for (Iterator<Entry<byte[], byte[]>> entries = child.all(); entries.hasNext(); ) {
                result.add(new SimpleImmutableEntry<>(childId, entries.next()));
            }
            collect(child, result);
        }
    }
}
