package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Plain serializable holder for one cache's statistics; fields start at zero or null until a
 * setter runs, and no setter checks its range.
 */
@SuppressWarnings("nls")
public class PegaMRUCacheReportDTO implements Serializable
{
	/**
	 * Fixed so that serialized copies stay compatible while the field set is unchanged; the same
	 * value is reused by other report classes in this package.
	 */
	private static final long serialVersionUID = 4217598826098658555L;
	
	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	/**
	 * Registered once when the class loads.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PegaMRUCacheReportDTO.java 0 2019-10-10 14:59:46Z - $");

    
	/**
	 * Key and cache type stay null unless set.
	 */
	private String  mKey;
	private String  mCacheType; 
	private int     mCurrentSize;
	private int     mTargetSize;
	private int     mSizeLimit;
	private int     mMaxSize;
	private int     mAgeInMinutes;
	/**
	 * Each prune kind has a pair of counters: entries removed, and how often that prune ran. For
	 * example, 120 entries removed over 4 drain prunes is 30 per prune.
	 */
	private int     mEntriesRemovedByDrainPrune;
	private int     mNumberOfDrainPrunesHappened;
	private int     mEntriesRemovedByLimitPrune;
	private int     mNumberOfLimitPrunesHappened;
	private int     mEntriesRemovedByMaxPrune;
	private int     mNumberOfMaxPrunesHappened;
	/**
	 * The long counters can grow past the int range used by the size fields.
	 */
	private long    mMaintenanceTimeInSeconds;
	private long    mHardToSoftCount;
	private long    mSoftToHardCount; 
	private long    mSoftReferencedGCedCount;

    public PegaMRUCacheReportDTO()
	{
		super();
	}

    /**
     * 
     * @return number of items in this cache.
     */
	public int getCurrentSize() 
	{
		return mCurrentSize;
	}

    /**
     * Sets number of items in this cache.
     */
	public void setCurrentSize( int aCurrentSize ) 
	{
		mCurrentSize = aCurrentSize;
	}

	/**
     * 
     * @return target size of this cache.
     */
	public int getTargetSize() 
	{
		return mTargetSize;
	}

    /**
     * Sets target size of this cache.
     */
	public void setTargetSize( int aTargetSize ) 
	{
		mTargetSize = aTargetSize;
	}

	/**
     * 
     * @return size limit for the cache.
     */
	public int getSizeLimit() 
	{
		return mSizeLimit;
	}

    /**
     * Sets the size limit for the cache.
     */
	public void setSizeLimit( int aSizeLimit ) 
	{
		mSizeLimit = aSizeLimit;
	}

	/**
     * 
     * @return max size for the cache.
     */
	public int getMaxSize() 
	{
		return mMaxSize;
	}

    /**
     * Sets the max size for the cache.
     */
	public void setMaxSize( int aMaxSize ) 
	{
		mMaxSize = aMaxSize;
	}

	/**
     * 
     * @return age in minutes for the cache.
     */
	public int getAgeInMinutes() 
	{
		return mAgeInMinutes;
	}

    /**
     * Sets the age in minutes for the cache.
     */
	public void setAgeInMinutes( int aAgeInMinutes ) 
	{
		mAgeInMinutes = aAgeInMinutes;
	}

	/**
     * 
     * @return count of items removed by drain prune.
     */
	public int getEntriesRemovedByDrainPrune() 
	{
		return mEntriesRemovedByDrainPrune;
	}

    /**
     * Sets the number of items removed by drain prune.
     */
	public void setEntriesRemovedByDrainPrune( int aEntriesRemovedByDrainPrune ) 
	{
		mEntriesRemovedByDrainPrune = aEntriesRemovedByDrainPrune;
	}

	/**
     * 
     * @return number of drain prunes that happened.
     */
	public int getNumberOfDrainPrunesHappened() 
	{
		return mNumberOfDrainPrunesHappened;
	}

    /**
     * Sets the number of drain prunes that happened.
     */
	public void setNumberOfDrainPrunesHappened( int aNumberOfDrainPrunesHappened ) 
	{
		mNumberOfDrainPrunesHappened = aNumberOfDrainPrunesHappened;
	}

	/**
     * 
     * @return count of items removed by limit prune.
     */
	public int getEntriesRemovedByLimitPrune() 
	{
		return mEntriesRemovedByLimitPrune;
	}

    /**
     * Sets the count of items removed by limit prune.
     */
	public void setEntriesRemovedByLimitPrune( int aEntriesRemovedByLimitPrune ) 
	{
		mEntriesRemovedByLimitPrune = aEntriesRemovedByLimitPrune;
	}

	/**
     * 
     * @return number of limit prunes that happened.
     */
	public int getNumberOfLimitPrunesHappened() 
	{
		return mNumberOfLimitPrunesHappened;
	}

    /**
     * Sets the number of limit prunes that happened.
     */
	public void setNumberOfLimitPrunesHappened( int aNumberOfLimitPrunesHappened ) 
	{
		mNumberOfLimitPrunesHappened = aNumberOfLimitPrunesHappened;
	}

	/**
     * 
     * @return count of items removed by max prune.
     */
	public int getEntriesRemovedByMaxPrune() 
	{
		return mEntriesRemovedByMaxPrune;
	}

    /**
     * Sets the count of items removed by max prune.
     */
	public void setEntriesRemovedByMaxPrune( int aEntriesRemovedByMaxPrune ) 
	{
		mEntriesRemovedByMaxPrune = aEntriesRemovedByMaxPrune;
	}

	/**
     * 
     * @return number of max prunes that happened.
     */
	public int getNumberOfMaxPrunesHappened() 
	{
		return mNumberOfMaxPrunesHappened;
	}

    /**
     * Sets the number of max prunes that happened.
     */
	public void setNumberOfMaxPrunesHappened( int aNumberOfMaxPrunesHappened ) 
	{
		mNumberOfMaxPrunesHappened = aNumberOfMaxPrunesHappened;
	}

	/**
	 * Returns the maintenance time in seconds exactly as it was stored; no unit conversion is done
	 * here.
	 */
	public long getMaintenanceTimeInSeconds()
	{
		return mMaintenanceTimeInSeconds;
	}

	public void setMaintenanceTimeInSeconds( long aMaintenanceTimeInSeconds )
	{
		mMaintenanceTimeInSeconds = aMaintenanceTimeInSeconds;
	}

	/**
	 * Counts of entries moved between hard and soft references, and of soft-referenced entries the
	 * garbage collector cleared, as set by the caller.
	 */
	public long getHardToSoftCount()
	{
		return mHardToSoftCount;
	}

	public void setHardToSoftCount( long aHardToSoftCount )
	{
		mHardToSoftCount = aHardToSoftCount;
	}

	public long getSoftToHardCount()
	{
		return mSoftToHardCount;
	}

	public void setSoftToHardCount( long aSoftToHardCount )
	{
		mSoftToHardCount = aSoftToHardCount;
	}

	public long getSoftReferencedGCedCount()
	{
		return mSoftReferencedGCedCount;
	}

	public void setSoftReferencedGCedCount( long aSoftReferencedGCedCount )
	{
		mSoftReferencedGCedCount = aSoftReferencedGCedCount;
	}

	public String getKey() 
	{
		return mKey;
	}

	public void setKey( String aKey ) 
	{
		mKey = aKey;
	}

	public String getCacheType() 
	{
		return mCacheType;
	}

	public void setCacheType( String aCacheType ) 
	{
		mCacheType = aCacheType;
	}
}
