package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.factory.MRUSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

/**
 * <code>MostRecentlyUsedMap</code> is an implementation of a HashMap that makes use of the AbstractHashedMap logic to
 * manage an MRU within a HashMap cache. It operates by using a double-linked list to mange the relative ages of
 * elements and a timestamp per entry; the most recently used element is the mMostCurrentEntry. When an entry is used,
 * it is moved to the head of the list.
 */
public class MostRecentlyUsedMap extends AbstractHashedMap {

    /** Version String */
    private static final String VERSION = ModuleVersion.register("$Id: MostRecentlyUsedMap.java 40725 2012-12-04 04:00:32Z JohnSmith $"); //$NON-NLS-1$

    private static final long serialVersionUID = 2272131928825330785L;

    /**
     * The logger used by this map.
     */
    protected LogHelper oLog;

    /**
     * The default minimum age, in ms, for entries to be pruned when no MRU settings are available.
     */
    private static final long DEFAULT_TIME_PRUNE_THRESHOLD = 600000L; // 600 seconds

    /**
     * Factor for the hard-coded default capacity used when no MRU settings are available.
     */
    private static final int DEFAULT_PRUNING = 10;

    /**
     * Number of entries pruned from this <code>MRUCache</code> during the lifetime of this container.
     */
    protected long mPrunedCount;

    /**
     * Capacity established when this map was constructed.
     */
    protected int mStartingCapacity = 0;

    /**
     * Size at which entries will be pruned. This size is computed to be less than the limit capacity to afford some
     * reasonable amount of padding.
     */
    protected int mTargetCapacity = 0;

    /**
     * The size at which pruning starts to remove more entries with a shorter age threshold.
     */
    protected int mLimitCapacity = 0;

    /**
     * An aggressive reset limit is used to force the shrinking of the map. This number is the limit capacity
     * times an overhead factor of 1.25.
     */
    protected int mMaxCapacity = 0;

    /**
     * This variable holds the last time the cache was accessed by a thread.
     */
    protected long mLastAccess = System.currentTimeMillis();

    /**
     * Reference to the current entry. This is the 'head' of the list of all reference entries.
     */
    protected MRUHashEntry mMostCurrentEntry;

    /**
     * Reference to the least current entry. This is the 'tail' of the list and the target for pruning.
     */
    protected MRUHashEntry mLeastCurrentEntry;

    /**
     * The string representation of the type of data content this <code>MRUCache</code> manages. It is used when
     * establishing the MRU settings and in alert messages.
     */
    private String mKey = "Unknown"; //$NON-NLS-1$

    /**
     * Indicates whether or not the MRU will report true LRU Alerts.
     */
    protected boolean mGenerateAlerts;

    /** The min age, in ms, allowed when draining */
    protected int mDrainMinAge;

    /** The purge age, in ms, used regularly */
    protected long mTimePruneThreshold = DEFAULT_TIME_PRUNE_THRESHOLD;

    /** Drain size - the size at or below which draining stops */
    protected int mDrainTargetSize;

    /**
     * The number of times this MRU had to prune aggressively.
     */
    private int mNumAlerts = 0;
    
    /**
     * Shared by every instance, so calls to get on any map advance one common drain counter, and
     * one map may trigger the drain for another's traffic.
     */
    protected static int mDrainPruneCounter = 0;
    
    /** The publicly accessible keys for handling the state of this MRU */
    public static final String PRUNED_COUNT = "PrunedCount"; //$NON-NLS-1$

    public static final String STARTING_CAPACITY = "StartingCapacity"; //$NON-NLS-1$

    public static final String TARGET_CAPACITY = "TargetCapacity"; //$NON-NLS-1$

    public static final String LIMIT_CAPACITY = "LimitCapacity"; //$NON-NLS-1$

    public static final String LAST_ACCESS_TIME = "LastAccessTime"; //$NON-NLS-1$

    public static final String GENERATE_ALERTS = "GenerateAlerts"; //$NON-NLS-1$

