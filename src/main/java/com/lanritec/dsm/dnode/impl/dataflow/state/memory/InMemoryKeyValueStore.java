/*
 * Keeps a tree of byte-array stores in concurrent skip-list maps. Each store holds its own entries
 * and its children, keyed by the children's UTF-8 ids, both sorted as unsigned bytes. Expired
 * values are filtered out on every read and are removed from the map only when get meets them. The
 * async methods run the synchronous call and return a completed future. Batch state belongs to the
 * store and is shared by all threads that use it.
 */
package com.lanritec.dsm.dnode.impl.dataflow.state.memory;

import com.google.common.primitives.UnsignedBytes;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.dsm.dnode.api.dataflow.state.HierarchicalKeyValueStore;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStore;
import com.lanritec.dsm.dnode.api.dataflow.state.MainKeyValueStore;
import com.lanritec.dsm.dnode.api.dataflow.state.PartitionedKeyValueStore;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A key/value store kept in the JVM's memory: keys in unsigned byte order, values that may expire
 * after a time to live, and named child stores (partitions) below it, each a store of the same
 * kind. Writes take effect at once; a batch only counts them.
 */
public class InMemoryKeyValueStore implements MainKeyValueStore<byte[], byte[]> {

    private static final Comparator<byte[]> ORDER = UnsignedBytes.lexicographicalComparator();

    private final String name;
    private final byte[] id;
    /**
     * Holds each entry with its expiry. An expired entry stays here until get removes it or it is
     * overwritten or deleted.
     */
    private final ConcurrentSkipListMap<byte[], Value> data = new ConcurrentSkipListMap<>(ORDER);
    /**
     * Children by id. A child is created on first lookup and kept until the children are cleared.
     */
    private final ConcurrentSkipListMap<byte[], InMemoryKeyValueStore> children = new ConcurrentSkipListMap<>(ORDER);
    /**
     * Counts puts and deletes while inBatch is set; both startBatch and endBatch reset it.
     */
    private final AtomicInteger batchWrites = new AtomicInteger();
    private volatile boolean inBatch;

