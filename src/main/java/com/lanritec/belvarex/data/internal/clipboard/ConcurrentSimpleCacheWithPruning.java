/*
 * A concurrent pool of SequencedEntry values that, when custom pruning is on, installs a
 * maintenance strategy and three exit conditions on its internal
 * ConcurrentMostRecentlyUsedMapWithHardReference. Each constructor calls the superclass first, so
 * the internal pool exists before setMaintenanceStrategy and setExitConditions cast and configure
 * it. Size estimates treat every value as a PropertyReferenceImpl, held either directly or through
 * a SoftReference. Each exit condition is built from smaller conditions joined with or.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.AbstractMaintenanceStrategy;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithHardReference;
import com.lanritec.belvarex.priv.collections.map.LRUMaintenanceStrategy;
import com.lanritec.belvarex.priv.collections.map.MaintenanceEvent;
import com.lanritec.belvarex.priv.collections.map.MaintenanceStrategy;
import com.lanritec.belvarex.priv.factory.ConcurrentSimplePoolWithPruning;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.lang.ref.SoftReference;

public class ConcurrentSimpleCacheWithPruning<K, V extends SequencedEntry> extends ConcurrentSimplePoolWithPruning<K, V>
{

  private static final String VERSION = ModuleVersion.register("$Id: $");

  private static final LogHelper oLog = new LogHelper(PropertyReferencePoolImpl.class);

  public ConcurrentSimpleCacheWithPruning(
    int aLimitSize,
    int aMinPruningAge,
    String aType,
    LogHelper aLoggingContext,
    boolean isPruneToSoft,
    boolean useCustomPruningLogic,
    boolean generateAlerts)
  {

    super(aLimitSize, aMinPruningAge, aType, aLoggingContext, isPruneToSoft, useCustomPruningLogic);

    // The LRU strategy and exit conditions are installed only when the caller asks for custom
    // pruning; otherwise the internal map stays as the superclass configured it.
    if (useCustomPruningLogic)
    {
      setMaintenanceStrategy(new LRUMaintenanceStrategy());
      setExitConditions();
    }
  }

  public ConcurrentSimpleCacheWithPruning(int aSizeLimit, int minPruingAge, MaintenanceStrategy aStrategy)
  {

    // Fills in the prune-to-soft flag from PropertyReferencePoolSettings.
    this(aSizeLimit, minPruingAge, aStrategy, PropertyReferencePoolSettings.PRUNE_TO_SOFT_POLICY);

  }

  /**
   * The custom-pruning choice here comes from PropertyReferencePoolSettings, not from a parameter,
   * so aStrategy is not used when that setting is false.
   */
  public ConcurrentSimpleCacheWithPruning(int aSizeLimit, int minPruingAge, MaintenanceStrategy aStrategy, boolean pruneToSoft)
  {
    // Initialize the pool
    super(aSizeLimit, minPruingAge, "PropertyReference", oLog, pruneToSoft, PropertyReferencePoolSettings.USE_CUSTOM_PRUNING_LOGIC);

    // Initialize maintenance strategy for the internal concurrent map
    if (PropertyReferencePoolSettings.USE_CUSTOM_PRUNING_LOGIC)
    {
      setMaintenanceStrategy(aStrategy);
      setExitConditions();
    }

  }

  /**
   *
   * Use to estimate the size in bytes of the provided array of entries.
   *
   * @param aValues
   *          Array of PropertyReferenceImpl instances, possibly wrapped in SoftReference
   * @return int Estimated size in bytes
   *
   */
  @Override
  public int estimateSize(Object[] aValues)
  {
    // A null array gives 0, and null elements add 0 through the single-object overload.
    int size = 0;
    if (aValues != null)
    {
      for (Object obj : aValues)
      {
        size += estimateSize(obj);
      }
    }
    return size;
  }

  /**
   *
   * Use to estimate the size in bytes of the provided entry, including the hash map entry overhead.
   *
   * @param obj
   *          PropertyReferenceImpl, possibly wrapped in a SoftReference
   * @return int Estimated size in bytes
   *
   */
  @Override
  public int estimateSize(Object obj)
  {
    int size = 0;
    if (obj != null)
    {
      // A SoftReference whose referent has been cleared gives null, so only the map entry overhead
      // is counted for it; any value that is not a PropertyReferenceImpl fails the cast.
      PropertyReferenceImpl propRef = (obj instanceof SoftReference) ? (PropertyReferenceImpl) ((SoftReference) obj).get() : (PropertyReferenceImpl) obj;
      if (propRef != null)
      {
        size += propRef.estimateSize();
      }
      // The overhead is added for every non-null entry, e.g. a cleared soft reference with an
      // overhead of 32 bytes still counts 32.
      size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    }
    return size;
  }

  public static class MinSizeExitCondition extends AbstractMaintenanceStrategy.AbstractExitCondition
  {

    private int minSize;

    private final ConcurrentMostRecentlyUsedMapWithHardReference map;

    public MinSizeExitCondition(ConcurrentMostRecentlyUsedMapWithHardReference map, int minSize)
    {
      this.minSize = minSize;
      this.map = map;
    }

    @Override
    public boolean exitNow(MaintenanceEvent event)
    {
      // True once the map holds minSize entries or fewer, e.g. with minSize 100 a map of 100
      // entries already satisfies it.
      return map.size() <= minSize;
    }

  }

  private void setMaintenanceStrategy(MaintenanceStrategy aStrategy)
  {
    ConcurrentMostRecentlyUsedMapWithHardReference pool = (ConcurrentMostRecentlyUsedMapWithHardReference) getInternalPool();
    pool.setMaintenanceStrategy(aStrategy);
  }

  /**
   * Each of the three map exit conditions gets its own combination, built from the pool's size
   * limit, size target and age.
   */
  private void setExitConditions()
  {
    setMaxExitCondition();
    setAgeSensitiveExitCondition();
    setDrainExitCondition();
  }

  private void setMaxExitCondition()
  {
    final ConcurrentMostRecentlyUsedMapWithHardReference pool = (ConcurrentMostRecentlyUsedMapWithHardReference) getInternalPool();
    // Max-size pruning ends once the pool is at or below its size limit, with a prune cap from
    // getMaxNoOfEntriesToPrune.
    pool.setMaxExitCondition(new MinSizeExitCondition(pool, pool.getSizeLimit()).or(new ConcurrentMostRecentlyUsedMapWithHardReference.MaxPruneExitCondition(pool)
    {
      @Override
      public int getMaxNoOfEntriesToPrune(MaintenanceEvent event)
      {
        // E.g. a pool of 1200 at start with a limit of 1000 gives a cap of 200; a pool starting
        // below the limit gives a negative value.
        return event.getPoolSizeAtStart() - pool.getSizeLimit();
      }
    }));
  }

  private void setAgeSensitiveExitCondition()
  {
    final ConcurrentMostRecentlyUsedMapWithHardReference pool = (ConcurrentMostRecentlyUsedMapWithHardReference) getInternalPool();
    // Age-sensitive pruning combines the pool's minimum age, reaching the size target, and a cap
    // of start size minus target.
    pool.setAgeSensitiveExitCondition(new ConcurrentMostRecentlyUsedMapWithHardReference.MinAgeExitCondition(pool.getAgeMillis()).or(new MinSizeExitCondition(pool, pool
        .getSizeTarget())).or(new ConcurrentMostRecentlyUsedMapWithHardReference.MaxPruneExitCondition(pool)
    {
      @Override
      public int getMaxNoOfEntriesToPrune(MaintenanceEvent event)
      {
        // E.g. 900 entries at start with a target of 700 gives a cap of 200.
        return event.getPoolSizeAtStart() - pool.getSizeTarget();
      }
    }));
  }

  private void setDrainExitCondition()
  {
    final ConcurrentMostRecentlyUsedMapWithHardReference pool = (ConcurrentMostRecentlyUsedMapWithHardReference) getInternalPool();
    // Built the same way as the age-sensitive condition, so a change to one that must also apply
    // to the other has to be made in both.
    pool.setDrainExitCondition(new ConcurrentMostRecentlyUsedMapWithHardReference.MinAgeExitCondition(pool.getAgeMillis()).or(new MinSizeExitCondition(pool, pool
        .getSizeTarget())).or(new ConcurrentMostRecentlyUsedMapWithHardReference.MaxPruneExitCondition(pool)
    {
      @Override
      public int getMaxNoOfEntriesToPrune(MaintenanceEvent event)
      {
        return event.getPoolSizeAtStart() - pool.getSizeTarget();
      }
    }));
  }

}