    public static final String DRAIN_MIN_AGE = "DrainMinimumAge"; //$NON-NLS-1$

    public static final String TIME_PRUNE_THRESHOLD = "TimePruneThreshold"; //$NON-NLS-1$

    public static final String DRAIN_TARGET_SIZE = "DrainTargetSize"; //$NON-NLS-1$

    public static final String DRAIN_PRUNE_COUNTER = "DrainPruneCounter"; //$NON-NLS-1$

    public static final String CACHE_SIZE = "CacheSize"; //$NON-NLS-1$

    public static final String CACHE_CONTENT = "CacheContent"; //$NON-NLS-1$

    /**
     * Constructs a new <code>MRUCache</code> as a <code>HashMap</code> using the supplied arguments.
     * 
     * @param aMRUType A string representation of the data type (Object Type, Statement type, etc) that will populate
     *            this <code>MRUCache</code> for logging purposes and the like.
     * @param aCapacity an initial capacity for the backing <code>HashMap</code>
     * @param aMinPruningAge an initial value used to set the minimum age of entries that this <code>MRUCache</code>
     *            will prune
     * @param aLoggingContext
     * @param aGenerateAlerts true indicates that alerts should be generated whenever the <code>MRUCache</code>
     *            reaches its maximum size and thus prunes entries aggressively.
     */
    public MostRecentlyUsedMap(String aMRUType, 
        int aCapacity, 
        int aMinPruningAge, 
        LogHelper aLoggingContext,
        boolean aGenerateAlerts) {
        // The backing table is sized from aCapacity, while the pruning limits below come from the
        // MRU settings, so the two numbers can differ.
        super(aCapacity);

        oLog = aLoggingContext;
        int nCapacity = aCapacity;
        MRUSettings mruConfig = null;
        this.mKey = aMRUType;

        
        try {
            mruConfig = (MRUSettings) Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance(); //$NON-NLS-1$
        } catch (Throwable thr) {
        	oLog.fatal(aMRUType + ": Unable to establish MRU settings (possible classpath problem?)", thr); //$NON-NLS-1$
        }

        try {
            if (mruConfig == null) {
                oLog.fatal("Using hard-coded defaults"); //$NON-NLS-1$
                // Fallback limit of 10 * 900 = 9000 entries when the settings class cannot be
                // loaded.
                nCapacity = DEFAULT_PRUNING * 900;
                mTimePruneThreshold = DEFAULT_TIME_PRUNE_THRESHOLD;
                mGenerateAlerts = false;
            } else {
                mruConfig.setSettingsBase(aMRUType,
                    nCapacity,
                    aMinPruningAge,
                    -1,
                    null,
                    Boolean.valueOf(aGenerateAlerts));

                nCapacity = mruConfig.getInstanceCountLimit();
                mTimePruneThreshold = mruConfig.getMinimumPurgeAge();
                // The drain age is twice the regular purge age, so draining on reads only removes
                // entries idle at least twice as long as normal pruning needs.
                this.mDrainMinAge = 2 * mruConfig.getMinimumPurgeAge();
                mGenerateAlerts = mruConfig.isGeneratingAlerts();
            }
        } finally {
            if (oLog.isDebugEnabled()) {
                oLog.infoForced("MRU Initialization for " + aMRUType); //$NON-NLS-1$
                oLog.infoForced("mLimitCapacity : " + nCapacity); //$NON-NLS-1$
                oLog.infoForced("mMRUAgeMillis : " + mTimePruneThreshold); //$NON-NLS-1$
            }
        }

        /**
         * Set up the associated variables used to automate LRU decisions and responses
         */
        this.mStartingCapacity = nCapacity;
        this.mLimitCapacity = nCapacity;
        // With a limit of 9000, the target is 5400 and the max is 11250. Pruning starts at the
        // target, speeds up at the limit and turns aggressive at the max.
        this.mTargetCapacity = (int) (mLimitCapacity * 0.6f);
        this.mMaxCapacity = (int) (mLimitCapacity * 1.25f);

        /**
         * The top and bottom of the list of MostRecentlyUsed entries start as null and are initialized during a put
         * operation. The entries exist within the data array which also supports the AbstractHashedMap's operations.
         */
        this.mMostCurrentEntry = null; // This is the 'head' of the list
        this.mLeastCurrentEntry = null; // This is the 'tail' of the list

        // Set up the Drain size, or the smallest acceptable size for the queue
        this.mDrainTargetSize = (int) (mLimitCapacity * 0.20f);
    }

