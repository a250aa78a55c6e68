/*
 * Accumulates per-map maintenance statistics. Each finished event is routed by
 * updateMaintenanceStats to the LIMIT, MAX or DRAIN totals. The same call updates the shared
 * eldest time, total time and run count. Two reporting methods expose these as parallel
 * header/value lists or as a string map keyed by the constants at the end.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.jsr166backport.java.util.concurrent.atomic.AtomicInteger;
import com.lanritec.jsr166backport.java.util.concurrent.atomic.AtomicLong;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

public class MRUMaintenanceData
{
	/** Copyright */
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor Corp.";

	/** Version */
	public static final String VERSION = ModuleVersion.register("$Id: MRUMaintenanceData.java 0 2019-10-10 14:59:41Z - $");

	/**
	 * Changed only through incrementAndGetAccessCount, and never reset here.
	 */
	private AtomicInteger mAccessCount = new AtomicInteger(0);

	/**
	 * Sum of the events' getTimeTaken values in milliseconds.
	 */
	private AtomicLong mMaintenanceTime = new AtomicLong(0L);

	private AtomicLong mMaintenanceCount = new AtomicLong(0L);

	/**
	 * Overwritten by each event, so it holds the most recent event's oldest entry time rather than
	 * a minimum.
	 */
	private AtomicLong mEldestAfterPrune = new AtomicLong(0L);

	// Raw prune counts, updated without atomic operations
	private volatile int mLimitPruneEvents = 0;

	private volatile int mLimitPruned = 0;

	private volatile int mMaxPruneEvents = 0;

	private volatile int mMaxPruned = 0;

	private volatile int mDrainPruneEvents = 0;

	private volatile int mDrainPruned = 0;

	/**
	 * Each add pairs a running total of entries with an event count. For example, three MAX events
	 * removing 10, 0 and 5 leave mMaxPruned at 15 and mMaxPruneEvents at 3.
	 */
	private void addMaxPruned(int maxPruned)
	{
		mMaxPruned += maxPruned;
		mMaxPruneEvents++;
	}

	private void addLimitPruned(int limitPruned)
	{
		mLimitPruned += limitPruned;
		mLimitPruneEvents++;
	}

	private void addDrainPruned(int drainPruned)
	{
		mDrainPruned += drainPruned;
		mDrainPruneEvents++;
	}

	void addMaintananceTime(long time)
	{
		mMaintenanceTime.addAndGet(time);
	}

	protected long getMaintenanceTime()
	{
		return mMaintenanceTime.get();
	}

	protected long getEldestAfterPrune()
	{
		return mEldestAfterPrune.get();
	}

	protected void setEldestAfterPrune(long mEldestAfterPrune)
	{
		this.mEldestAfterPrune.set(mEldestAfterPrune);
	}

	protected long getMaintenanceCount()
	{
		return mMaintenanceCount.get();
	}

	private void incrementMaintenanceCount()
	{
		mMaintenanceCount.incrementAndGet();
	}

	protected int incrementAndGetAccessCount()
	{
		return mAccessCount.incrementAndGet();
	}

	/**
	 * Same as getDrainPruned().
	 * @return number of entries pruned by drain maintenance
	 */
	protected int getPrunedCount()
	{
		return mDrainPruned;
	}

	protected int getLimitPruned()
	{
		return mLimitPruned;
	}

	protected int getMaxPruned()
	{
		return mMaxPruned;
	}

	protected int getDrainPruned()
	{
		return mDrainPruned;
	}

	int getLimitPruneEvents()
	{
		return mLimitPruneEvents;
	}

	int getMaxPruneEvents()
	{
		return mMaxPruneEvents;
	}

	int getDrainPruneEvents()
	{
		return mDrainPruneEvents;
	}

	/**
	 * Call only after finishEvent, because until then endTime is 0 and getTimeTaken is negative. A
	 * type other than LIMIT, MAX or DRAIN skips the per-type totals but still updates the shared
	 * fields.
	 */
	protected void updateMaintenanceStats(MaintenanceEvent event)
	{
		switch (event.getType())
		{
		case LIMIT:
			addLimitPruned(event.getNoOfEntriesRemoved());
			break;
		case MAX:
			addMaxPruned(event.getNoOfEntriesRemoved());
			break;
		case DRAIN:
			addDrainPruned(event.getNoOfEntriesRemoved());
			break;
		default:
			break;
		}

		setEldestAfterPrune(event.getOldestEntryTime());
		addMaintananceTime(event.getTimeTaken());
		incrementMaintenanceCount();
	}

	/**
	 * Each header is added right before its value, so both lists stay aligned by position.
	 */
	protected void populateMaintenanceDataForReporting(List aHeader, List aValues)
	{

		// pruning stats
		aHeader.add("Drained");
		aValues.add(Integer.valueOf(getDrainPruned()));
		aHeader.add("#Drains");
		aValues.add(Integer.valueOf(getDrainPruneEvents()));
		aHeader.add("Limited");
		aValues.add(Integer.valueOf(getLimitPruned()));
		aHeader.add("#Limits");
		aValues.add(Integer.valueOf(getLimitPruneEvents()));
		aHeader.add("Maxed");
		aValues.add(Integer.valueOf(getMaxPruned()));
		aHeader.add("#Maxes");
		aValues.add(Integer.valueOf(getMaxPruneEvents()));
		aHeader.add("Maint(s)");
		// Integer division reports whole seconds, so 2,500 ms shows as 2.
		aValues.add(Long.valueOf(getMaintenanceTime() / 1000L));
	}

	protected void addCacheMaintenanceSummary(StringMap summaryData)
	{
		summaryData.put(DRAIN_PRUNE_COUNTER, Integer.toString(mDrainPruned));
		summaryData.put(DRAIN_PRUNE_COUNT, Integer.toString(mDrainPruneEvents));
		summaryData.put(LIMIT_PRUNE_COUNTER, Integer.toString(mLimitPruned));
		summaryData.put(LIMIT_PRUNE_COUNT, Integer.toString(mLimitPruneEvents));
		summaryData.put(MAX_PRUNE_COUNTER, Integer.toString(mMaxPruned));
		summaryData.put(MAX_PRUNE_COUNT, Integer.toString(mMaxPruneEvents));
		// Unlike the tabular report, this gives the time in raw milliseconds.
		summaryData.put(PRUNE_MAINTENANCE_TIME, Long.toString(mMaintenanceTime.get()));
	}

	/**
	 * Keys ending in COUNTER hold entries removed, and keys ending in COUNT hold the number of
	 * events.
	 */
	public static final String DRAIN_PRUNE_COUNTER = "DrainPruneCounter";

	public static final String DRAIN_PRUNE_COUNT = "DrainPruneCount";

	public static final String LIMIT_PRUNE_COUNTER = "LimitPruneCounter";

	public static final String LIMIT_PRUNE_COUNT = "LimitPruneCount";

	public static final String MAX_PRUNE_COUNTER = "MaxPruneCounter";

	public static final String MAX_PRUNE_COUNT = "MaxPruneCount";

	public static final String PRUNE_MAINTENANCE_TIME = "PruneMaintenanceTime";
}
