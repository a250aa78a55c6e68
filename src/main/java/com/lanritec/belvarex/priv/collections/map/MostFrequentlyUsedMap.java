package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This implements a map that maintains a specified capacity. If a request is made to add
 * an entry at the capacity will be exceeded, then the map will pick the item(s) which have
 * been least frequently used and make place for the new entry.
 */
public class MostFrequentlyUsedMap extends HashedMap {

  /**
   * CVS ID used to track the file changes into the repository.
   */
  private static final String VERSION = ModuleVersion.register("$Id: MostFrequentlyUsedMap.java 176766 2016-02-17 16:45:11Z devuser3 $");

  /**
   * Specify the serial version UID for serialization.
   */
  private static final long serialVersionUID = 2272131928825330784L;
  /**
   * Replaced by the logging context passed to the constructor.
   */
  private LogHelper oLog = new LogHelper(MostFrequentlyUsedMap.class);
  
  /**
   * These ratios are shares of the total get count, not of the entry count.
   */
  private static final float INITIAL_PRUNING_RATIO = 0.1f;
  private static final float MAXIMUM_PRUNING_RATIO = 0.3f;
  private static final float PRUNE_RATIO_STEP = 0.05f;
  private static final float MINIMUM_PRUNE_SHRINK = 0.75f;
  private static final float CAPACITY_GROW_FACTOR = 1.25f;
  /**
   * Five minutes without a get or put lets the grown capacity shrink back.
   */
  private static final long TIME_PRUNE_THRESHOLD = 300000;
  private static final float TIME_PRUNE_PRESERVE_CAPACITY = 0.95f;

  private int mStartingCapacity = 0;
  private int mTargetCapacity = 0;
  private int mTotalAccessCount = 0;
  private float mPruneRatio = INITIAL_PRUNING_RATIO;
  private long mLastAccess = System.currentTimeMillis();

  /**
   * Creates the map with a given capacity
   * 
   * @param aCapacity -int size of the map
   * @param aLoggingContext - LogHelper instance to help logging.
   */
  public MostFrequentlyUsedMap(int aCapacity,LogHelper aLoggingContext) {
    super(aCapacity);
    mStartingCapacity = aCapacity;
    // The target capacity can grow past the starting capacity when pruning falls short. It shrinks
    // back toward the start only after idle periods.
    mTargetCapacity = aCapacity;
    oLog = aLoggingContext;
  }
  
  /**
   * Gets the starting capacity (initial max number of entries in this map) for this MFU map
   * 
   * @return int capacity
   */
  public int getStartingCapacity() {
    return mStartingCapacity;
  }

  /**
   * Clears the map
   */
  public void clear() {
    mTotalAccessCount = 0;
    super.clear();
  }

  /**
   * Gets a mapping from the map
   * 
   * @param aKey
   *          get the key from map
   */
  public Object get(Object aKey) {
    Object oRet = null;

    // The key is normalised and hashed just as the parent map does, so lookups find entries that
    // put stored.
    aKey = convertKey(aKey);
    int nHashKey = hash(aKey);
    MRUHashEntry entry = (MRUHashEntry) data[hashIndex(nHashKey, data.length)];
    while ((entry != null) && (oRet == null)) {
      if ((entry.hashCode == nHashKey)
          && isEqualKey(aKey, entry.key)) {
        oRet = entry.getValue();
        // Only successful gets count. Both the per-entry and the total count are int and can
        // overflow after long use.
        entry.mEntryAccessCount++; 
        mTotalAccessCount++;
        mLastAccess = System.currentTimeMillis();
      }
      entry = (MRUHashEntry) entry.next;
    }

    return oRet;
  }