    public MostRecentlyUsedMap(String aMRUType, 
    	int aCapacity, 
    	int aMinPruningAge, 
    	int aDrainTargetSize, 
    	int aminDrainPruneAge, 
    	LogHelper aLoggingContext) {
        super(aCapacity);

        oLog = aLoggingContext;
        int nCapacity = aCapacity;
        MRUSettings mruConfig = null;
        this.mKey = aMRUType;

        try {
            mruConfig = (MRUSettings) Class.forName("com.lanritec.belvarex.exec.internal.util.factory.MRUSettingsImpl").newInstance(); //$NON-NLS-1$
        } catch (Throwable thr) {
            // This constructor reports the failure as out of memory when it is one, then falls
            // back to the defaults.
            OutOfMemoryReporter.reportIfOutOfMemory(thr);
            oLog.fatal(aMRUType + ": Unable to establish MRU settings (possible classpath problem?)", thr); //$NON-NLS-1$
        }

        try {
            if (mruConfig == null) {
                oLog.fatal("Using hard-coded defaults"); //$NON-NLS-1$
                nCapacity = DEFAULT_PRUNING * 900;
                mTimePruneThreshold = DEFAULT_TIME_PRUNE_THRESHOLD;
                mGenerateAlerts = false;
                // The fallback capacity is carried into the capacity fields below; the drain
                // target and drain age stay 0.
            } else {
                mruConfig.setSettingsBase(aMRUType,
                    nCapacity,
                    aMinPruningAge,
                    aDrainTargetSize,
                    aminDrainPruneAge,
                    -1,
                    null,
                    null);

                nCapacity = mruConfig.getInstanceCountLimit();
                // Unlike the first constructor, the drain target and drain age come from the
                // settings rather than being derived from the limit.
                this.mDrainTargetSize = mruConfig.getMDrainTargetSize();
                this.mDrainMinAge = mruConfig.getMDrainPruneAge();
                mTimePruneThreshold = mruConfig.getMinimumPurgeAge();
                mGenerateAlerts = mruConfig.isGeneratingAlerts();
            }
        } finally {
            if (oLog.isDebugEnabled()) {
                oLog.infoForced("MRU Initialization for " + aMRUType); //$NON-NLS-1$
                oLog.infoForced("mLimitCapacity : " + nCapacity); //$NON-NLS-1$
                oLog.infoForced("mMRUAgeMillis : " + mTimePruneThreshold); //$NON-NLS-1$
            }
        }

        /**
         * Set up the associated variables used to automate LRU decisions and responses
         */
        this.mStartingCapacity = nCapacity;
        this.mLimitCapacity = nCapacity;
        this.mTargetCapacity = (int) (mLimitCapacity * 0.6f);
        this.mMaxCapacity = (int) (mLimitCapacity * 1.25f);

        /**
         * The top and bottom of the list of MostRecentlyUsed entries start as null and are initialized during a put
         * operation. The entries exist within the data array which also supports the AbstractHashedMap's operations.
         */
        this.mMostCurrentEntry = null; // This is the 'head' of the list
        this.mLeastCurrentEntry = null; // This is the 'tail' of the list

    }

    public MRUHashEntry getMMostCurrentEntry() {
        return mMostCurrentEntry;
    }

    public int getStartingCapacity() {
        return this.mStartingCapacity;
    }

    /**
     * Empties the map. Resets the size to zero.
     */
    public void clear() {
        this.mLeastCurrentEntry = null;
        this.mMostCurrentEntry = null;
        super.clear();
    }

