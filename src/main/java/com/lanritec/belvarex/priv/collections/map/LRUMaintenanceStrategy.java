/*
 * Sorts the map's keys into one-second buckets by how long before the event's start time they were
 * last accessed, then walks the buckets from the oldest toward the newest, evicting keys. A key is
 * evicted only if it was not accessed after its bucket's time and the entry agrees to be dropped.
 * The exit condition is checked before each key, so a pass can stop mid-bucket. The shared event
 * collects the removal count and the time of the last bucket visited.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Raw List types are needed because Java cannot create an array of a generic list type.
 */
@SuppressWarnings("rawtypes") 
public class LRUMaintenanceStrategy extends AbstractMaintenanceStrategy
{
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: LRUMaintenanceStrategy.java 0 2019-10-10 14:59:41Z - $");

	private static final int MILLIS_PER_BAND = 1000;
	private static final int MAX_INDEX = 16383;

	@Override
	protected <K, V> void doMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, MaintenanceEvent event, MaintenanceStrategy.ExitCondition exitCondition)
	{
		// Buckets hold keys only, so each entry is looked up again at removal time.
		List[] timeSortedEntries = getPartialTimeSortedEntries(map, event.getStartTime());
		remove(map, timeSortedEntries, event, exitCondition);
	}

	@SuppressWarnings({ "unchecked" })
	protected <K, V> void remove(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, List[] timeSortedEntries, MaintenanceEvent event, MaintenanceStrategy.ExitCondition exitCondition)
	{
		// If every bucket is empty this yields 0, and the loop visits only the empty bucket 0.
		int index = getIndexOfLastNonEmptyList(timeSortedEntries);
		boolean pruningDone = false;
		do
		{
			List<String> currentIntervalEntries = timeSortedEntries[index];
			// Example: with a start of 100,000, bucket 3 holds touch times in (96,000, 97,000],
			// and all of them are at or before the 97,000 computed here.
			long currentEntriesTime = event.getStartTime() - (index * MILLIS_PER_BAND);
			// Set before each bucket, so it ends as the time of the last bucket reached.
			event.setOldestEntryTime(currentEntriesTime);

			if (currentIntervalEntries != null)
			{
				pruningDone = iterateAndRemoveEntriesFromCurrentBucket(map, currentIntervalEntries, event, exitCondition, currentEntriesTime);
			}
		}
		while (index-- > 0 && !pruningDone);
	}

	@SuppressWarnings("unchecked")
	private <K, V> boolean iterateAndRemoveEntriesFromCurrentBucket(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, List<String> currentIntervalEntries,
			MaintenanceEvent event, MaintenanceStrategy.ExitCondition exitCondition, long currentEntriesTime)
	{
		boolean pruningDone = false;
		for (String sequencedEntryKey : currentIntervalEntries)
		{
			if (exitCondition.exitNow(event))
			{
				pruningDone = true;
				break;
			}
			removeEntryFromMapIfNotAccessedAgain(map, sequencedEntryKey, event, currentEntriesTime);
		}
		return pruningDone;
	}

	private <K, V> void removeEntryFromMapIfNotAccessedAgain(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, String key, MaintenanceEvent event,
			long currentEntriesTime)
	{
		// The key may have been evicted since bucketing, so it is checked again before the lookup.
		if (map.containsKey(key))
		{
			SequencedEntry sequencedEntry = (SequencedEntry) map.getInternal(key);
			// An access after the bucket time means the entry was used after the snapshot, so it
			// is kept.
			if ((sequencedEntry != null) && (!isEntryAccessedAfter(sequencedEntry, currentEntriesTime)) && (sequencedEntry.dropEntry()))
			{
				map.evict(key, sequencedEntry);
				event.incrementNoOfEntriesRemoved();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List[] getPartialTimeSortedEntries(ConcurrentMostRecentlyUsedMapWithHardReference map, long startTime)
	{
		// Buckets are created lazily, and unused slots stay null.
		List<String>[] timeSortedEntries = new List[MAX_INDEX + 1];
		Iterator<Map.Entry<Object, SequencedEntry>> iter = map.getEntrySetToPrune().iterator();

		while (iter.hasNext())
		{
			Map.Entry<Object, SequencedEntry> mapEntry = iter.next();

			if (mapEntry == null)
			{
				continue;
			}
			SequencedEntry sequencedEntry = mapEntry.getValue();
			if (sequencedEntry != null)
			{
				long delta = deriveBucketIndexForEntry(startTime, sequencedEntry);
				addEntryToBucket(timeSortedEntries, mapEntry, delta);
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

	@SuppressWarnings("unchecked")
	private void addEntryToBucket(List<String>[] timeSortedEntries, Map.Entry<Object, SequencedEntry> mapEntry, long delta)
	{
		List deltaEntries = timeSortedEntries[(int) delta];

		if (deltaEntries == null)
		{
			deltaEntries = new ArrayList<String>();
			timeSortedEntries[(int) delta] = deltaEntries;
		}
		deltaEntries.add(mapEntry.getKey());
	}

	private long boundaryConditionNormalization(long aDelta)
	{
		long delta = aDelta;
		if (delta < 0)
		{
			delta = 0;
		}
		else if (delta > MAX_INDEX)
		{
			delta = MAX_INDEX;
		}
		return delta;
	}

	private int getIndexOfLastNonEmptyList(List[] listArray)
	{
		int maxIndex = listArray.length - 1;
		int returnVal = maxIndex;
		// stop at index 0 when every bucket is empty
		while (returnVal > 0 && listArray[returnVal] == null)
		{
			returnVal--;
		}
		return returnVal;
	}

	private boolean isEntryAccessedAfter(SequencedEntry sequencedEntry, long time)
	{
		// Strictly later, so a touch exactly at the bucket time still allows eviction.
		return sequencedEntry.getAccessedTime() > time;
	}

}
