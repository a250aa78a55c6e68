package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread safe Most Recently Used (MRU) map that keeps its entries at two levels.
 *
 * New entries are held with hard references by the parent map. Entries evicted
 * from it are kept, while the soft reference map is below its cap, as soft
 * references in a second map. A lookup that finds a value in the soft reference
 * map puts that value back into the hard reference map.
 *
 * Soft references cleared by the garbage collector are removed from the soft
 * reference map during maintenance, and once that map reaches its cap it is
 * pruned starting from a random position.
 */
public class ConcurrentMostRecentlyUsedMapWithSoftReference<K, V> extends ConcurrentMostRecentlyUsedMapWithHardReference<K, V>
{
    private static final String VERSION =
            ModuleVersion.register("$Id: ConcurrentMostRecentlyUsedMapWithSoftReference.java 190063 2016-04-29 13:10:24Z JatinAgrawal $");

    /**
     * Maps key to KeyedSoftReference. Holds only entries evicted from the hard map while the soft
     * map was below its cap.
     */
    private ConcurrentHashMap mSoftRefMap = new ConcurrentHashMap();
    /**
     * Counted separately from mSoftRefMap.size(). The cap check in evict and the pruning start
     * index read this counter.
     */
    private AtomicInteger mSoftRefEntrySize = new AtomicInteger(0);

    private AtomicLong mSoftRefEntryAccessCount = new AtomicLong(0);
    private AtomicLong mSoftRefEntryCreationCount = new AtomicLong(0);

    private AtomicLong mSoftRefGCedCount = new AtomicLong(0);

    /**
     * The GC enqueues cleared KeyedSoftReferences here, and clearReferenceQueue later removes
     * their keys.
     */
    private ReferenceQueue mReferenceQueue = new ReferenceQueue();

    /**
     * With tryLock only one thread prunes at a time. Other threads skip pruning and do not wait.
     */
    private ReentrantLock mPruningLock = new ReentrantLock();

    /**
     * Static, so every instance draws pruning start positions from one shared generator.
     */
    private static Random mRandomGen = new Random();

    /**
     * Default Constructor - creates a new MRU map with no size limit.
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference()
    {
        this(null, -1, null);
    }

    /**
     * User the given key and no constraints on the size of a new MRU map.
     *
     * @param aConfigKey the configKey such that you can get more config
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference( String aConfigKey )
    {
        this( aConfigKey, -1, null );
    }

    /**
     * Creates a new MRU map with the given logger and no size limit.
     *
     * @param aLog the logger instance to be used
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference(LogHelper aLog)
    {
        this(null, -1, aLog);
    }

    /**
     * Creates a new MRU map with the given size limit.
     *
     * @param aSizeMax the max entries for the map
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference( int aSizeMax )
    {
        this(null, aSizeMax, null);
    }

    /**
     * Creates a new MRU map with the given max size and the given logger.
     *
     * @param aSizeMax the max entries for the map
     * @param aLog the logger class associated with the map
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference( int aSizeMax, LogHelper aLog )
    {
        this(null, aSizeMax, aLog);
    }

    /**
     * Creates a new MRU map with the given size limit.
     *
     * @param aConfigKey the configKey such that you can get more config
     * @param aSizeMax the max entries for the map
     * @param aLog the logger class associated with the map
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference( String aConfigKey, int aSizeMax, LogHelper aLog )
    {
        // When no logger is given, a logger is created for this class so that oLog is never null.
        super(aConfigKey, aSizeMax, aLog==null ? new LogHelper( ConcurrentMostRecentlyUsedMapWithSoftReference.class) : aLog);
    }

    /**
     * Creates a new MRU map with the given config key and logger.
     *
     * @param aConfigKey the configKey such that you can get more config
     * @param aLog the logger class associated with the map
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference( String aConfigKey, LogHelper aLog )
    {
        this(aConfigKey, aLog, -1);
    }

    /**
     * Creates a new MRU map with the given size limit.
     *
     *
     * @param aConfigKey the configKey such that you can get more config
     * @param aSizeMax the max entries for the map
     * @param aLog the logger class associated with the map
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference(String aConfigKey, LogHelper aLog, int aSizeMax)
    {
        this(aConfigKey, aLog, aSizeMax, -1);
    }

    /**
     * Creates a new MRU map with the given size limit and minimum pruning age.
     *
     *
     * @param aConfigKey the configKey such that you can get more config
     * @param aSizeMax the max entries for the map
     * @param aLog the logger class associated with the map
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference(String aConfigKey, LogHelper aLog, int aSizeMax, int aMinPruningAge)
    {
        this(aConfigKey, aLog, aSizeMax, aMinPruningAge, false);
    }

    /**
     * Creates a new MRU map with the given size limit and minimum pruning age.
     *
     *
     * @param aConfigKey the configKey such that you can get more config
     * @param aSizeMax the max entries for the map
     * @param aLog the logger class associated with the map
     */
    public ConcurrentMostRecentlyUsedMapWithSoftReference(String aConfigKey, LogHelper aLog, int aSizeMax, int aMinPruningAge, boolean generateAlerts)
    {
        super(aConfigKey, (aLog == null ? new LogHelper(ConcurrentMostRecentlyUsedMapWithSoftReference.class) : aLog), aSizeMax, aMinPruningAge, generateAlerts);
    }