    public InMemoryKeyValueStore(String name) {
        this.name = name;
        this.id = name.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A value with its expiry in epoch milliseconds; 0 means it never expires.
     */
    private static final class Value {
        private final byte[] bytes;
        private final long expiresAt;

        Value(byte[] bytes, long expiresAt) {
            this.bytes = bytes;
            this.expiresAt = expiresAt;
        }

        boolean isLive(long now) {
            // Example: expiresAt 31000 is live at 30999 and gone at 31000.
            return expiresAt == 0L || now < expiresAt;
        }
    }

    @Override
    public byte[] getId() {
        return id.clone();
    }

    @Override
    public String getStorageId() {
        return name;
    }

    @Override
    public byte[] get(byte[] key) {
        Value value = data.get(key);
        if (value == null) {
            return null;
        }
        if (!value.isLive(System.currentTimeMillis())) {
            // The two-argument remove drops only this exact Value, so a newer put of the same key
            // made meanwhile is kept.
            data.remove(key, value);
            return null;
        }
        return value.bytes;
    }

    @Override
    public ListenableFuture<byte[]> getAsync(byte[] key) {
        return Futures.immediateFuture(get(key));
    }

    @Override
    public byte[] getFirstKey() {
        return firstLiveKey(data);
    }

    @Override
    public byte[] getFirstKeyAfter(byte[] key) {
        // tailMap with false leaves key itself out. Expired keys are skipped, not removed.
        return firstLiveKey(data.tailMap(key, false));
    }

    @Override
    public byte[] getLastKey() {
        // Walks from the largest key down to the first live one.
        return firstLiveKey(data.descendingMap());
    }

    private static byte[] firstLiveKey(NavigableMap<byte[], Value> entries) {
        long now = System.currentTimeMillis();
        for (Entry<byte[], Value> entry : entries.entrySet()) {
            if (entry.getValue().isLive(now)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> getAll(List<byte[]> keys) {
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
        return Futures.immediateFuture(getAll(keys));
    }

    @Override
    public void put(byte[] key, byte[] value) {
        // 0L marks a value that never expires.
        write(key, new Value(value, 0L));
    }

    /**
     * The value is gone after the given number of seconds; zero or less keeps it.
     */
    @Override
    public void put(byte[] key, byte[] value, int ttlSeconds) {
        // Multiplying by 1000L keeps the product in long. Example: ttl 30 at time 1000 ms stores
        // expiresAt 31000.
        write(key, new Value(value, ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0L));
    }

    private void write(byte[] key, Value value) {
        data.put(key, value);
        // Counted only while a batch is open; the write itself is already visible.
        if (inBatch) {
            batchWrites.incrementAndGet();
        }
    }

    @Override
    public void putAll(List<Entry<byte[], byte[]>> pairs) {
        for (Entry<byte[], byte[]> pair : pairs) {
            put(pair.getKey(), pair.getValue());
        }
    }

    @Override
    public void delete(byte[] key) {
        data.remove(key);
        // Counted as a batch write even when the key was absent.
        if (inBatch) {
            batchWrites.incrementAndGet();
        }
    }

    @Override
    public void deleteAll(List<byte[]> keys) {
        for (byte[] key : keys) {
            delete(key);
        }
    }

    /**
     * Keys from the first, included, to the second, excluded.
     */
    @Override
    public Iterator<Entry<byte[], byte[]>> range(byte[] from, byte[] to) {
        // subMap throws when from sorts after to. The entries are collected into a list now, so
        // later writes do not show in the returned iterator.
        return live(data.subMap(from, true, to, false));
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> rangeAsync(byte[] from, byte[] to) {
        return Futures.immediateFuture(range(from, to));
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> range(byte[] from) {
        return live(data.tailMap(from, true));
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> rangeAsync(byte[] from) {
        return Futures.immediateFuture(range(from));
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> all() {
        return live(data);
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> allAsync() {
        return Futures.immediateFuture(all());
    }

    private static Iterator<Entry<byte[], byte[]>> live(Map<byte[], Value> entries) {
        // Takes one clock reading for the whole scan, so every entry is judged against the same
        // instant.
        long now = System.currentTimeMillis();
        List<Entry<byte[], byte[]>> result = new ArrayList<>();
        for (Entry<byte[], Value> entry : entries.entrySet()) {
            if (entry.getValue().isLive(now)) {
                result.add(new SimpleImmutableEntry<>(entry.getKey(), entry.getValue().bytes));
            }
        }
        return result.iterator();
    }

    @Override
    public boolean keyIsValid(byte[] key) {
        return key != null && key.length > 0;
    }

    @Override
    public KeyValueStore<byte[], byte[]> getChild(String localName) {
        return child(localName);
    }

    @Override
    public KeyValueStore<byte[], byte[]> getChild(byte[] childId) {
        // The id is decoded as UTF-8 and looked up by name, and the child is created if absent.
        return child(new String(childId, StandardCharsets.UTF_8));
    }

    private InMemoryKeyValueStore child(String localName) {
        byte[] childId = localName.getBytes(StandardCharsets.UTF_8);
        // Looking up an unknown name creates and keeps an empty child, so even reads add children.
        return children.computeIfAbsent(childId, k -> new InMemoryKeyValueStore(localName));
    }

    @Override
    public Iterator<Entry<byte[], Entry<byte[], byte[]>>> getAllFromChildren() {
        List<Entry<byte[], Entry<byte[], byte[]>>> result = new ArrayList<>();
        for (InMemoryKeyValueStore child : children.values()) {
            for (Iterator<Entry<byte[], byte[]>> entries = child.all(); entries.hasNext(); ) {
                // Tagged with the child's id. A child with no live entries adds nothing, and
                // grandchildren are not read.
                result.add(new SimpleImmutableEntry<>(child.getId(), entries.next()));
            }
        }
        return result.iterator();
    }

    @Override
    public Iterator<Entry<byte[], byte[]>> getAllFromChildren(List<byte[]> childIds) {
        List<Entry<byte[], byte[]>> result = new ArrayList<>();
        for (byte[] childId : childIds) {
            // Uses get, not child, so unknown ids are skipped and no child is created.
            InMemoryKeyValueStore child = children.get(childId);
            if (child != null) {
                for (Iterator<Entry<byte[], byte[]>> entries = child.all(); entries.hasNext(); ) {
                    result.add(entries.next());
                }
            }
        }
        return result.iterator();
    }

    @Override
    public ListenableFuture<Iterator<Entry<byte[], byte[]>>> getAllFromChildrenAsync(List<byte[]> childIds) {
        return Futures.immediateFuture(getAllFromChildren(childIds));
    }

    @Override
    public Iterator<KeyValueStore<byte[], byte[]>> allChildren() {
        return stores(children.values());
    }

    @Override
    public ListenableFuture<Iterator<KeyValueStore<byte[], byte[]>>> allChildrenAsync() {
        return Futures.immediateFuture(allChildren());
    }

    /**
     * Children whose ids lie from the first, included, to the second, excluded.
     */
    @Override
    public Iterator<KeyValueStore<byte[], byte[]>> allChildrenByRange(byte[] from, byte[] to) {
        // Both bounds are required here.
        return stores(children.subMap(from, true, to, false).values());
    }

    @Override
    public ListenableFuture<Iterator<KeyValueStore<byte[], byte[]>>> allChildrenByRangeAsync(byte[] from, byte[] to) {
        return Futures.immediateFuture(allChildrenByRange(from, to));
    }

    @Override
    public Iterator<KeyValueStore<byte[], byte[]>> allChildrenByRange(byte[] from) {
        return stores(children.tailMap(from, true).values());
    }

    @Override
    public ListenableFuture<Iterator<KeyValueStore<byte[], byte[]>>> allChildrenByRangeAsync(byte[] from) {
        return Futures.immediateFuture(allChildrenByRange(from));
    }

    @Override
    public KeyValueStore<byte[], byte[]> getFirstChild() {
        Entry<byte[], InMemoryKeyValueStore> first = children.firstEntry();
        // The child with the smallest id, even if it holds no entries.
        return first == null ? null : first.getValue();
    }

    private static Iterator<KeyValueStore<byte[], byte[]>> stores(Collection<InMemoryKeyValueStore> stores) {
        // Copies the stores into a list so the iterator does not follow later changes to the
        // children map.
        return new ArrayList<KeyValueStore<byte[], byte[]>>(stores).iterator();
    }

    /**
     * The store reached by going down through the children of the given names in turn.
     */
    @Override
    public HierarchicalKeyValueStore<byte[], byte[]> getHierarchicalChild(String... kvsNames) {
        InMemoryKeyValueStore store = this;
        for (String kvsName : kvsNames) {
            store = store.child(kvsName);
        }
        return store;
    }

    @Override
    public PartitionedKeyValueStore<byte[], byte[]> getPartitionedKVS(byte[] childId) {
        // The cast holds because getChild(byte[]) always returns an InMemoryKeyValueStore.
        return (PartitionedKeyValueStore<byte[], byte[]>) getChild(childId);
    }

    @Override
    public PartitionedKeyValueStore<byte[], byte[]> getPartitionedKVS(String childName) {
        return child(childName);
    }

    @Override
    public void clearPartitionedKVSs() {
        // Only the children are dropped; this store's own entries stay. Later lookups by the same
        // names create new, empty stores.
        children.clear();
    }

    @Override
    public void startBatch() {
        // Starting while a batch is open restarts the count at zero.
        batchWrites.set(0);
        inBatch = true;
    }

    @Override
    public int endBatch() {
        inBatch = false;
        // Returns the writes counted since startBatch and resets the count to zero. With no open
        // batch it returns 0, since nothing was counted.
        return batchWrites.getAndSet(0);
    }

    @Override
    public ListenableFuture<Integer> endBatchAsync() {
        return Futures.immediateFuture(endBatch());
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

    private static void collect(InMemoryKeyValueStore store, List<Entry<byte[], Entry<byte[], byte[]>>> result) {
        // Depth first, tagging each entry with its store's id; expired entries are left out.
        for (InMemoryKeyValueStore child : store.children.values()) {
            for (Iterator<Entry<byte[], byte[]>> entries = child.all(); entries.hasNext(); ) {
                result.add(new SimpleImmutableEntry<>(child.getId(), entries.next()));
            }
            collect(child, result);
        }
    }

    /**
     * Empties the store and drops its children.
     */
    public void clear() {
        data.clear();
        children.clear();
    }
}