  /**
   * Add mapping to map value to the key
   * 
   * @param aKey -Object to store in the map Key
   * @param aMappingValue -Object to store in the map Value         
   */
  public Object put(Object aKey, Object aMappingValue) {
    int nStartingSize = size();
    long lCurrentTime = System.currentTimeMillis();

    // Pruning runs only when a put arrives at or above the target capacity, before the new entry
    // is added.
    if (nStartingSize >= mTargetCapacity) {
      int nTotalAccessCount = mTotalAccessCount;
      for (int ndx = 0; ndx < data.length; ndx++) {
        MRUHashEntry entry = (MRUHashEntry) data[ndx];
        MRUHashEntry prev = null;
        while (entry != null) {
          if(nTotalAccessCount > 0 ) {
            // An entry is dropped when its share of all gets is at or below the ratio. With a
            // ratio of 0.1 and 50 total gets, entries read five times or fewer are removed.
            if (((float) entry.mEntryAccessCount / nTotalAccessCount) <= mPruneRatio) {
              removeMapping(entry, ndx, prev);
              if (prev != null) {
                // After a removal the cursor reloads from prev, or from the bucket head, so it
                // lands on the successor in the chain.
                entry = (MRUHashEntry) prev.next;
              } else {
                entry = (MRUHashEntry) data[ndx];
              }
            }
            //no pruning necessary entry wasn't removed so move along
            else {
              prev = entry;
              entry = (MRUHashEntry) entry.next;
            }
          } else {
            //no access has been made - starting count is 0
            if(size() < (mTargetCapacity - 1)) { //make sure we're still crowding the edge
              break;
            } else {
              //just keep pitching entries until we shrink out
              removeMapping(entry, ndx, prev);
              if (prev != null) {
                entry = (MRUHashEntry) prev.next;
              } else {
                entry = (MRUHashEntry) data[ndx];
              }
            }
          }
          
          
        }//end of bin entry traversal
          
      }// end of bin traversal
      
      //Check for potential over-pruning - if 75% or less entries remain...
      if((nStartingSize * MINIMUM_PRUNE_SHRINK) >= size()) {
        float fNewRatio = (mPruneRatio + PRUNE_RATIO_STEP); // raise the ratio
        // Growth happens when the raised ratio would reach 0.3. The size check can never hold
        // inside this branch unless size was zero.
        if( (fNewRatio >= MAXIMUM_PRUNING_RATIO) || (nStartingSize == size())) {
          //increase the size of capacity of this MFUMap to mitigate this
          int nNewCapacity = (int) (mTargetCapacity * CAPACITY_GROW_FACTOR);
          oLog.warn("Unable to prune enough entries from MFUMap; increasing capacity from " + mTargetCapacity + " to " + nNewCapacity + " and resetting pruning ratio");
          mTargetCapacity = nNewCapacity;
          fNewRatio = INITIAL_PRUNING_RATIO; //reset to make sure we don't keep removing too much
        } else {
          //raise the ratio
          oLog.warn("Insuffucent pruning ratio; value has been raised from " + mPruneRatio + " to " + fNewRatio);
        }
        mPruneRatio = fNewRatio;
      } //end of check for over-pruning
      
    } //end of size check 
    else {
      //ensure that the target capacity is resized back down if idle enough
      if((lCurrentTime - mLastAccess) >= TIME_PRUNE_THRESHOLD) {
        if(mTargetCapacity > mStartingCapacity) {
          // Shrinks the target by 5% for each qualifying put, but never resets to the starting
          // capacity exactly. Truncation makes 10 become 9.
          mTargetCapacity = (int)(mTargetCapacity * TIME_PRUNE_PRESERVE_CAPACITY);
        }
      }
    }
    
    // Every put also counts as activity for the idle check.
    mLastAccess = lCurrentTime;
    // The new entry is always added, so size can reach the target capacity plus one.
    return super.put(aKey, aMappingValue);
  }

  /**
   * Allow for a custom entry that derives from the base AbstractHashedMap class.
   */
  @Override
  protected HashEntry createEntry(HashEntry aNext, int aHashCode, Object aKey, Object aValue) {
    // Entries must be MRUHashEntry, because get and put cast bucket entries to that type.
    return new MRUHashEntry(aNext, aHashCode, aKey, aValue);
  }

  /**
   * A removed entry's gets leave the total count with it.
   */
  @Override
  protected void removeMapping(HashEntry aEntry, int aHashIndex, HashEntry aPrevious) {
    mTotalAccessCount -= ((MRUHashEntry)aEntry).mEntryAccessCount;
    super.removeMapping(aEntry, aHashIndex, aPrevious);
  }

  /**
   * Override of parent processing to ensure that entry access counts are reset
   */
  @Override
  protected void updateEntry(AbstractHashedMap.HashEntry aEntry, Object aNewValue) {
    mTotalAccessCount -= ((MRUHashEntry)aEntry).mEntryAccessCount;
    ((MRUHashEntry)aEntry).mEntryAccessCount = 0;
    // Replacing a value resets its access count, so the new value starts as the least used.
    super.updateEntry(aEntry, aNewValue);
  }

