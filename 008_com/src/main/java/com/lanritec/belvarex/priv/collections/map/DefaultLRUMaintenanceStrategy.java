/*
 * Works out how many entries a ConcurrentMostRecentlyUsedMapWithHardReference must lose, then
 * evicts them oldest first. remove counts entries into one-second age bands measured back from a
 * boundary time. It sums those bands from the oldest downward until they cover the needed count,
 * and turns the band where it stops into a cutoff time. entryRemovalPolicy then evicts entries
 * last touched at or before that cutoff, up to that count, and the number removed and the cutoff
 * are stored on the event.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Default maintenance strategy for the ConcurrentMostRecentlyUsedMapWithHardReference.
 *
 * Entries are counted in bands of 1000 ms of their last access time, and the oldest
 * bands are removed first.
 */
public class DefaultLRUMaintenanceStrategy extends AbstractMaintenanceStrategy 
{
	private static final String VERSION = ModuleVersion.register("$Id: DefaultLRUMaintenanceStrategy.java 190063 2016-04-29 13:10:24Z JatinAgrawal $");
	
    public static final int MILLIS_PER_BAND = 1000;
    /**
     * Highest band index, so ages of 16383 seconds or more all fall into this last band.
     */
    private static int MAX_INDEX = (16*1024) - 1;

    @Override
    protected <K,V>  void doMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K,V> pMap,
                                        MaintenanceEvent pEvent,
                                        ExitCondition pExit) {
        remove(pMap, pEvent);
    }

    private <K,V>  void remove(ConcurrentMostRecentlyUsedMapWithHardReference<K,V> pMap, MaintenanceEvent pEvent)
    {
    	int toRemove = 0;
    	long boundaryTimeMillis = System.currentTimeMillis();
        /*
         * toRemove is the number of entries we need to remove.
         */
    	if(pEvent.getType() == MaintenanceType.MAX) {
    		// For MAX maintenance the excess over the hard size limit is removed, and ages are
    		// measured from now; when the result is zero or less the band walk stops at the oldest
    		// band.
    		toRemove = pEvent.getPoolSizeAtStart() - pMap.getSizeLimit();
    	} else {
    		toRemove = pEvent.getPoolSizeAtStart() - pMap.getSizeTarget();
    		
        	// When draining, only 20% of the excess is removed
    		if (pEvent.getType() == MaintenanceType.DRAIN) {
    			// The compound assignment truncates back to int: an excess of 12 becomes 2.
    			toRemove *= 0.2f;
   			}

    		// Outside MAX, ages are measured from now minus the map's age limit, so entries
    		// younger than that limit get a negative delta and land in band 0.
    		boundaryTimeMillis -= pMap.getAgeMillis();
    	}
        
    	int actuallyRemoved = 0;
    	
        // Zeroed before counting because the array is acquired from IntArrayFactory; it is handed
        // back with release once the cutoff has been applied.
        int[] counts = IntArrayFactory.acquire(MAX_INDEX+1);
        Arrays.fill(counts, 0);
        long delta;
        int largestIndexSeen = 0;
        Iterator<Map.Entry<K,V>> iter = pMap.getEntrySetToPrune().iterator();
        while (iter.hasNext()) {
            Map.Entry<K,V> mapEntry = iter.next();
            if(mapEntry != null) {
                Object sequencedEntry = mapEntry.getValue();
                if(sequencedEntry != null) {
                    long touchTime = ((SequencedEntry)sequencedEntry).getAccessedTime();
                    // Band index is whole seconds between the entry's access time and the
                    // boundary: touched 2500 ms before the boundary gives band 2.
                    delta = (boundaryTimeMillis - touchTime) / MILLIS_PER_BAND;
                    if (delta < 0) {
                        delta = 0;
                    } else if (delta > MAX_INDEX) {
                        delta = MAX_INDEX;
                    }
                    counts[(int) delta]++;
                    if(largestIndexSeen < delta) {
                        largestIndexSeen = (int) delta;
                    }
                }
            }
        }
        // Sums bands from the oldest downward until the total covers toRemove. With band 5 holding
        // 3, band 4 holding 4 and toRemove 6, it stops at index 4 with 7 counted; band 0 is only
        // added when it is the oldest band.
        int index = largestIndexSeen;
        int countSoFar = 0;
        do {
            countSoFar += counts[index];
        } while ((countSoFar < toRemove) && (--index > 0));
        if(index < 0) index = 0;

        // Cutoff is index whole bands before the boundary; index 4 gives 4000 ms before it, so
        // only entries in band 4 or older qualify.
        long timeBoundary = boundaryTimeMillis - ((long)index * (long)MILLIS_PER_BAND);
        pEvent.setOldestEntryTime(timeBoundary);
        actuallyRemoved = entryRemovalPolicy(pMap, toRemove, timeBoundary);
        // Release the count array
        IntArrayFactory.release(counts);
        pEvent.setNoOfEntriesRemoved(actuallyRemoved);
    }

    //Remove up to aToRemove map entries last accessed at or before aTimeBoundary
    private <K,V> int entryRemovalPolicy(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> pMap, int aToRemove, long aTimeBoundary) {
    	int removed = 0;
    	Iterator<Map.Entry<K,V>> iter = pMap.getEntrySetToPrune().iterator();
        while (iter.hasNext()) {
            Map.Entry<K,V> mapEntry = iter.next();
            if(mapEntry == null) {
                continue;
            }

            Object entryObject = mapEntry.getValue();
            // Values held as SoftReference are skipped; only SequencedEntry values are cast and
            // evicted.
            if(entryObject == null || ( entryObject instanceof SoftReference) ) {
                continue;
            }
                
            SequencedEntry sequencedEntry = (SequencedEntry)entryObject;
            long touchTime = sequencedEntry.getAccessedTime();
            if (touchTime <= aTimeBoundary) {
                // An entry is evicted and counted only when dropEntry returns true; otherwise it
                // stays in the map.
                if (sequencedEntry.dropEntry()) {
                    // Remove entry from the map
                    pMap.evict( mapEntry.getKey(), sequencedEntry);
                    // Stops once the quota is met, so the entry set's iteration order decides
                    // which of the qualifying entries go.
                    if (++removed >= aToRemove) break;
                }
            }
        }
        return removed;
    }
    
 
    private boolean isEntryAccessedAfter(SequencedEntry sequencedEntry, long time) {
        return sequencedEntry.getAccessedTime() > time;
    }
}
