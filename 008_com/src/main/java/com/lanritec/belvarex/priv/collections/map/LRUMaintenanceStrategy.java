/*
 * Evicts the least recently touched entries of a ConcurrentMostRecentlyUsedMapWithHardReference
 * until an exit condition says to stop. doMaintenance first sorts every key into buckets by the
 * whole seconds between the event's start time and the key's last access, in an array of 16384
 * lists. remove then walks from the oldest non-empty bucket toward bucket 0. Within a bucket it
 * checks the exit condition before each key. A key is evicted only if it is still present, has not
 * been touched since the bucket's time and its entry agrees to be dropped. Each bucket's time is
 * recorded on the event as the walk reaches it.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * LRU maintenance strategy for the ConcurrentMostRecentlyUsedMapWithHardReference.
 *
 * Entries are sorted into bands of 1000 ms of their last access time, and the oldest
 * bands are removed first until the exit condition is met.
 */
public class LRUMaintenanceStrategy extends AbstractMaintenanceStrategy 
{
	private static final String VERSION = ModuleVersion.register("$Id: LRUMaintenanceStrategy.java 190063 2016-04-29 13:10:24Z JatinAgrawal $");
	
    private static final int MILLIS_PER_BAND = 1000;
    /**
     * Ages of 16383 seconds or more share the last bucket.
     */
    private static final int MAX_INDEX = (16*1024) - 1;
    
    
    @Override
    protected <K,V>  void doMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K,V> pMap,
                                        MaintenanceEvent pEvent,
                                        ExitCondition pExit) {
    	 // Bucketing measures ages from the event's start time, so entries touched after
    	 // maintenance began land in bucket 0.
    	 List[] timeSortedEntries = getPartialTimeSortedEntries(pMap, pEvent.getStartTime());
    	 remove(pMap, timeSortedEntries, pEvent, pExit);
    }

    protected <K,V>  void remove(ConcurrentMostRecentlyUsedMapWithHardReference<K,V> pMap, List[] timeSortedEntries, MaintenanceEvent pEvent, ExitCondition pExit) {
        // Starts at the highest slot that holds a list, or at 0 when every slot is null.
        int index = getIndexOfLastNonEmptyList(timeSortedEntries);
        boolean pruningDone = false;
        // The loop condition post-decrements, so bucket 0 is processed too; the walk ends early
        // once a bucket reports that the exit condition fired.
        do {
            List<String> currentIntervalEntries = timeSortedEntries[index];
            // Latest access time that still maps to this bucket: bucket 3 with a start time of
            // 10000 gives 7000.
            long currentEntriesTime = pEvent.getStartTime() - (index*MILLIS_PER_BAND);
            // record the time of the bucket being processed
            pEvent.setOldestEntryTime(currentEntriesTime);
            // Null buckets are skipped, but their time has already been recorded on the event.
            if (currentIntervalEntries != null) {
                //iterate and remove entries from the map
                pruningDone = iterateAndRemoveEntriesFromCurrentBucket(pMap, currentIntervalEntries, pEvent, pExit, currentEntriesTime);
            }
        } while (index-- > 0 && !pruningDone);
    }    

    private <K, V> boolean iterateAndRemoveEntriesFromCurrentBucket(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> pMap, List<String> currentIntervalEntries, MaintenanceEvent pEvent, ExitCondition pExit, long currentEntriesTime)
    {
        boolean pruningDone = false;

        // iterate and remove entries from the map
        Iterator<String> iter = currentIntervalEntries.iterator();
        while (iter.hasNext())
        {
            // Checked before each key, so a condition that is already met removes nothing more and
            // also ends the walk over the remaining buckets.
            if (pExit.exitNow(pEvent))
            {
                pruningDone = true;
                break;
            }

            String sequencedEntryKey = iter.next();
            removeEntryFromMapIfNotAccessedAgain(pMap, sequencedEntryKey, pEvent, currentEntriesTime);
        }
        return pruningDone;
    }

    private <K, V> void removeEntryFromMapIfNotAccessedAgain(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> pMap, String key, MaintenanceEvent pEvent, long currentEntriesTime)
    {
        // Keys were gathered before removal began and may since have been removed or touched
        // again, so both are checked here.
        if (pMap.containsKey(key))
        {
            SequencedEntry sequencedEntry = (SequencedEntry)pMap.getInternal(key);
            // An entry touched after the bucket's time was used during maintenance and is kept.
            if (sequencedEntry != null && !isEntryAccessedAfter(sequencedEntry, currentEntriesTime))
            {
                // Only entries whose dropEntry returns true are evicted and counted on the event.
                if (sequencedEntry.dropEntry())
                {
                    // Remove entry from the map
                    pMap.evict(key, sequencedEntry);
                    pEvent.incrementNoOfEntriesRemoved();
                }
            }
        }
    }

    private List[] getPartialTimeSortedEntries(ConcurrentMostRecentlyUsedMapWithHardReference pMap, long startTime) {
        // A slot stays null until some entry falls into that bucket.
        List<String>[] timeSortedEntries = new ArrayList[MAX_INDEX + 1];

        Iterator<Map.Entry<Object, SequencedEntry>> iter = pMap.getEntrySetToPrune().iterator();
        while (iter.hasNext())
        {
            Map.Entry<Object, SequencedEntry> mapEntry = iter.next();
            if (mapEntry != null)
            {
                SequencedEntry sequencedEntry = mapEntry.getValue();
                if (sequencedEntry != null)
                {
                    long delta = deriveBucketIndexForEntry(startTime, sequencedEntry);
                    addEntryToBucket(timeSortedEntries, mapEntry, delta);
                }
            }
        }
        return timeSortedEntries;
    }

    private long deriveBucketIndexForEntry(long startTime, SequencedEntry sequencedEntry)
    {
        long touchTime = sequencedEntry.getAccessedTime();
        long delta = (startTime - touchTime) / MILLIS_PER_BAND;
        delta = boundaryConditionNormalization(delta);
        return delta;
    }

    private void addEntryToBucket(List<String>[] timeSortedEntries, Map.Entry<Object, SequencedEntry> mapEntry, long delta)
    {
        List deltaEntries = timeSortedEntries[(int) delta];
        if (deltaEntries == null)
        {
            deltaEntries = new ArrayList();
            timeSortedEntries[(int) delta] = deltaEntries;
        }
        // Only the key is stored, and the entry is looked up again at removal time.
        deltaEntries.add(mapEntry.getKey());
    }

    /**
     * Clamps into 0..MAX_INDEX: an access time after the start time gives 0, and an age of a day
     * gives 16383.
     */
    private long boundaryConditionNormalization(long aDelta) {
        long delta = aDelta;
        if (delta < 0) {
            delta = 0;
        } else if (delta > MAX_INDEX) {
            delta = MAX_INDEX;
        }
        return delta;
    }

    private int getIndexOfLastNonEmptyList(List[] listArray) {
        int maxIndex = listArray.length - 1;
        // Scans down from the top slot and stops at 0 even when slot 0 is also null.
        int returnVal = maxIndex;
        while( returnVal > 0 && listArray[returnVal] == null )returnVal--;
        return returnVal;
    }
    
 
    private boolean isEntryAccessedAfter(SequencedEntry sequencedEntry, long time) {
        return sequencedEntry.getAccessedTime() > time;
    }
}