    /**
     * Returns the value for a key, looking in the soft reference map when it is
     * not found in the hard reference map.
     *
     * @param pKey  the key to look up
     * @return the value for the key if it exists, null otherwise.
     */
    @Override
    public V get(Object pKey) {
        V entry = super.get(pKey);
        // The soft map is checked only on a hard map miss. A value stored in the hard map is
        // always returned first.
        return  (entry != null) ? entry : getValueFromSoftMap(pKey);
    }

    private V getValueFromSoftMap(Object pKey) {
        Object softVal = mSoftRefMap.get(pKey);
        V value = null;
        if (softVal != null) {
            // Null if the GC has already cleared the referent. The stale mapping stays until
            // maintenance drains the queue.
            value = (V) ((SoftReference)softVal).get();
            // put the value back into the hard reference map
            updateMapsForValue(pKey, value);
        }
        // Called with null on a miss or a cleared reference.
        updateAccess(value);
        return value;
    }

    private void updateMapsForValue(Object pKey, V pValue) {
        // A cleared reference is neither removed nor promoted here. Only a live value moves back
        // to the hard map.
        if (pValue != null) {
            // remove from the soft reference map
            if (mSoftRefMap.remove(pKey) != null) {
                // Decrements only when this thread's remove succeeded, so two threads promoting
                // the same key do not count it twice.
                mSoftRefEntrySize.decrementAndGet();
                mSoftRefEntryAccessCount.incrementAndGet();
            }
            // re-add the entry into map
            // if map size is exceeded, it will result in eviction of some other hard ref
            // and will be pushed in soft ref map
            put(pKey, pValue);
        }
    }

    /**
     * Prunes the soft reference map once it has reached its cap.
     */
    private void pruneSoftReferencesIfRequired()
    {
        // Checked once without the lock to avoid lock traffic, then checked again under the lock.
        if (!shouldStartPruning()) { return; }

        if (mPruningLock.tryLock())
        {
            try
            {
                // check if we should still drain or not
                if (!shouldStartPruning()) { return;}

                long startTime = System.currentTimeMillis();
                int pruningStartIdx = getRandomPositionToStartRemoval();
                // remove soft references, starting from a random index
                int actuallyRemoved = removeSoftReferencesRandomly(pruningStartIdx);

                long enTimed = System.currentTimeMillis();
                if (mDebugging) {
                    oLog.debug( "time to ConcurrentMRUSoftRefMap Drain\t" + startTime + "\tdifference\t" + (enTimed-startTime) + "\tremoved\t" + actuallyRemoved );
                }
            }
            finally { mPruningLock.unlock();}
        }
    }

    private int removeSoftReferencesRandomly(int aPruningStartIdx) {

        int idx = 0;
        int itemsRemoved = 0;

        // Iteration order of a ConcurrentHashMap is not insertion order, so which entries get
        // removed is effectively arbitrary.
        Iterator<String> itr = mSoftRefMap.keySet().iterator();
        while (itr.hasNext())
        {
            itr.next();
            // Skips the first aPruningStartIdx keys. If the map has shrunk below that, nothing is
            // removed.
            if (idx++ < aPruningStartIdx)
            {
                continue;
            }
            itr.remove();

            mSoftRefEntrySize.decrementAndGet();
            itemsRemoved++;
            // limit the number of removals in one run
            if (itemsRemoved >= mPruningBoundaries.getSoftRefPrunningInOneGo()) { break;}
        }

        return itemsRemoved;
    }

    int getRandomPositionToStartRemoval() {
        // Picks 0, 1 or 2, so pruning starts at the first, second or last third of the map.
        int bucketIndex = mRandomGen.nextInt(3);
        // Integer division comes first: with 10 entries the start is 0, 3 or 6. With fewer than 3
        // entries the start is always 0.
        return mSoftRefEntrySize.get()/3 *bucketIndex;
    }

    private boolean shouldStartPruning()
    {
        // Reads the real map size, not mSoftRefEntrySize, so drift in the counter does not affect
        // when pruning starts.
        return (mSoftRefMap.size() >= mPruningBoundaries.getSoftRefCap());
    }

    /**
     * Like the <code>get</code> method except that a value found in the soft
     * reference map is not put back into the hard reference map.
     *
     * @param pKey to look up value for
     * @return the value - if one can be found for the key - else null
     */
    @Override
    public V peek(Object pKey)
    {
        V entry = super.get(pKey);
        if (entry != null) return entry;

        Object softRef = mSoftRefMap.get(pKey);
        // The instanceof test also covers a missing key, in which case null is returned.
        if (softRef instanceof SoftReference) {
            entry = (V)((SoftReference) softRef).get();
        }
        return entry;
    }

