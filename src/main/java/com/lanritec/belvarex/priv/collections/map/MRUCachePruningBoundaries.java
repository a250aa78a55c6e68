package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is used to encapsulate all cache sizing information, allowing the
 * sizing to be updated en masse, as well as fetched en masse.<BR>
 * 
 */
public class MRUCachePruningBoundaries {

  /**
   * CVS ID used to track the file changes into the repository.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: MRUCachePruningBoundaries.java 187852 2016-04-15 10:18:06Z devuser1 $");

  /**
   * Specify the serial version UID for serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Amount of overall capacity to provision if user doesn't specify otherwise.
   */
  public final static int SIZE_LIMIT_DEFAULT = 9000;

  /**
   * The minimum overall or Target size defined for the Cache
   */
  public final static int TARGET_MIN_SIZE = 500;
  
  /**
   * Max to Limit factor 1.2
   */
  public final static float MAX_TO_LIMIT_RATIO = 1.2f;

  /**
   * Target to Limit factor 0.8
   */
  public final static float TARGET_TO_LIMIT_RATIO = 0.8f;

  /**
   * Factor applied to the max size to get the soft reference cap.
   */
  public final static int SOFT_REF_TO_MAX_FACTOR = 3;
  
  /**
   * The number used to determine the threshold to halt cache entry.
   */
  public final static int CACHING_HALT_THRESHOLD_FACTOR = 5;

  /**
   * Percent of the cache to drain in one cycle (20%)
   */
  public final static float DRAIN_PERCENTAGE = 0.20f;

  /**
   * The limit size for the cache.
   */
  private volatile int mLimit;
  /**
   * The maximum size that the cache is allowed grow.
   */
  private volatile int mMax;

  /**
   * The preferred size for the cache.
   */
  private volatile int mTarget;

  /**
   * Create a <code>MRUCachePruningBoundaries</code> instance
   */
  public MRUCachePruningBoundaries() {
    // Starts from the default limit of 9000, which gives max 10800 and target 7200.
    this.setSizesFromLimit(SIZE_LIMIT_DEFAULT);
  }

  /**
   * Sets Max and Limit using the target and appropriate ratio's.
   * 
   * @param aSizeTarget
   */
  public void setSizesFromTarget(int aSizeTarget) {
    // The stored target keeps the caller's value even when it is below TARGET_MIN_SIZE; only the
    // derived limit and max use the clamped value. A target of 100 stores 100 but gives limit 625
    // and max 750.
    int targetToUseForCalculation = aSizeTarget;
    mTarget = aSizeTarget;
    if (targetToUseForCalculation < TARGET_MIN_SIZE) {
      targetToUseForCalculation = TARGET_MIN_SIZE;
    }

    // Float division truncated toward zero: a target of 1000 gives limit 1250 and max 1500.
    mLimit = (new Float(targetToUseForCalculation / TARGET_TO_LIMIT_RATIO)).intValue();
    mMax = (new Float(mLimit * MAX_TO_LIMIT_RATIO)).intValue();
  }

  /**
   * Methods that allows setting the entire cache at once.
   * 
   */
  public void setSizes(int aSizeTarget, int aSizeLimit, int aSizeMax) {
    // Stores the three values as given, with no ratio or minimum applied, so target, limit and max
    // need not keep their usual order.
    mTarget = aSizeTarget;
    mMax = aSizeMax;
    mLimit = aSizeLimit;

  }

  /**
   * Set the target and max cache sizes based on the passed in limit.
   * 
   * @param aSizeLimit
   *          The Limit
   */
  public void setSizesFromLimit(int aSizeLimit) {
    // With limit 9000, max becomes 10800 and target 7200. A float rounding error can make either
    // value one lower than the exact product.
    mLimit = aSizeLimit;
    mMax = (new Float(mLimit * MAX_TO_LIMIT_RATIO)).intValue();
    mTarget = (new Float(mLimit * TARGET_TO_LIMIT_RATIO)).intValue();
  }

  /**
   * Set the target and limit cache sizes based on the passed in Max size.
   * 
   * @param aSizeMax
   *          The Max cache size
   */
  public void setSizesFromMax(final int aSizeMax) {
    mMax = aSizeMax;
    // With max 1200, limit becomes 1000 and target 800. No TARGET_MIN_SIZE clamp is applied on
    // this path.
    mLimit = (new Float(mMax / MAX_TO_LIMIT_RATIO)).intValue();
    mTarget = (new Float(mLimit * TARGET_TO_LIMIT_RATIO)).intValue();
  }

  /**
   * Get the target size for the cache.
   * 
   * @return The target size
   */
  public int getTarget() {
    return mTarget;
  }

  /**
   * Get the limit size for the cache.
   * 
   * @return The limit size
   */
  public int getLimit() {
    return mLimit;
  }

  /**
   * Get the max size for the cache.
   * 
   * @return The max size
   */
  public int getMax() {
    return mMax;
  }

  /**
   * Get the soft reference cap size for the soft reference set.
   * 
   * @return The soft reference cap size
   */
  public int getSoftRefCap() {
    // Three times max, so the default max of 10800 gives a cap of 32400.
    return (new Float(this.mMax * SOFT_REF_TO_MAX_FACTOR)).intValue();
  }
  
  /**
   * Gets the soft reference pruning threshold based on the cache size to determine how many soft references can be
   * pruned within one scan. 
   * 
   * @return The max size, used as the number of soft references pruned in one scan
   */
  public int getSoftRefPrunningInOneGo() {
    // Returns max unchanged after going through a float, so a scan prunes at most that many soft
    // references.
    return (new Float(this.mMax)).intValue();
  }
}
