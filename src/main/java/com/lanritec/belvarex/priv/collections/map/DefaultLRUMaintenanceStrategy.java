/*
 * Prunes a hard-reference MRU map in two scans. The first counts entries per age band in a pooled
 * int array, then walks the counts from the oldest band until they cover the removal count, which
 * fixes a time boundary. The second scan evicts entries touched at or before that boundary until
 * the count is reached. The boundary and the number actually removed are recorded on the event.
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
 * Groups entries into one-second bands by last access time, derives a time
 * boundary from the oldest bands, and removes entries not accessed after it.
 */
public class DefaultLRUMaintenanceStrategy extends AbstractMaintenanceStrategy
{
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DefaultLRUMaintenanceStrategy.java 0 2019-10-10 14:59:41Z - $");

	public static final int MILLIS_PER_BAND = 1000;
	/**
	 * The count array has MAX_INDEX + 1 = 16384 slots, and any entry older than 16383 bands is
	 * counted in the last one.
	 */
	private static int MAX_INDEX = 16383;

	@Override
	protected <K, V> void doMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, MaintenanceEvent event, MaintenanceStrategy.ExitCondition exitCondition)
	{
		remove(map, event);
	}

	private <K, V> void remove(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, MaintenanceEvent event)
	{
		int toRemove = 0;

		long boundaryTimeMillis = System.currentTimeMillis();

		// MAX trims back to the size limit and measures ages from now. Other types trim to the
		// target and move the boundary back by the map's age, so only older entries are counted.
		// For example, a DRAIN at 1000 entries with target 800 removes (1000 - 800) * 0.2 = 40.
		if (event.getType() == MaintenanceStrategy.MaintenanceType.MAX)
		{
			toRemove = event.getPoolSizeAtStart() - map.getSizeLimit();
		}
		else
		{
			toRemove = event.getPoolSizeAtStart() - map.getSizeTarget();
			if (event.getType() == MaintenanceStrategy.MaintenanceType.DRAIN)
			{
				toRemove = (int) (((float) toRemove) * .2f);
			}
			boundaryTimeMillis -= map.getAgeMillis();
		}

		int actuallyRemoved = 0;

		int[] counts = IntArrayFactory.acquire(MAX_INDEX + 1);
		// Zero-filled so the counts start empty whatever the acquired array held.
		Arrays.fill(counts, 0);
		Iterator<Map.Entry<K, V>> iter = map.getEntrySetToPrune().iterator();

		int largestIndexSeen = 0;

		while (iter.hasNext())
		{
			Map.Entry mapEntry = iter.next();

			if (mapEntry == null)
			{
				continue;
			}
			Object sequencedEntry = mapEntry.getValue();
			if (sequencedEntry != null)
			{
				long touchTime = ((SequencedEntry) sequencedEntry).getAccessedTime();
				long delta = (boundaryTimeMillis - touchTime) / MILLIS_PER_BAND;
				// An entry touched after the boundary gives a negative delta and is counted in
				// band 0.
				if (delta < 0)
				{
					delta = 0;
				}
				else if (delta > MAX_INDEX)
				{
					delta = MAX_INDEX;
				}
				counts[(int) delta] += 1;
				if (largestIndexSeen < (int) delta)
				{
					largestIndexSeen = (int) delta;
				}

			}

		}

		int index = largestIndexSeen;
		int countSoFar = 0;
		// Example: counts[5] = 3, counts[4] = 4 and toRemove = 6. Band 5 gives 3, band 4 brings
		// the total to 7 and the loop stops at index 4, so the boundary is 4000 ms before
		// boundaryTimeMillis.
		do
		{
			countSoFar += counts[index];
		}
		while ((countSoFar < toRemove) && (--index > 0));

		if (index < 0)
		{
			index = 0;
		}

		// entries last touched at or before this time are eligible for removal
		long timeBoundary = boundaryTimeMillis - (index * MILLIS_PER_BAND);
		event.setOldestEntryTime(timeBoundary);
		actuallyRemoved = entryRemovalPolicy(map, toRemove, timeBoundary);

		IntArrayFactory.release(counts);
		event.setNoOfEntriesRemoved(actuallyRemoved);
	}

	private <K, V> int entryRemovalPolicy(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, int aToRemove, long aTimeBoundary)
	{
		int removed = 0;
		Iterator<Map.Entry<K, V>> iter = map.getEntrySetToPrune().iterator();

		while (iter.hasNext())
		{
			Map.Entry<K, V> mapEntry = iter.next();

			if (mapEntry == null)
			{
				continue;
			}

			Object entryObject = mapEntry.getValue();
			// Null and soft-referenced values are skipped and never count toward the total.
			if (entryObject == null || entryObject instanceof SoftReference)
			{
				continue;
			}

			SequencedEntry sequencedEntry = (SequencedEntry) entryObject;
			long touchTime = sequencedEntry.getAccessedTime();
			// With aToRemove of zero or less, the first removal already ends the walk.
			if ((touchTime <= aTimeBoundary) && (sequencedEntry.dropEntry()))
			{
				map.evict(mapEntry.getKey(), sequencedEntry);
				removed++;
				if (removed >= aToRemove)
				{
					break;
				}
			}

		}
		return removed;
	}

	private boolean isEntryAccessedAfter(SequencedEntry sequencedEntry, long time)
	{
		return sequencedEntry.getAccessedTime() > time;
	}

}
