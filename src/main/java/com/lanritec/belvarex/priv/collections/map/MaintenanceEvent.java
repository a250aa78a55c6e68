/*
 * Records one maintenance run. The start time is fixed at construction. Strategies then record
 * removals and the oldest entry time, and finishEvent stamps the end time, stores the final pool
 * size and freezes the removal count.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MaintenanceEvent
{
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: MaintenanceEvent.java 0 2019-10-10 14:59:41Z - $");

	private final long startTime;

	private long endTime;

	private int poolSizeAtStart;

	private int poolSizeAtEnd;

	private int noOfEntriesRemoved;

	private MaintenanceStrategy.MaintenanceType type;

	private long oldestEntryTime;

	/**
	 * Once set, both removal-count updates are ignored, while oldestEntryTime can still be
	 * changed.
	 */
	private boolean eventCompleted;

	<K, V> MaintenanceEvent(int poolInitialSize, MaintenanceStrategy.MaintenanceType type)
	{
		// Taken at construction, so anything measured from it dates from when the event was
		// created.
		this.startTime = System.currentTimeMillis();
		this.type = type;
		this.poolSizeAtStart = poolInitialSize;
	}

	public void finishEvent(int poolSizeAtEnd)
	{
		this.endTime = System.currentTimeMillis();
		this.poolSizeAtEnd = poolSizeAtEnd;
		this.eventCompleted = true;
	}

	public int getNoOfEntriesRemoved()
	{
		return noOfEntriesRemoved;
	}

	public void setNoOfEntriesRemoved(int noOfEntriesRemoved)
	{
		if (!isEventCompleted())
		{
			this.noOfEntriesRemoved = noOfEntriesRemoved;
		}
	}

	public void incrementNoOfEntriesRemoved()
	{
		if (!isEventCompleted())
		{
			this.noOfEntriesRemoved++;
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public int getPoolSizeAtStart()
	{
		return poolSizeAtStart;
	}

	public int getPoolSizeAtEnd()
	{
		return poolSizeAtEnd;
	}

	/**
	 * Before finishEvent the end time is still 0, so the result is negative.
	 */
	public long getTimeTaken()
	{
		return (endTime - startTime);
	}

	public MaintenanceStrategy.MaintenanceType getType()
	{
		return type;
	}

	public boolean isEventCompleted()
	{
		return eventCompleted;
	}

	public long getOldestEntryTime()
	{
		return oldestEntryTime;
	}

	public void setOldestEntryTime(long oldestEntryTime)
	{
		this.oldestEntryTime = oldestEntryTime;
	}
}
