/*
 * Keeps a keyed cache of SequencedEntry values in a concurrent most-recently-used map that prunes
 * by a size limit and a minimum age, and counts hits and misses on lookups. Each constructor picks
 * the map class and adds the new pool to a shared static registry. drainAll, getReport and
 * getReportDTO walk that registry to drain or describe every pool at once. Values put with the
 * second-class flag are not stored once the map reaches its size limit, unless the pool prunes to
 * soft references. Subclasses store through the protected putObject and may override estimateSize
 * to add a byte estimate to reports.
 */
package com.lanritec.belvarex.priv.factory;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithHardReference;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithSoftReference;
import com.lanritec.belvarex.priv.management.SimplePoolReportDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ConcurrentSimplePoolWithPruning<K, V extends SequencedEntry> {
	public static final String VERSION = ModuleVersion
			.register("$Id: ConcurrentSimplePoolWithPruning.java 0 2019-10-10 14:59:45Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor";
	/**
	 * Prepended to the type name to form the map's configuration name, so a type "Foo" gives
	 * "collections/mru/Foo".
	 */
	private static final String CONFIG_PREFIX = "collections/mru/";
	private final ConcurrentMap<K, V> mPool;
	private final String mTypeName;
	/**
	 * Only getObject updates these two counters, and clearAll resets them; removals and pruning
	 * leave them unchanged.
	 */
	private final AtomicLong mHitCount = new AtomicLong(0l);
	private final AtomicLong mMissCount = new AtomicLong(0l);
	/**
	 * When true, keepingSecondClassCitizens returns true whatever the map size.
	 */
	private boolean mIsPruneToSoft = false;
	/**
	 * Fixed at construction; it decides which map class every size-limit, pruned-count, drain and
	 * dump call casts the map to.
	 */
	private boolean mUseCustomPruning = false;

	/**
	 * Guarded by synchronizing on the set itself, because HashSet is not thread-safe and the
	 * report methods iterate it.
	 */
	private static final Set gRegisteredInstances = new HashSet(5);

	/**
	 * Builds the general map with both trailing flags true, while mIsPruneToSoft keeps its false
	 * default, so keepingSecondClassCitizens here depends only on the map size.
	 */
	protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext) {
		mTypeName = aType;
		mPool = new ConcurrentMostRecentlyUsedMap(CONFIG_PREFIX + aType, aLoggingContext, aLimitSize, aMinPruningAge, true, true);
		// Registration happens inside the constructor, so the pool becomes visible to drainAll and
		// the reports as soon as this line runs.
		synchronized (gRegisteredInstances) {
			gRegisteredInstances.add(this);
		}
	}
	
	protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext, boolean isPruneToSoft) {
		// Delegates with custom pruning off, so the general map class is used and receives
		// isPruneToSoft as an argument.
		this(aLimitSize, aMinPruningAge, aType, aLoggingContext, isPruneToSoft, false);
	}

	protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext, boolean isPruneToSoft, boolean useCustomPruningLogic) {
		mTypeName = aType;
		mIsPruneToSoft = isPruneToSoft;
		mUseCustomPruning = useCustomPruningLogic;
		// With custom pruning, the soft flag picks between two map subclasses; without it, one map
		// class takes the flag as its last argument.
		if (mUseCustomPruning) {
			if (isPruneToSoft)
				mPool = new ConcurrentMostRecentlyUsedMapWithSoftReference(CONFIG_PREFIX + aType, aLoggingContext, aLimitSize, aMinPruningAge, true);
			else
				mPool = new ConcurrentMostRecentlyUsedMapWithHardReference(CONFIG_PREFIX + aType, aLoggingContext, aLimitSize, aMinPruningAge, true);
		} else {
			mPool = new ConcurrentMostRecentlyUsedMap(CONFIG_PREFIX + aType, aLoggingContext, aLimitSize, aMinPruningAge, true, isPruneToSoft);
		}
		synchronized (gRegisteredInstances) {
			gRegisteredInstances.add(this);
		}
	}

	/**
	 * Same as the first constructor, except that the caller supplies the configuration prefix in
	 * place of CONFIG_PREFIX.
	 */
	protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String configPrefix, String aType, LogHelper aLoggingContext) {
		mTypeName = aType;
		mPool = new ConcurrentMostRecentlyUsedMap(configPrefix + aType, aLoggingContext, aLimitSize, aMinPruningAge, true, true);
		synchronized (gRegisteredInstances) {
			gRegisteredInstances.add(this);
		}
	}

	/**
	 * Copies the registry under its lock and drains outside it, so a slow drain never holds the
	 * registry lock; a pool registered after the copy is not drained by this call.
	 */
	public static void drainAll() {
		Object[] pools;
		synchronized (gRegisteredInstances) {
			pools = gRegisteredInstances.toArray();
		}
		for (Object p : pools) {
			((ConcurrentSimplePoolWithPruning) p).drain();
		}
	}

	/**
	 * Delegates to the drain of whichever map class the constructor chose.
	 */
	public void drain() {
		if (mUseCustomPruning) {
			((ConcurrentMostRecentlyUsedMapWithHardReference) mPool).drain();
		} else {
			((ConcurrentMostRecentlyUsedMap) mPool).drain();
		}
	}

	/**
	 * A null key returns null without counting a miss. Otherwise each lookup counts once: three
	 * lookups with two found give 2 hits and 1 miss, which report shows as 3 requests.
	 */
	public V getObject(K aKey) {
		if (aKey == null) {
			return null;
		}
		V result = mPool.get(aKey);
		if (result == null) {
			mMissCount.incrementAndGet();
		} else {
			mHitCount.incrementAndGet();
		}

		return result;
	}

	public long getMissCount() {
		return mMissCount.get();//does no account for pruned items
	}

	public long getHitCount() {
		return mHitCount.get();
	}

	/**
	 * The public put always stores the value as first class, so it is never refused for a full
	 * map.
	 */
	public void putObject(K aKey, V aObject) {
		putObject(aKey, aObject, false);
	}

	protected boolean contains(V aValue) {
		return mPool.containsValue(aValue);
	}	

	protected boolean containsKey(K aKey) {
		return mPool.containsKey(aKey);
	}
	
	/**
	 * Example: with a limit of 100, a size of 99 gives true and a size of 100 gives false, unless
	 * the pool prunes to soft references, which always gives true.
	 */
	protected boolean keepingSecondClassCitizens() {
		return mIsPruneToSoft || mPool.size() < ( mUseCustomPruning ? ((ConcurrentMostRecentlyUsedMapWithHardReference) mPool).getSizeLimit() 
				: ((ConcurrentMostRecentlyUsedMap) mPool).getSizeLimit());
	}
	/**
	 * A null key is ignored. A second-class value is skipped when the map is full; any other value
	 * goes to the map, which handles pruning itself.
	 */
	protected void putObject(K aKey, V aObject, boolean aIsSecondClassObject) {
		if (aKey == null) {
			return;
		}
		if( aIsSecondClassObject && !keepingSecondClassCitizens() )
			return;
		mPool.put(aKey, aObject);
	}

	/**
	 * Returns true only when the key was mapped to a value; a null key returns false without
	 * touching the map.
	 */
	protected boolean pruneObject(K aKey) {
		if (aKey == null) {
			return false;
		}
		return mPool.remove(aKey) != null;
	}

	/**
	 * Resets the hit and miss counters along with the entries, so later reports count from zero.
	 */
	protected void clearAll() {
		mPool.clear();
		mMissCount.set(0l);
		mHitCount.set(0l);
	}

	/**
	 * Writes one table row of limit, current size, requests, reused, not found and pruned, each
	 * formatted to width 10 with "-", then an estimated size line when estimateSize returns zero
	 * or more.
	 */
	protected String report() {
		// The buffer comes from StringBufferFactory and is turned into the result by
		// exchangeForString at the end of the method.
		final StringBuffer report = StringBufferFactory.acquire(1024);

		report.append("\n\n");
		report.append(mTypeName);
		report.append("Pool Report\n\n");
		report.append("  Limit      Current  Requests    Reused  NotFound    Pruned\n ");
		// Hits and misses are read once each, so Requests is their sum even while other threads
		// keep counting.
		long reuseCount = mHitCount.get();
		long notFoundCount = mMissCount.get();
		AbstractContainerFactory.format(report, mUseCustomPruning ? ((ConcurrentMostRecentlyUsedMapWithHardReference) mPool).getSizeLimit()
				: ((ConcurrentMostRecentlyUsedMap) mPool).getSizeLimit(),10, "-");
		AbstractContainerFactory.format(report, mPool.size(), 10, "-");
		AbstractContainerFactory.format(report, reuseCount + notFoundCount, 10, "-");
		AbstractContainerFactory.format(report, reuseCount, 10, "-");
		AbstractContainerFactory.format(report, notFoundCount, 10, "-");
		AbstractContainerFactory.format(report, mUseCustomPruning ? ((ConcurrentMostRecentlyUsedMapWithHardReference) mPool).getPrunedCount()
				: ((ConcurrentMostRecentlyUsedMap) mPool).getPrunedCount(), 10, "-");
		// The note appears only while second-class values are being refused.
		if (!keepingSecondClassCitizens()) {
			report.append("  2nd class objects now ignored");
		}

		report.append("\n");
		// The values are copied into an array for estimateSize; the base method returns -1, so the
		// size line appears only when a subclass overrides it.
		int size = estimateSize(mPool.values().toArray());
		if (size > -1) {
			report.append("Estimated size: ");
			AbstractContainerFactory.format(report, size, 10, null);
			report.append(" bytes");
		}

		return StringBufferFactory.exchangeForString(report);
	}

	/**
	 * Holds the registry lock for all reports, so no pool can register while the set is being
	 * iterated.
	 */
	public static String getReport() {
		final StringBuffer report = StringBufferFactory.acquire(8192);

		synchronized (gRegisteredInstances) {
			Iterator<ConcurrentSimplePoolWithPruning> itr = gRegisteredInstances.iterator();
			while (itr.hasNext()) {
				ConcurrentSimplePoolWithPruning pool = itr.next();
				report.append(pool.report());
			}
		}

		return StringBufferFactory.exchangeForString(report);
	}
	
	/**
     * Returns a report DTO for each registered pool.
     */
    
    public static List<SimplePoolReportDTO> getReportDTO() {
    	List<SimplePoolReportDTO> reportDTOList = new ArrayList<SimplePoolReportDTO>(); 

        synchronized (gRegisteredInstances) {
            Iterator<ConcurrentSimplePoolWithPruning> itr = gRegisteredInstances.iterator();
            while (itr.hasNext()) {
                ConcurrentSimplePoolWithPruning pool = itr.next();
                reportDTOList.add(pool.reportDTO());
            }
        }
        
        return reportDTOList;
    }
    
    /**
     * Gathers the same figures as report, each converted by getSizeInBytes, into a DTO. The
     * second-class flag is set to "false" only while values are refused; otherwise it is left
     * unset.
     */
    protected SimplePoolReportDTO reportDTO(){
    	SimplePoolReportDTO report  = new SimplePoolReportDTO();
    	
    	report.setPoolName(mTypeName);
        long reuseCount = mHitCount.get();
        long notFoundCount = mMissCount.get();
        report.setLimit(AbstractContainerFactory.getSizeInBytes(mUseCustomPruning ? ((ConcurrentMostRecentlyUsedMapWithHardReference) mPool).getSizeLimit()
                                                                                : ((ConcurrentMostRecentlyUsedMap) mPool).getSizeLimit(),"-")); 
        report.setCurrentCount(AbstractContainerFactory.getSizeInBytes(mPool.size(), "-"));
        report.setRequestCount(AbstractContainerFactory.getSizeInBytes(reuseCount + notFoundCount, "-"));
        report.setReusedCount(AbstractContainerFactory.getSizeInBytes(reuseCount, "-"));
        report.setNotFoundCount(AbstractContainerFactory.getSizeInBytes(notFoundCount, "-"));
        report.setPrunedCount(AbstractContainerFactory.getSizeInBytes( mUseCustomPruning ? ((ConcurrentMostRecentlyUsedMapWithHardReference) mPool).getPrunedCount()
                                                                                       : ((ConcurrentMostRecentlyUsedMap) mPool).getPrunedCount(), "-"));
        if (!keepingSecondClassCitizens()) {
           report.setKeepingSecondClassCitizens(String.valueOf(false));
        }
        
        int size = estimateSize(mPool.values().toArray());
        if (size > -1) {
        	report.setEstimatedSizeInBytes(AbstractContainerFactory.getSizeInBytes(size, null));
        }
        
    	return report;
    }
    

    /**
     * Returning -1 means no estimate, and both report methods then leave the size out.
     */
    public int estimateSize(Object[] aValues) {
		return -1;
	}

	/**
	 * Returns an immutable copy of the keys the map holds through hard references, taken from the
	 * map class chosen at construction.
	 */
	public Set dump() {
		Set keys = mUseCustomPruning ? ((ConcurrentMostRecentlyUsedMapWithHardReference) mPool).getHardReferenceKeySet()
									: ((ConcurrentMostRecentlyUsedMap) mPool).getHardReferenceKeySet();
		
		return ImmutableSet.copyOf(keys);
	}
	
	public int getSize() {
		return mPool.size();
	}

	/**
	 * Exposes the map itself; calls made through it bypass the hit and miss counters and the
	 * second-class check.
	 */
	protected ConcurrentMap getInternalPool() {
		return mPool;
	}
}