    /**
     * Obtains the <code>MRUHashEntry</code> associated with <code>aKey</code>.
     * 
     * @param aKey
     * @return the <code>MRUHashEntry</code> associated with <code>aKey</code> or null
     */
    protected Object getMRUEntry(Object aKey) {
        // The key is normalized the same way put does it, so lookups match stored keys.
        Object key = aKey;

        key = convertKey(key);
        int hashCode = this.hash(key);

        // Walks only the collision chain of one bucket. It does not touch the MRU list or
        // timestamps.
        MRUHashEntry entry = (MRUHashEntry) data[hashIndex(hashCode, data.length)];
        while (entry != null) {
            if (entry.hashCode == hashCode && isEqualKey(key, entry.key)) { return entry; }
            entry = (MRUHashEntry) entry.next;
        }
        return null;
    }

    /**
     * Gets the value mapped to the key specified. If the key is null, the entry is found in the null mapping. This
     * method also manages the MRU state.
     * 
     * @param aKey
     * @return the mapped value, null if no match, or null if the map maps the key to null
     */
    public Object get(Object aKey) {
        MRUHashEntry entry = (MRUHashEntry) getMRUEntry(aKey);
        if (entry != null) {
            // The entry moves to the head before its timestamp is refreshed, which keeps the list
            // ordered newest first by access.
            updateMRU(entry);
            entry.touchEntry();
            drainPrune();
            return entry.getValue();
        } else {
            // Misses also count toward the shared drain counter, so a stream of failed lookups
            // still drains old entries.
            drainPrune();
            return null;
        }
    }

    /**
     * Obtains the number of instances of objects pruned from the <code>MRUCache</code> during the lifetime of this
     * container.
     * 
     * @return the assessed value.
     */
    public long getPrunedCount() {
        return this.mPrunedCount;
    }

    /**
     * Examines the cache and determine the size based on processing the entries.
     * This is used for tracking and debugging purposes.
     * @return the size of the cache, or -1 if something unexpected arose
     */
    public long internal_size() {
        long count = 0;
        // Walks the list from head to tail. A cycle in mNext would never end, and a gap would show
        // up as a count mismatch.
        for (MRUHashEntry e = mMostCurrentEntry;  e != null; e = e.mNext) {
            count++;
        }
        if (count != this.size()) {
            oLog.error("MRU computed an internal size of " + count + " which does not match the map's size " + this.size());
            count = -1;
        }
        return count;
    }

