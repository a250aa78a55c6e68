package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Boundary information for cleaning up Caches. Each cache need to maintain the properties with default values used throughout the cache code
 * 
 */
public class MRUCachePruningBoundaries
{
	/** Copyright */
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor Corp.";

	/** Version */
	public static final String VERSION = ModuleVersion.register("$Id: MRUCachePruningBoundaries.java 0 2019-10-10 14:59:41Z - $");

	/** Serialization version */
	private final static long serialVersionUID = 1L;

	/** the size limit that forces pruning */
	public final static int SIZE_LIMIT_DEFAULT = 9000;

	/** the lowest size target we will allow */
	public final static int TARGET_MIN_SIZE = 500;

	/** ratio of "max" to size limit. If a replacement threshold is hit when at size, we expect the cache size to be brought back to this size */
	public final static float MAX_TO_LIMIT_RATIO = 1.2f;

	/** ratio of size target to size limit. After a limit based replacement we look to bring the cache back to this level */
	public final static float TARGET_TO_LIMIT_RATIO = 0.8f;

	/** factor for calculating the soft ref "hard cap" that forces eviction of all */
	public final static int SOFT_REF_TO_MAX_FACTOR = 3;

	/** Halt caching at MAX * CACHING_HALT_THRESHOLD_FACTOR */
	public final static int CACHING_HALT_THRESHOLD_FACTOR = 5;

	/** percentage of entries to drain */
	public final static float DRAIN_PERCENTAGE = 0.2f;

	/** Get target count */
	public int getTarget()
	{
		return mTarget;
	}

	/** Get size limit */
	public int getLimit()
	{
		return mLimit;
	}

	/** Get max count */
	public int getMax()
	{
		return mMax;
	}

	private volatile int mLimit;
	private volatile int mMax;
	private volatile int mTarget;

	public MRUCachePruningBoundaries()
	{
		setSizesFromLimit(SIZE_LIMIT_DEFAULT);
	}

	public void setSizesFromTarget(int aSizeTarget)
	{
		int targetToUseForCalculation = aSizeTarget;
		mTarget = aSizeTarget;
		// Only the derived limit and max use the 500 floor; the stored target keeps the value as
		// given.
		if(targetToUseForCalculation < TARGET_MIN_SIZE)
		{
			targetToUseForCalculation = TARGET_MIN_SIZE;
		}
		// Example: target 800 gives limit 1000 and max 1200; target 100 is raised to 500, giving
		// limit 625 and max 750.
		mLimit = new Float(targetToUseForCalculation / TARGET_TO_LIMIT_RATIO).intValue();
		mMax = new Float(mLimit * MAX_TO_LIMIT_RATIO).intValue();
	}
	
	public void setSizes(int aSizeTarget, int aSizeLimit, int aSizeMax)
	{
		// No ratios are applied and no ordering between the three values is enforced.
		mTarget = aSizeTarget;
		mMax =  aSizeMax;
		mLimit = aSizeLimit;
	}

	public void setSizesFromLimit(int aSizeLimit)
	{
		mLimit = aSizeLimit;
		// With the default limit of 9000: max 10800, target 7200.
		mMax = new Float(mLimit * MAX_TO_LIMIT_RATIO).intValue();
		mTarget = new Float(mLimit * TARGET_TO_LIMIT_RATIO).intValue();
	}

	public void setSizesFromMax(int aSizeMax)
	{
		mMax = aSizeMax;
		// Example: max 1200 gives limit 1000 and target 800; float rounding can shift a result by
		// one.
		mLimit = new Float(mMax / MAX_TO_LIMIT_RATIO).intValue();
		mTarget = new Float(mLimit * TARGET_TO_LIMIT_RATIO).intValue();
	}

	/**
	 * Get the soft ref cap. When hit soft referenced entries will be removed although we have not hit out hard limit.
	 * <p>
	 * This constrains the number of soft referenced objects if cleanup does not get triggered.
	 * 
	 * @return int
	 */
	public int getSoftRefCap()
	{
		// Example: max 10800 gives a soft reference cap of 32400.
		return new Float(mMax * SOFT_REF_TO_MAX_FACTOR).intValue();
	}

	/** The number of soft referenced entries to remove at once if threshold hit. */
	public int getSoftRefPrunningInOneGo()
	{
		// The batch size equals max itself.
		return new Float(mMax).intValue();
	}

}
