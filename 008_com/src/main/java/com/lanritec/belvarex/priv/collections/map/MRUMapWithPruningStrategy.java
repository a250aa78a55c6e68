package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Extend MRUMap for handling objects with self pruning objects
 * 
 */
public class MRUMapWithPruningStrategy extends MostRecentlyUsedMap {

  private static final String VERSION = ModuleVersion.register("$Id: MRUMapWithPruningStrategy.java 38386 2012-11-03 13:47:54Z devuser2 $");

  /**
   * Specify the serial version UID for serialization.
   */
  private static final long serialVersionUID = 2272131928825330785L;

  /**
   * Create a <code>MRUMapWithPruningStrategy</code> instance
   * 
   * @param aMRUType
   *          -String description of the Map
   * @param aCapacity
   *          -integer max size of the map
   * @param aMinPruningAge
   *          -integer min age of the cacheEntry allowed in cache
   * @param aDrainTargetSize
   *          -integer drain target size for cleanup
   * @param aAminDrainPruneAge -
   *          integer min prune age for cleanup 
   * @param aLoggingContext
   *          - LogHelper instance to help logging
   */
  public MRUMapWithPruningStrategy(String aMRUType, int aCapacity, int aMinPruningAge, int aDrainTargetSize, int aAminDrainPruneAge, LogHelper aLoggingContext) {
    super(aMRUType, aCapacity, aMinPruningAge, aDrainTargetSize, aAminDrainPruneAge, aLoggingContext);
  }

  /**
   * Create a <code>MRUMapWithPruningStrategy</code> instance
   * 
   * @param aMRUType
   *          -String description of the Map
   * @param aCapacity
   *          -integer max size of the map
   * @param aMinPruningAge
   *          -integer min age of the cacheEntry allowed in cache
   * @param aLoggingContext
   *          - LogHelper instance to help logging
   * @param aGenerateAlerts
   *          - Generate alerts when non default algorithm is used.
   */
  public MRUMapWithPruningStrategy(String aMRUType, int aCapacity, int aMinPruningAge, LogHelper aLoggingContext,
      boolean aGenerateAlerts) {
    super(aMRUType, aCapacity, aMinPruningAge, aLoggingContext, aGenerateAlerts);
  }

  /**
   * Used to perform an update to the most most-recently-used (MRU) list. This
   * approach is necessary due to the difficulty in combining the best elements
   * of a tail-expiring least-recently-used map implementation with an
   * adaptive-sizing cache, both of which need available atomic operations for
   * threaded access.<BR>
   * 
   * Every operation on a cache is either an update or a create/remove. When an
   * update occurs, this method is called. Thus, this method maintains the
   * most-recently-used double-linked list by removing the subject element and
   * then putting it back at the head of the list. <BR>
   * <BR>
   * 
   * @param aEntry
   *          The entry in which an update is occuring
   */
  @Override
  protected void updateMRU(MRUHashEntry aEntry) {
    // Records the time of access before any relinking. It is set even when the entry does not
    // move.
    mLastAccess = System.currentTimeMillis();
    // Get the pruning strategy to determine for removal before putting
    // back onto the most recently used list.
    PruningStrategy ps = (PruningStrategy) aEntry.getValue();
    // For performance optimization, check the time to live from the
    // timstamp if its greater than 0 and not equal to
    // Long.MAX_VALUE(PA_ALWAYS_SAVEABLE) then move entry to end of list;
    // only do this if it isn't already the least current entry
    long ttl = ps.timeToLive();
    // A positive, finite time to live sends the entry to the tail of the list, not the head. A
    // value of zero or less, or Long.MAX_VALUE, takes the usual move-to-head path.
    if ((ttl > 0) && (ttl != Long.MAX_VALUE)) {
      if ((mLeastCurrentEntry != null) && (mLeastCurrentEntry != aEntry)) {
        // The time this entry has left under the map's normal time-based pruning rule. It is
        // unlinked from its neighbours only when its own time to live is shorter.
        long ttlOfLastEntry = aEntry.mLastAccessTime + mTimePruneThreshold - System.currentTimeMillis();
        if (ttl < ttlOfLastEntry) {
          // set the prev and next pointers
          if (aEntry.mPrev != null) {
            aEntry.mPrev.mNext = aEntry.mNext;
          } else if (aEntry == mMostCurrentEntry) {
            mMostCurrentEntry = aEntry.mNext;
          }
          if (aEntry.mNext != null) {
            aEntry.mNext.mPrev = aEntry.mPrev;
          }
          // The entry is appended after the current tail once it has been unlinked.
          aEntry.mPrev = mLeastCurrentEntry;
          aEntry.mNext = null;
          mLeastCurrentEntry.mNext = aEntry;
          mLeastCurrentEntry = aEntry;
        }
      }

    } else {
      // ensure it isn't already the most current in the MRU linked list; if
      // it
      // is, then we have nothing to do.
      if (aEntry != this.mMostCurrentEntry) {
        // Set the least current entry if this entry was currently the least current
        // then put this entry at the on the head of the most-current-entry list.
        if (aEntry == this.mLeastCurrentEntry) {
          // If the entry was the tail, its predecessor becomes the new tail before the entry moves
          // to the head.
          this.mLeastCurrentEntry = aEntry.mPrev;
        }

        // Now relink references
        if (aEntry.mNext != null) {
          aEntry.mNext.mPrev = aEntry.mPrev;
        }
        // mPrev is non-null here because the entry is not the head.
        aEntry.mPrev.mNext = aEntry.mNext;

        // Make this the most-current entry
        aEntry.mNext = mMostCurrentEntry;
        aEntry.mPrev = null;
        if (mMostCurrentEntry != null) {
          mMostCurrentEntry.mPrev = aEntry;
          // If the list had no tail, the old head takes that role once the entry is put in front
          // of it.
          if (mLeastCurrentEntry == null) {
            mLeastCurrentEntry = mMostCurrentEntry;
          }
        } else if (mLeastCurrentEntry == null) {
          mLeastCurrentEntry = aEntry;
        }

        // handle the most-current entry reference
        mMostCurrentEntry = aEntry;
      }
    }
  }

  /**
   * Release an entry from the <code>MRUMapWithPruningStrategy</code>.
   */
  @Override
  protected Object releaseEntry(MRUHashEntry aEntry) {
    // Get the pruning strategy to determine how to remove it.
    // If the object contained in the map implements the pruning strategy
    // use that strategy.

    Object classOfTheInstance = aEntry.getValue();
    // Values that do not implement PruningStrategy always fall through to removal by key.
    if ((classOfTheInstance != null) && (classOfTheInstance instanceof PruningStrategy)) {

      PruningStrategy ps = (PruningStrategy) aEntry.getValue();
      // Return the object if it successful in cleaning up
      if ((ps != null) && ps.cleanUp()) {
        // When the value's own cleanUp succeeds, the entry stays in the map and the strategy
        // object is returned.
        return ps;
      }
    }
    // by default use key cleaning up based on cache size
    return removeEntry(aEntry.key);
  }

  /**
   * Check if object is still valid .
   */
  @Override
  protected boolean isEntryStale(final MRUHashEntry aEntry) {
    Object classOfTheInstance = aEntry.getValue();

    // Values that are not a PruningStrategy are never treated as stale.
    if ((classOfTheInstance != null) && (classOfTheInstance instanceof PruningStrategy)) {

      PruningStrategy ps = (PruningStrategy) aEntry.getValue();
      return ps.isEntryStale();
    }
    return false;
  }

}