    @Override
    public void clear()
    {
        super.clear();
        mSoftRefMap.clear();
        mSoftRefEntrySize.set(0);
    }

    /**
     * Allows for the <i>back end</i> size and age limits to be changed after initial creation.
     * The soft reference map is cleared.
     *
     * @param aNewSizeLimit the new size limit to be applied
     * @param aNewAgeMillis the new age limit in ms
     */
    @Override
    public void resetWithNewParams(int aNewSizeLimit, int aNewAgeMillis)
    {
        // The soft map and its counter are cleared before the parent applies the new limits.
        mSoftRefMap.clear();
        mSoftRefEntrySize.set(0);
        super.resetWithNewParams( aNewSizeLimit, aNewAgeMillis );
    }

    @Override
    protected void doAdditionalMaintenance() {
        // The queue is drained before the cap check, so references already collected by the GC
        // count toward the size first.
        clearReferenceQueue();
        pruneSoftReferencesIfRequired();
    }

    private void clearReferenceQueue()
    {
        try {
            // poll does not block. The loop stops once the queue is empty.
            KeyedSoftReference<SequencedEntry> softRef = (KeyedSoftReference)mReferenceQueue.poll();
            while (softRef != null)
            {
                // The key is removed even if the soft map now holds a newer reference for it.
                mSoftRefMap.remove(softRef.getKey());
                // Decrements even when no entry was removed, such as after clear or after the
                // entry was promoted.
                mSoftRefEntrySize.decrementAndGet();
                mSoftRefGCedCount.incrementAndGet();
                softRef = (KeyedSoftReference)mReferenceQueue.poll();
            }
        } catch (Throwable throwable) {
            // Any failure is logged and swallowed, so maintenance continues with pruning.
            oLog.infoForced("Exception " + throwable.getMessage());
        }
    }

    @Override
    protected boolean evict(Object pKey, SequencedEntry pValue) {
        if (super.evict(pKey, pValue)) {
            // At the cap the evicted value is dropped entirely, not kept as a soft reference.
            if (mSoftRefEntrySize.get() < mPruningBoundaries.getSoftRefCap()) {
                // The key is stored inside the reference so it can be found again once the GC
                // clears the referent.
                // A key already held softly is replaced and not counted again.
                if (mSoftRefMap.put(pKey, new KeyedSoftReference(pKey, pValue, mReferenceQueue)) == null) {
                    mSoftRefEntrySize.incrementAndGet();
                }
                mSoftRefEntryCreationCount.incrementAndGet();
            }
            // Returns true once the hard map evicted the entry, whether or not a soft reference
            // was kept.
            return true;
        }
        return false;
    }

    @Override
    public Set<K> keySet()
    {
        // Returns a copy that merges both maps. Changes to it do not affect this map.
        Set<K> keySet = new HashSet<K>();
        keySet.addAll(super.keySet());
        keySet.addAll(mSoftRefMap.keySet());
        return keySet;
    }

    @Override
    public Collection<V> values()
    {
        List<V> valueList = new ArrayList<V>();
        valueList.addAll(super.values());
        // Adds the values the soft references still point to; cleared references are left out.
        for (Object softRef : mSoftRefMap.values()) {
            V value = (V) ((SoftReference) softRef).get();
            if (value != null) {
                valueList.add(value);
            }
        }
        return valueList;
    }

    @Override
    public Set<Map.Entry<K,V>> entrySet()
    {
        Set<Map.Entry<K,V>> entrySet = new HashSet<Map.Entry<K, V>>();
        entrySet.addAll(super.entrySet());
        // The soft entries carry the values their references still point to; cleared references
        // are left out.
        for (Object o : mSoftRefMap.entrySet()) {
            Map.Entry softEntry = (Map.Entry) o;
            V value = (V) ((SoftReference) softEntry.getValue()).get();
            if (value != null) {
                entrySet.add(new AbstractMap.SimpleEntry<K, V>((K) softEntry.getKey(), value));
            }
        }
        return entrySet;
    }

    @Override
    public boolean containsKey(Object key)
    {
        // True for a soft entry even after its referent is cleared, until the queue is drained.
        return super.containsKey(key) || mSoftRefMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value)
    {
        return super.containsValue(value) || mSoftRefMap.containsValue(value);
    }

    @Override
    public int getInternalMapSize() {
        // Counts both levels, using the soft counter rather than the real soft map size.
        return super.getInternalMapSize() + getSoftRefEntrySize();
    }

    @Override
    protected void populateColumnsForReporting(List aHeader, List aValues)
    {
        super.populateColumnsForReporting( aHeader, aValues );
        aHeader.add("HardToSoftCount");
        aValues.add(mSoftRefEntryCreationCount.get());

        aHeader.add("SoftToHardCount");
        aValues.add(mSoftRefEntryAccessCount.get());

        aHeader.add("SoftRefGCedCount");
        aValues.add(mSoftRefGCedCount.get());
    }

    @Override
    public int getSoftRefEntrySize() {
        return mSoftRefEntrySize.get();
    }

}
