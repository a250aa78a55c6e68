package com.lanritec.belvarex.priv.factory;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithHardReference;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithSoftReference;
import com.lanritec.belvarex.priv.management.SimplePoolReportDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * ConcurrentSimplePoolWithPruning is a general-purpose thread-safe pool that implements the
 * pool API using ConcurrentMostRecentlyUsedMap<BR>
 * </p>
 * 
 */
public abstract class ConcurrentSimplePoolWithPruning<K, V extends SequencedEntry>
{

    /**
     * class identity
     */
    private static final String VERSION = ModuleVersion.register("$Id: ConcurrentSimplePoolWithPruning.java 187852 2016-04-15 10:18:06Z jdoe $");

    /** Configuration prefix for all .ini settings */
    private static final String CONFIG_PREFIX = "collections/mru/";

    /** The object pool */
    private final ConcurrentMap<K, V> mPool;
 
    /** The capitalize 'globally unique' string for the object type used for management */
    private final String mTypeName;
    
    /** The pool hit count for each object type */
    private final AtomicLong mHitCount = new AtomicLong(0L);
    
    /** The pool miss count for each object type */
    private final AtomicLong mMissCount = new AtomicLong(0L);

    /** Indicates whether to convert to soft references while pruning if set to true, defaults to false */
    private boolean mIsPruneToSoft = false;
    
    /** Indicates whether to use custom pruning logic. if set to true, uses custom pruning, defaults to false */
    private boolean mUseCustomPruning = false;

    /** total number of references counted in this pool **/
    private final AtomicInteger cumulativeReferenceCount = new AtomicInteger(0);

    /** total memory size counted across pool contents **/
    private final AtomicLong cumulativeMemorySize = new AtomicLong(0);

