package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

@SuppressWarnings("rawtypes") 
public class MRUMapWithPruningStrategy extends MostRecentlyUsedMap
{
	/** Copyright */
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor Corp.";

	/** Version */
	public static final String VERSION = ModuleVersion.register("$Id: MRUMapWithPruningStrategy.java 0 2019-10-10 14:59:41Z - $");

	/** For serialization version stability */
	private static final long serialVersionUID = 2272131928825330785L;

	public MRUMapWithPruningStrategy(String aMRUType, int aCapacity, int aMinPruningAge, int aDrainTargetSize, int aAminDrainPruneAge, LogHelper aLoggingContext)
	{
		super(aMRUType, aCapacity, aMinPruningAge, aDrainTargetSize, aAminDrainPruneAge, aLoggingContext);
	}

	public MRUMapWithPruningStrategy(String aMRUType, int aCapacity, int aMinPruningAge, LogHelper aLoggingContext, boolean aGenerateAlerts)
	{
		super(aMRUType, aCapacity, aMinPruningAge, aLoggingContext, aGenerateAlerts);
	}

	/**
	 * Reports and entry as recently used. Transition the entry to the most recently used position.
	 * 
	 * @param entry
	 *            The entry to transition as recently used.
	 */
	protected void updateMRU(MRUHashEntry entry)
	{
		// Updated on every access, including the early return below.
		mLastAccess = System.currentTimeMillis();
		// Retrieve the associated PruningStrategy and check if TTL>0. If the associated PruningStrategy has TTL that value is used to decide when to prune the entry
		// and it will not be
		// moved to the MRU position, that TTL will only be changed when it is accessed.
		PruningStrategy value = (PruningStrategy) entry.getValue();
		long ttl = value.timeToLive();
		if ((ttl > 0) && (ttl != Long.MAX_VALUE))
		{
			// Only move if not already in the lru position
			if ((mLeastCurrentEntry == null) || (mLeastCurrentEntry == entry))
			{
				return;
			}
			// Check if the new TTL is smaller than the time this entry has left before time based pruning
			long ttlOfLastEntry = entry.mLastAccessTime + mTimePruneThreshold - System.currentTimeMillis();
			// The entry is moved only when its time to live is shorter than that remaining time.
			if (ttl < ttlOfLastEntry)
			{
				// unlink it from the map
				if (entry.mPrev != null)
				{
					entry.mPrev.mNext = entry.mNext;
				}
				else if (entry == mMostCurrentEntry)
				{
					mMostCurrentEntry = entry.mNext;
				}
				if (entry.mNext != null)
				{
					entry.mNext.mPrev = entry.mPrev;
				}
				// Add to the end of the queue
				entry.mPrev = mLeastCurrentEntry;
				entry.mNext = null;
				mLeastCurrentEntry.mNext = entry;
				mLeastCurrentEntry = entry;
			}
		}
		// Is it already the MRU?
		else if (entry != mMostCurrentEntry)
		{
			// so remove and put at start
			if (entry == mLeastCurrentEntry)
			{
				mLeastCurrentEntry = entry.mPrev;
			}
			if (entry.mNext != null)
			{
				entry.mNext.mPrev = entry.mPrev;
			}
			// entry.mPrev is non-null here because the entry is not the current head.
			entry.mPrev.mNext = entry.mNext;
			// set the new read to be the current start
			entry.mNext = mMostCurrentEntry;
			// NB: If we don't always set the prev to null, developers
			// should make sure that they are using this method only
			// once during a put() or get().
			entry.mPrev = null;
			// The old head becomes this entry's successor; if no tail was set, the old head
			// becomes the tail.
			if (mMostCurrentEntry != null)
			{
				mMostCurrentEntry.mPrev = entry;
				if (mLeastCurrentEntry == null)
				{
					mLeastCurrentEntry = mMostCurrentEntry;
				}
			}
			else
			{
				// Map was empty. Set the least current as current entry.
				if (mLeastCurrentEntry == null)
				{
					mLeastCurrentEntry = entry;
				}
			}
			mMostCurrentEntry = entry;
		}
	}

	/**
	 * Performs actions to release an object from the MRU Map.
	 * 
	 * @param entry
	 *            The entry to release.
	 * @return The value associated with the entry (hard reference), or null if the entry is already, or can be, removed from the map.
	 */
	protected Object releaseEntry(MRUHashEntry entry)
	{
		// Check if entry is PruningStrategy type
		Object entryValue = entry.getValue();
		// Non-PruningStrategy values, and strategies whose cleanUp returns false, fall through to
		// normal removal.
		if ((entryValue != null) && entryValue instanceof PruningStrategy)
		{
			// Get the associated PruningStrategy
			PruningStrategy value = (PruningStrategy) entry.getValue();
			// Execute the cleanup and return the associated entry with hard reference or null if removed if no hard reference.
			if (value != null && value.cleanUp())
			{
				// The strategy kept a hard reference, so the entry stays in the map and its value
				// is returned.
				return value;
			}
		}
		// Call the super class to perform basic behaviour (removing entry from the map)
		return removeEntry(entry.key);
	}

	/**
	 * Allows subclasses to determine if the value for this Entry is valid. If it is not then the entry will be removed from the Map and no value will be returned.
	 * Values that are not a PruningStrategy are never considered stale.
	 * 
	 * @param entry
	 *            The entry to check.
	 * @return true if the entry should be considered stale.
	 */
	protected boolean isEntryStale(MRUHashEntry entry)
	{
		// Get the entry value
		Object entryValue = entry.getValue();
		if ((entryValue != null) && entryValue instanceof PruningStrategy)
		{
			// Get the associated PruningStrategy
			PruningStrategy value = (PruningStrategy) entry.getValue();
			// Let the strategy decide whether the entry is stale
			return value.isEntryStale();
		}
		return false;
	}


}