  /**
   * This class is just a simple overriding of the commons hashedMap entry to allow for
   * the subject of adding counting to entries.
   */
  public class MRUHashEntry extends AbstractHashedMap.HashEntry {
    /**
     * The class attribute contains the number of times this entry was access.
     * Should be 0 on creation, and is incremented every
     * time a get() is performed on the entry. It is reset when the entry's
     * value is updated.
     */
    int mEntryAccessCount = 0;

    /**
     * Creates a <code>MRUHashEntry</code> instance
     * 
     * @param aNext -The next hashentry associated with this entry
     * @param aHashCode -the hash code for the entry
     * @param aKey -java object representing the key
     * @param aValue -java object representing the value
     */
    protected MRUHashEntry(HashEntry aNext, int aHashCode, Object aKey, Object aValue) {
      super(aNext, aHashCode, aKey, aValue);
    }
  }

  /**
   * Test driver for this class
   */
  public static void main(String[] aArgs) {
    LogHelper oLog = new LogHelper("MostRecentlyUsedMap Test Driver!");
    // A capacity of 5, so the third put after the ten gets starts pruning.
    MostFrequentlyUsedMap mrumTestDriver = new MostFrequentlyUsedMap(5, oLog);
    // Test Data Set!
    String sThingZero = "Thing0";
    String sThingOne = "Thing1";
    String sThingTwo = "Thing2";
    String sThingThree = "Thing3";
    String sThingFour = "Thing4";
    String sThingFive = "ThingFive";
    String sThingSix = "ThingSix";
    String sThingSeven = "ThingSeven";
    String sThingEight = "ThingEight";
    String sThingNine = "ThingNine";

    /*
     * Test case (capacity = 5) 1) add three items 2) touch one item 10 times
     * 3) add three more items (will trigger a drain) 4) see if it only has 5
     * elements!
     */

    oLog.infoForced("Starting test...");
    oLog.infoForced("Adding three objects");
    mrumTestDriver.put(sThingZero, sThingZero);
    mrumTestDriver.put(sThingOne, sThingOne);
    mrumTestDriver.put(sThingTwo, sThingTwo);

    oLog.infoForced("Getting Thing1 10 times");
    for (int i = 0; i < 10; i++)
      mrumTestDriver.get(sThingOne);

    oLog.infoForced("adding three new things...this will force a trim!");
    mrumTestDriver.put(sThingThree, sThingThree);
    mrumTestDriver.put(sThingFour, sThingFour);
    mrumTestDriver.put(sThingFive, sThingFive);

    if (mrumTestDriver.size() <= 5) {
      oLog.infoForced("great! we stayed at capacity!");
    } else {
      oLog.error("FIXME -- capacity failure");
    }
    oLog.infoForced("result --> " + mrumTestDriver.toString());
    
    //test even usage case
    oLog.infoForced("Now testing even usage");
    mrumTestDriver = new MostFrequentlyUsedMap(5, oLog);
    mrumTestDriver.put(sThingZero, sThingZero);
    mrumTestDriver.put(sThingOne, sThingOne);
    mrumTestDriver.put(sThingTwo, sThingTwo);
    mrumTestDriver.put(sThingThree, sThingThree);
    mrumTestDriver.put(sThingFour, sThingFour);
    oLog.infoForced("Using entries equally....");

    for(int i = 0;i<10;i++) {
      mrumTestDriver.get(sThingZero);
      mrumTestDriver.get(sThingOne);
      mrumTestDriver.get(sThingTwo);
      mrumTestDriver.get(sThingThree);
      mrumTestDriver.get(sThingFour);
    }
    
    oLog.infoForced("Now adding!");
    // With equal use, every entry's share is 0.2. Under the initial 0.1 ratio none of them is
    // pruned, so the over-pruning logic raises the ratio.
    mrumTestDriver.put(sThingFive, sThingFive);
    mrumTestDriver.put(sThingSix, sThingSix);
    mrumTestDriver.put(sThingSeven, sThingSeven);
    mrumTestDriver.put(sThingEight, sThingEight);
    mrumTestDriver.put(sThingNine, sThingNine);
    
    oLog.infoForced("result --> " + mrumTestDriver.toString());
  
  }

}