    /**
     * Registers this pool in the static instance set so drainAll and the reports reach it; the
     * pool uses the plain MRU map with alerts on and prune-to-soft passed as true to the map,
     * while mIsPruneToSoft stays false.
     */
    protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext)
    {
        this.mTypeName = aType;
        this.mPool = new ConcurrentMostRecentlyUsedMap(CONFIG_PREFIX + aType, aLoggingContext, aLimitSize, aMinPruningAge, true, true);
        // The set is a plain HashSet, so every add, iteration and copy must hold its monitor.
        synchronized (gRegisteredInstances)
        {
            gRegisteredInstances.add(this);
        }
    }

    protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext, boolean isPruneToSoft)
    {
        this(aLimitSize, aMinPruningAge,aType,aLoggingContext,isPruneToSoft,false);
    }
    
    /**
     * Alerts default to true when only the pruning flags are given.
     */
    protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext, boolean isPruneToSoft, boolean useCustomPruningLogic)
    {
        this(aLimitSize, aMinPruningAge,aType,aLoggingContext,isPruneToSoft,useCustomPruningLogic,true);
    }

    /**
     * constructor for use with explicit property values
     */
    protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String aType, LogHelper aLoggingContext, boolean isPruneToSoft, boolean useCustomPruningLogic, boolean generateAlerts)
    {
        this.mTypeName = aType;
        this.mIsPruneToSoft = isPruneToSoft;
        this.mUseCustomPruning = useCustomPruningLogic;
        // Custom pruning picks a soft or hard reference map by isPruneToSoft; otherwise the flag
        // goes to the plain MRU map.
        if(mUseCustomPruning){
            if(isPruneToSoft){
                this.mPool = new ConcurrentMostRecentlyUsedMapWithSoftReference(CONFIG_PREFIX + aType, aLoggingContext, aLimitSize, aMinPruningAge, generateAlerts);
            } else {
                this.mPool = new ConcurrentMostRecentlyUsedMapWithHardReference(CONFIG_PREFIX + aType, aLoggingContext, aLimitSize, aMinPruningAge, generateAlerts);
            }
        } else {
            this.mPool = new ConcurrentMostRecentlyUsedMap(CONFIG_PREFIX + aType, aLoggingContext,aLimitSize, aMinPruningAge, generateAlerts, isPruneToSoft);
        }
        // Registration comes after mPool is set, so a concurrent drainAll or report never sees a
        // pool without its map.
        synchronized (gRegisteredInstances)
        {
            gRegisteredInstances.add(this);
        }
    }
    
    protected ConcurrentSimplePoolWithPruning(int aLimitSize, int aMinPruningAge, String configPrefix, String aType, LogHelper aLoggingContext)
    {
        this.mTypeName = aType;
        this.mPool = new ConcurrentMostRecentlyUsedMap(configPrefix + aType, aLoggingContext, aLimitSize, aMinPruningAge, true, true);
        synchronized (gRegisteredInstances)
        {
            gRegisteredInstances.add(this);
        }
    }
    
    /** All pool instances created, used for draining and reporting */
    private static final Set gRegisteredInstances = new HashSet(5);
    	
    /**
     * Flush out all instances of pool
     */
    public static void drainAll()
    {
       	// Copying under the lock and draining outside it keeps the lock short, and a pool
       	// registered meanwhile is simply missed by this call.
       	Object[] pools;
   		synchronized(gRegisteredInstances)
   		{
   			pools = gRegisteredInstances.toArray();
   		}
   		for (Object poolInstance : pools)
   		{
   			((ConcurrentSimplePoolWithPruning)poolInstance).drain();
   		}
    }

    /** 
     * Drain out everything in the pool
     */
    public void drain()
    {
        // With custom pruning the map is cast to the hard-reference class even when the
        // soft-reference map was built, so drain relies on that cast holding for both.
        if(mUseCustomPruning)
        {
            ( (ConcurrentMostRecentlyUsedMapWithHardReference<K,V>) mPool).drain();
        }
        else
        {
            ( (ConcurrentMostRecentlyUsedMap<K,V>) mPool).drain();
        }
    }
    
    /**
     * search for an object in the pool
     */
    public V getObject(K aKey)
    {

        V result;
        
        // A null key is a no-op and counts as neither hit nor miss.
        if (aKey == null)
        {
            return null;
        }

        

        result = this.mPool.get(aKey);
        
        if (result == null)
        {
        	mMissCount.incrementAndGet();
        }
        else
        {
        	mHitCount.incrementAndGet();
        }

        return result;

    }

    public int fetchCumulativeReferenceCount()
    {
        return this.cumulativeReferenceCount.get();
    }

    public long getMissCount()
    {
        return mMissCount.get();
    }

    public long getHitCount()
    {
        return mHitCount.get();
    }

    public long fetchCumulativeMemorySize()
    {
        return this.cumulativeMemorySize.get();
    }

    /**
     * Place a reference in the pool. If it is already there it is replaced
     * by the parameter.
     */
    public void putObject(K aKey, V aObject)
    {
        putObject(aKey, aObject, false);
    }

    protected boolean contains(V aValue)
    {
        return mPool.containsValue(aValue);
    }

    public boolean containsKey(K aKey)
    {
        return mPool.containsKey(aKey);
    }

    /**
     * Second-class objects are accepted while pruning to soft references, or while the pool is
     * below its size limit.
     */
    public boolean keepingSecondClassCitizens()
    {
        return mIsPruneToSoft || mPool.size() < (mUseCustomPruning?( (ConcurrentMostRecentlyUsedMapWithHardReference<K,V>)mPool).getSizeLimit():( (ConcurrentMostRecentlyUsedMap<K,V>)mPool).getSizeLimit());
    }

    /**
     * Place a reference in the pool. If it is already there it is replaced
     * by the parameter.
     */
    public void putObject(K aKey, V aObject, boolean aIsSecondClassObject)
    {

        // Null keys are ignored, and second-class objects are dropped once the pool is full and
        // not pruning to soft.
        if (aKey == null || (aIsSecondClassObject && !this.keepingSecondClassCitizens()))
        {
            return;
        }

        // get old size
        int oldSize;
        V oldValue;
        // Size is read before the put so computeMetrics can tell an add from a replace; under
        // concurrent puts the difference may include other threads' entries.
        oldSize = this.mPool.size();
        
        // put new value
        oldValue = this.mPool.put(aKey, aObject);
        
        computeMetrics(aObject, oldSize, oldValue);

    }

    /**
     * compute and cache the reference count and memory size
     * @param aObject to be added
     * @param oldSize before resizing
     * @param oldValue code that existed previously
     */
    public void computeMetrics(V aObject, int oldSize, V oldValue){
        // get new size (tells if this was an add or replace)
        int newSize = this.mPool.size();
        
        // The reference count grows on every put: by the growth in size, or by 1 on a replace or
        // when pruning kept the size flat.
        cumulativeReferenceCount.addAndGet(newSize > oldSize ? (newSize - oldSize) : 1);
        // Memory only grows: replacing a 100-byte value with a 60-byte one adds 0, not -40. With
        // the default estimateSize both sides are -1, so nothing is added.
        int currentMemory = estimateSize(aObject) - estimateSize(oldValue);
        cumulativeMemorySize.addAndGet(currentMemory >0 ? currentMemory : 0);
    }

    /**
     * Remove a reference from the pool
     * 
     */
    public boolean pruneObject(K aKey)
    {
    	if (aKey == null)
    	{
    		return false;
    	}
    	
        return this.mPool.remove(aKey) != null;
    }

    /**
     * Remove all references from the pool. Statistics are
     * reset.
     */
    protected void clearAll()
    {
        
        // Only hits and misses are reset; the cumulative reference and memory counts keep their
        // totals.
        this.mPool.clear();
         
        this.mMissCount.set(0L);
        this.mHitCount.set(0L);
    }

    /**
     * Reports current statistics for the pool.
     * @return a readable text report of current pool statistics
     */
    protected String report()
    {
        StringBuffer report = StringBufferFactory.acquire(1024);

        report.append("\n\n");
        report.append(this.mTypeName);
        report.append("Pool Report\n\n");
        // Column order here must match the format calls below: limit, current, requests, reused,
        // not found, pruned.
        report.append("  Limit      Current  Requests    Reused  NotFound    Pruned\n ");

        long reuseCount = this.mHitCount.get();
        long notFoundCount = this.mMissCount.get();

        AbstractContainerFactory.format(report, mUseCustomPruning?((ConcurrentMostRecentlyUsedMapWithHardReference)this.mPool).getSizeLimit(): ((ConcurrentMostRecentlyUsedMap)this.mPool).getSizeLimit(), 10, "-");
        AbstractContainerFactory.format(report, this.mPool.size(), 10, "-");
        // Requests are hits plus misses, so null-key lookups are not counted.
        AbstractContainerFactory.format(report, reuseCount + notFoundCount, 10, "-");
        AbstractContainerFactory.format(report, reuseCount, 10, "-");
        AbstractContainerFactory.format(report, notFoundCount, 10, "-");
        AbstractContainerFactory.format(report, mUseCustomPruning?((ConcurrentMostRecentlyUsedMapWithHardReference)mPool).getPrunedCount(): ((ConcurrentMostRecentlyUsedMap)mPool).getPrunedCount(), 10, "-");

        if (!this.keepingSecondClassCitizens())
        {
        	report.append("  2nd class objects now ignored");
        }
        
        report.append("\n");

        // The -1 default of estimateSize suppresses the size line unless a subclass overrides it.
        int size = this.estimateSize(mPool.values().toArray());
        if (size > -1)
        {
        	report.append("Estimated size: ");
        	AbstractContainerFactory.format(report, size, 10, null);
        	report.append(" bytes");
        }
        
        return StringBufferFactory.exchangeForString(report);
    }

    /**
     * Returns a summary report for all pools
     */
     public static String getReport()
     {
    	 StringBuffer report = StringBufferFactory.acquire(8192);

    	 // Each pool's report runs while holding the registry lock, so no pool can register until
    	 // all are reported.
    	 synchronized (gRegisteredInstances)
    	 {
    		 Iterator<ConcurrentSimplePoolWithPruning> itr = gRegisteredInstances.iterator();
    		 while (itr.hasNext())
    		 {
    			 ConcurrentSimplePoolWithPruning pool = itr.next();
    			 report.append(pool.report());
    		 }
    	 }
    	 
    	 return StringBufferFactory.exchangeForString(report);
     } 
    
	 	/**
	     * Gives the summary report for all pools in form of list of SimplePoolReportDTO
	     */
	      public static List<SimplePoolReportDTO> getReportDTO()
	      {
	    	 List<SimplePoolReportDTO> reportDTOList = new ArrayList();
	
	     	 synchronized (gRegisteredInstances)
	    	 {
	    		 Iterator<ConcurrentSimplePoolWithPruning> itr = gRegisteredInstances.iterator();
	    		 while (itr.hasNext())
	    		 {
	    			 ConcurrentSimplePoolWithPruning pool = itr.next();
	    			 reportDTOList.add(pool.reportDTO()); 
	    			 
	    		 }
	    	 }
	    	 
	    	 return reportDTOList;
	      } 
     
     protected SimplePoolReportDTO reportDTO(){
	        SimplePoolReportDTO report = new SimplePoolReportDTO();
	        report.setPoolName(this.mTypeName);
	
	        long reuseCount = this.mHitCount.get();
	        long notFoundCount = this.mMissCount.get();
	        
	         report.setLimit(AbstractContainerFactory.getSizeInBytes(mUseCustomPruning?( (ConcurrentMostRecentlyUsedMapWithHardReference)this.mPool).getSizeLimit():( (ConcurrentMostRecentlyUsedMap)this.mPool).getSizeLimit(), "-")) ;
	         report.setCurrentCount(AbstractContainerFactory.getSizeInBytes(this.mPool.size(), "-"));
	         report.setRequestCount(AbstractContainerFactory.getSizeInBytes(reuseCount + notFoundCount, "-"));
	         report.setReusedCount(AbstractContainerFactory.getSizeInBytes(reuseCount, "-"));
	         report.setNotFoundCount(AbstractContainerFactory.getSizeInBytes(notFoundCount, "-"));		
	         report.setPrunedCount(AbstractContainerFactory.getSizeInBytes(mUseCustomPruning?((ConcurrentMostRecentlyUsedMapWithHardReference)mPool).getPrunedCount(): ((ConcurrentMostRecentlyUsedMap)mPool).getPrunedCount(), "-"));
	
	         if (!this.keepingSecondClassCitizens())
	         {
	        	 // The flag is set only when second-class objects are refused; otherwise it is
	        	 // left as the DTO default.
	        	 report.setKeepingSecondClassCitizens(String.valueOf(false));
	         }
	        
	        int size = this.estimateSize(mPool.values().toArray());
	        if (size > -1)
	        {
	        	report.setEstimatedSizeInBytes(AbstractContainerFactory.getSizeInBytes(size, null));
	        }
	        
	        return report;
     }
     /**
      * Override to give the estimated memory size of the given values
      * @return the estimated size in bytes, or -1 if unknown
      */
     public int estimateSize(Object[] aValues)
     {
    	 return -1;
     }
     
     /**
      * Used by computeMetrics for a single value, which may be null for a new key.
      */
     public int estimateSize(Object obj)
     {
         return -1;
     }

     /**
      * Intended for debugging, though low cost. Generates a Set of all keys in
      * the pool that are likely to prevent garbage collection. This does not include 
      * all keys in the pool.
      */
     public Set dump()
     {
         // Only hard-referenced keys are listed; an immutable copy keeps callers from changing the
         // map's key set.
         Set keys = mUseCustomPruning? ( (ConcurrentMostRecentlyUsedMapWithHardReference)this.mPool).getHardReferenceKeySet(): ((ConcurrentMostRecentlyUsedMap)this.mPool).getHardReferenceKeySet();
         return ImmutableSet.copyOf(keys);
     }

    /**
     * Returns the current pool population
     */
    public int getSize()
    {
    	return mPool.size();
    }
   
    /**
     * Exposes the live map, so changes made through it bypass the hit, miss and metric counters.
     */
    public ConcurrentMap getInternalPool(){
        return mPool;
    }

    public Collection<V> getValues()
    {
        return mPool.values();
    }
 }