    /**
     * Prints warning information about the invalid map state when the pruning process finds a null pointer for the
     * next entry.
     */
    void warnings(MRUHashEntry lastEntry) {
        oLog.warn("pruneEntries(): Hit null pointer size(" + size() + ")"); //$NON-NLS-1$ //$NON-NLS-2$

        if (mMostCurrentEntry != null) {
            if (mMostCurrentEntry.mNext != null) {
                // Counts the links after the head. The head itself is excluded, so k is one less
                // than the number of reachable entries.
                lastEntry = mMostCurrentEntry;
                int k = 0;
                while ((lastEntry = lastEntry.mNext) != null)
                    k++;
                oLog.warn("pruneEntries(): found " + k + " entries - map expected size(" + size() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
            } else
                if (mMostCurrentEntry == mLeastCurrentEntry) {
                    oLog.warn("pruneEntries(): found one entry - first and last are the same."); //$NON-NLS-1$
                } else {
                    oLog.warn("pruneEntries(): found one entry - mMostCurrentEntry and mLeastCurrentEntry mismatch"); //$NON-NLS-1$
                }
        } else
            if (mMostCurrentEntry == mLeastCurrentEntry) {
                oLog.warn("pruneEntries(): found empty list"); //$NON-NLS-1$
            } else {
                oLog.warn("pruneEntries(): found empty list - mMostCurrentEntry and mLeastCurrentEntry mismatch"); //$NON-NLS-1$
            }
    }

    /**
     * Removes the mapping, if any, for this key from this map.
     * 
     * @return the value removed, null if not removed
     */
    public Object remove(Object aKey) {
        return removeEntry(aKey);
    }

    /**
     * Removes the mapping, if any, for this key from this map.
     * 
     * @param aKey the key
     * 
     * @return the value removed, null if not removed
     */
    protected Object removeEntry(Object aKey) {
        MRUHashEntry mhe = (MRUHashEntry) getMRUEntry(aKey);

        // Update the entries above and below when found - null makes an entry 'HEAD'
        if (mhe == null) { return null; }

        // The list links must be repaired before super.remove destroys the entry, because
        // destroyEntry clears mNext and mPrev.
        if (mhe == this.mLeastCurrentEntry) {
            mLeastCurrentEntry = mhe.mPrev;
            if (mLeastCurrentEntry != null) {
                mLeastCurrentEntry.mNext = null;
            }
            // the only entry is both head and tail
            if (mhe == this.mMostCurrentEntry) {
                mMostCurrentEntry = null;
            }
        } else
            if (mhe == this.mMostCurrentEntry) {
                mMostCurrentEntry = mhe.mNext;
                if (mMostCurrentEntry != null) {
                    mMostCurrentEntry.mPrev = null;
                }
            } else {
                // Interior entry: both neighbours exist here, because only the head lacks mPrev
                // and only the tail lacks mNext.
                mhe.mNext.mPrev = mhe.mPrev;
                mhe.mPrev.mNext = mhe.mNext;
            }

        // This will fully remove the entry from the map, decrement the size, and return the value mapped
        return super.remove(aKey);
    }

    /**
     * Prunes <code>aSize</code> or fewer elements from the tail of the MRU queue, going backward to find and prune
     * <code>aSize</code> entries within the age constraint supplied by <code>pruneThresholdAge</code>. Once the map
     * has reached its maximum capacity, the age constraint is ignored.
     * 
     * @param aSize Number of entries to prune from the MRU queue
     * @param currentTime The time during which the map is assumed to be cleaned
     * @param pruneThresholdAge The minimum age to allow pruning entries in the context of the global point in time
     *            specified by <code>currentTime</code>
     * @return the number of entries removed
     */
    protected int pruneEntries(int aSize, long currentTime, long pruneThresholdAge) {
        // At or above mMaxCapacity, age is ignored, so the aSize oldest entries are taken
        // regardless of how recently they were used.
        boolean ignoreAging = (size() >= mMaxCapacity);
        int cutoff = aSize;
        if (ignoreAging) {
        	cutoff = size();
        }
        MRUHashEntry entry = this.mLeastCurrentEntry;
        // Candidates are collected first and removed afterwards, because removeEntry rewires mPrev
        // links that the walk still depends on.
        MRUHashEntry[] entries = new MRUHashEntry[aSize];
        int thisEntry = 0;
        while (aSize > thisEntry) {
            // cutoff bounds how many too-young entries may be skipped. In aging mode it starts at
            // aSize, so after aSize young entries the walk gives up.
            if (entry != null && cutoff > 0) {
                if (ignoreAging || (entry.mLastAccessTime + pruneThresholdAge < currentTime)) {
                    entries[thisEntry++] = entry;
                } else {
                    // Any young entry seen counts against the cutoff, so the scan stops after a
                    // bounded number of entries that cannot be pruned.
                    cutoff--;	// count every entry seen, even if we don't expunge it
                }
                entry = entry.mPrev;
            } else {
                if (cutoff > 0 && oLog.isWarnEnabled()) {
                    warnings(entry);    // sanity failed: couldn't purge the requested number of entries
                }
                break;              // begin the flush
            }
        }

        int pruned = 0;
        // Removes from newest candidate to oldest. A null result, from a key removed meanwhile or
        // mapped to null, is not counted.
        while (0 < thisEntry--) {
            Object result = removeEntry(entries[thisEntry].key);
            if (result != null) {
                pruned++;
            }
        }
        mPrunedCount += pruned;
        return pruned;
    }

    /**
     * Prunes entries once the map has grown to its target capacity, pruning more entries with a shorter age threshold
     * as the size grows past the limit capacity, and alerting when pruning aggressively.
     */
    protected void considerPruning() {
        boolean aggressive = false;
        int nStartingSize = this.size();
        long lCurrentTime = System.currentTimeMillis();
        long threshhold = mTimePruneThreshold;

        // Manage the growth of the MRU size, and only use smart eviction as necessary
        if (nStartingSize >= mTargetCapacity) {
        	int count = 1;

        	// once the size reaches the limit, prune more entries with a quarter of the age threshold
        	if (nStartingSize >= mLimitCapacity) {
                if (nStartingSize >= this.mMaxCapacity) {
                    // The MRU is much too large - attempt to reduce the size to the target capacity
                    aggressive = true;
                    // Aggressive mode: with a target of 5400 and a size of 11250, count is 5850.
                    count = nStartingSize - mTargetCapacity;
                } else {
                	// prune half the distance from the current size down to 90% of the target capacity
                	// this does not alarm since it's really part of the normal pruning
                    int target = (int) (mTargetCapacity * 0.90f);
                    // Closes half the gap to 90% of the target. With a target of 5400 (90% is
                    // 4860) and a size of 9000, count is (9000 - 4860 + 2) / 2 = 2071.
                    count = (nStartingSize - target + 2) / 2;
                }
                // Past the limit, entries only need a quarter of the usual idle time to qualify
                // for pruning.
                threshhold = threshhold/4;
        	}
            int reduction = pruneEntries(count, lCurrentTime, threshhold);
            int nEndingSize = this.size();

            if (aggressive && mGenerateAlerts && oLog.isAlertEnabled()) {
                StringBuilder msg = StringBuilderFactory.acquire(1024);
                msg.append(this.mKey).append(": Attempted to agressively reduce MRU from: ").append(nStartingSize) //$NON-NLS-1$
                   .append(" by ").append(count).append(" to ").append(mTargetCapacity).append("; actually removed ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                   .append(reduction).append(" entries leaving ~").append(nEndingSize).append("."); //$NON-NLS-1$ //$NON-NLS-2$
                oLog.alert("PEGA0016", //$NON-NLS-1$
                    StringBuilderFactory.exchangeForString(msg),
                    nStartingSize, nEndingSize, null, null);
            }
            if (aggressive) mNumAlerts++;
        }

        mLastAccess = lCurrentTime;
    }


    public Object put(Object aKey, Object aValue) {
        // Pruning runs before the new key is added, so the map can briefly hold one entry above
        // the threshold that triggered it.
        considerPruning();
        Object oldValue;
        Object key = convertKey(aKey);
        int hashCode = hash(key);
        checkCapacity();
        int index = hashIndex(hashCode, data.length);
        MRUHashEntry entry = (MRUHashEntry) data[index];

        while (entry != null) {
            if (entry.hashCode == hashCode && isEqualKey(key, entry.key)) {
                oldValue = entry.getValue();
                updateEntry(entry, aValue);
                updateMRU(entry);
                return oldValue;
            }
            entry = (MRUHashEntry) entry.next;
        }
        // size is raised here because the addMapping override does not increment it.
        this.size++;
        addMapping(index, hashCode, key, aValue);
        // addEntry places the new entry at the head of its bucket chain, so data[index] is the
        // entry just created.
        entry = (MRUHashEntry) data[index];
        entry.mNext = this.mMostCurrentEntry;
        entry.mPrev = null;
        if (mMostCurrentEntry != null) {
            mMostCurrentEntry.mPrev = entry;
        } else if (mLeastCurrentEntry == null) {
            this.mLeastCurrentEntry = entry;
        }
        this.mMostCurrentEntry = entry;
        this.mMostCurrentEntry.touchEntry();
        // A new key returns the new entry, not null, unlike Map.put's contract. Callers cannot use
        // null to detect a new key.
        return this.mMostCurrentEntry;
    }

	public boolean drainPrune() {
		// Unsynchronized increment of a static counter, so concurrent calls can lose counts. The
		// check is repeated under the lock below.
		mDrainPruneCounter++;
		
		// every 50 calls, try to drain one entry
		if (mDrainPruneCounter >= 50) {
			// The lock is this map, while the counter is static, so threads on different maps do
			// not exclude each other here.
			synchronized (this) {
				// check again since another thread may have reset the counter
				if (mDrainPruneCounter < 50)
					return false;
				// restart the counter before culling
				mDrainPruneCounter = 0;
				return startPruning();
			}
		}

        return false;
    }

    /**
     * Paces and prunes the cache to processing limitations and timing conditions.
     */
    protected boolean startPruning() {
        // First, make sure we have some entries we can prune, starting with the LRU
        if (size() <= mDrainTargetSize ) return false;
        
        // If above the drain size, then see if we are able to prune our first pass 
        if (mLeastCurrentEntry != null) {
            long now = System.currentTimeMillis();
            // Drains at most one entry per trigger, and only if the oldest entry is older than
            // mDrainMinAge.
            pruneEntries(1, now, this.mDrainMinAge);
            return true;
        }
        return false;
    }

    /**
     * Updates the most recently used list of objects with the <code>aMapEntry</code>. This method moves
     * <code>aMapEntry</code> to the head of the list if necessary, and records the time of this operation as the
     * map's last access time.
     * 
     * @param aMapEntry
     */
    private void updateMRU(MRUHashEntry aMapEntry) {
        this.mLastAccess = System.currentTimeMillis(); // save curr access time

        // The head needs no move. The head check also keeps aMapEntry.mPrev non-null for the
        // relink below.
        if ((aMapEntry != this.mMostCurrentEntry)) {
            if (aMapEntry == mLeastCurrentEntry) {
                // When the tail moves to the head, its predecessor becomes the new tail.
                mLeastCurrentEntry = aMapEntry.mPrev;
            }
            if (aMapEntry.mNext != null)
                aMapEntry.mNext.mPrev = aMapEntry.mPrev;
            aMapEntry.mPrev.mNext = aMapEntry.mNext;
            aMapEntry.mNext = this.mMostCurrentEntry;
            aMapEntry.mPrev = null;

            if (mMostCurrentEntry != null) {
                mMostCurrentEntry.mPrev = aMapEntry;
                // Covers a tail left unset while entries exist: the old head becomes the tail.
                if (mLeastCurrentEntry == null) {
                    mLeastCurrentEntry = mMostCurrentEntry;
                }
            } else
                if (mLeastCurrentEntry == null) {
                    mLeastCurrentEntry = aMapEntry;
                }
            mMostCurrentEntry = aMapEntry;
        }
    }

    /**
     * To override to customize the creation of <code>MRUHashEntries</code>
     */
    protected void addMapping(int aHashIndex, int aHashCode, Object aKey, Object aValue) {
        // modCount is raised so iterators of the base map detect the insertion.
        modCount++;
        HashEntry entry = createEntry(data[aHashIndex], aHashCode, aKey, aValue);
        addEntry(entry, aHashIndex);
    }

    // overriding protected create Entry
    protected HashEntry createEntry(HashEntry aNext, int aHashCode, Object aKey, Object aValue) {
        return new MRUHashEntry(aNext, aHashCode, aKey, aValue);
    }

    /**
     * To override to customize the updating of <code>MRUHashEntries</code>.
     */
    protected void updateEntry(HashEntry aEntry, Object aNewValue) {
        super.updateEntry(aEntry, aNewValue);
    }

    /**
     * To override to customize the destruction of <code>MRUHashEntry</code> instances. This override clears
     * the MRUHashEntry's mNext and mPrev fields.
     */
    protected void destroyEntry(MRUHashEntry aEntry) {
        super.destroyEntry(aEntry);
        // Clearing the links drops references to neighbouring entries after removal.
        aEntry.mNext = null;
        aEntry.mPrev = null;
    }

    /**
     * MRUHashEntry - a simple extension to HashEntry that allows for elements to be organized in a double-linked list.
     * This double-linked list, along with the timestamp managed in <code>mLastAccessTime</code> allow for a pruning and
     * MRU algorithm to operate on entries. Both double-linked list references, {@link #mNext} and {@link #mPrev} are
     * set when this object is inserted into the map.
     */
    public class MRUHashEntry extends AbstractHashedMap.HashEntry {
        /**
         * The less recently used entry that occurs after this one on the list. A null {@link #mNext} means the
         * current entry is the last.
         */
        protected MRUHashEntry mNext = null; // null implies TAIL

        /**
         * The more recently used entry that occurs before this one on the list. A null {@link #mPrev} means the
         * current entry is at the head of the list.
         */
        protected MRUHashEntry mPrev = null; // null implies HEAD

        protected long mLastAccessTime; // time of the last accessed state

        protected MRUHashEntry(HashEntry aNext, int aHashCode, Object aKey, Object aValue) {
            super(aNext, aHashCode, aKey, aValue);
        }

        public MRUHashEntry getMNext() {
            return mNext;
        }
        
        public MRUHashEntry getMPrev() {
            return mPrev;
        }
        
        public long getAccessedTime() {
            return mLastAccessTime;
        }

        public void touchEntry() {
            this.mLastAccessTime = System.currentTimeMillis();
        }
    }


    // UTILITY
    // ------------------------------------------------------------------------

    /**
     * Returns a string listing the entries of the MRU queue as key=value pairs within braces.
     * 
     * @param forward true to start at the newest items, or false to start at the oldest items
     * 
     * @return the string object
     */
    public String toMRUString(boolean forward) {
        if (mMostCurrentEntry == null) {
            if (super.size() != 0) {
                // No head while the base map still has entries means the list and table have
                // fallen out of step.
                return "<broken>"; //$NON-NLS-1$
            } else {
                return "<empty>"; //$NON-NLS-1$
            }
        }
        StringBuilder b = new StringBuilder(1024);
        b.append(forward ? ">>> " : "<<< "); //$NON-NLS-1$ //$NON-NLS-2$
        b.append(" {"); //$NON-NLS-1$
        MRUHashEntry entry = forward ? this.mMostCurrentEntry : this.mLeastCurrentEntry;
        while (entry != null) {
            b.append(entry.getKey()).append("=").append(entry.getValue()); //$NON-NLS-1$
            entry = forward ? entry.mNext : entry.mPrev;
            if (entry != null) {
                b.append(", "); //$NON-NLS-1$
            }
        }
        return b.append("}").toString(); //$NON-NLS-1$
    }

    /**
     * Sets a new minimum drain prune age and resets the shared drain prune counter.
     * 
     * @param aminDrainPruneAge - the minimum age (in milliseconds) used when draining items
     */
    public synchronized void resetWithNewParams(int aminDrainPruneAge) {
        this.mDrainMinAge = aminDrainPruneAge;
        // The drain counter is static, so resetting it here affects the drain timing of every
        // instance.
        setDrainPruneCounter(0);
    }
    
    /**
     * Sets the purge age, in ms, used regularly.
     */
    public void setPurgeAge(int aTimePruneThreshold) {
        // Only regular pruning uses this age. The drain age in mDrainMinAge is unchanged.
        this.mTimePruneThreshold = aTimePruneThreshold;
    }
    
    /**
     * @return Returns the mDrainPruneCounter.
     */
    public static int getDrainPruneCounter() {
        return mDrainPruneCounter;
    }
    /**
     * @param drainPruneCounter The mDrainPruneCounter to set.
     */
    public static void setDrainPruneCounter(int drainPruneCounter) {
        mDrainPruneCounter = drainPruneCounter;
    }
    
    /**
     * @return Returns the numAlert.
     */
    public int getNumAlerts() {
        return mNumAlerts;
    }
}
