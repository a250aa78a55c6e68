package com.lanritec.belvarex.util;

import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is a wrapper class around the CPU timer.
 */
public class PerfTimer
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PerfTimer.java,v 1.8 2006/04/26 21:10:15 dev1 Exp $");

	/**
	 * LogHelper for logging and tracing.
	 **/
	private static final LogHelper oLog =
		new LogHelper(PerfTimer.perfTimerClass != null ?
			PerfTimer.perfTimerClass :
			(PerfTimer.perfTimerClass = classForName("com.lanritec.belvarex.util.PerfTimer")));
		
	/**
	 * This is the total running time accumulated over successive
	 * start/stop runs.
	 */
	private CpuTimer    mDeltaTime	= CpuTimerFactory.acquire(false);
	/**
	 * This is the point in time when we started a given run of the
	 * timer since the last time start was called.
	 */
	private CpuTimer    mStartTime;
	/**
	 * This is the point in time when we stopped a given run of the
	 * timer since it was last started (must first be started)
	 */
	private CpuTimer    mStopTime;
	/**
	 * This is true if the timer is currently running
	 */
	private boolean	mRunning;

	/**
	 * Caches the Class object for the logger. It is filled on first use by classForName.
	 */
	static Class perfTimerClass;

	/**
	 * Basic constructor.
	 */
	public PerfTimer()
	{
		// The start snapshot is taken here but means nothing until start() calls update() on it.
		mStartTime = CpuTimerFactory.acquire(false);
		mStopTime = CpuTimerFactory.acquire(false);
		mRunning = false;
	}

	/**
	 * Constructor that optionally starts the timer.
	 *
	 * @param aStart   True if the timer should be started immediately
	 */
	public PerfTimer(boolean aStart)
	{
		// The stop snapshot is always acquired with false. Only the start snapshot follows aStart.
		mStopTime = CpuTimerFactory.acquire(false); 
		mStartTime = CpuTimerFactory.acquire(aStart);
		// mRunning mirrors aStart. With true, a later stop() accumulates against the mStartTime
		// acquired here, without any call to start().
		mRunning = aStart;
	}

	/**
	 * Clear the accumulated times.
	 */
	public void clear()
	{
		// Resets only the accumulated total. mRunning and mStartTime are untouched, so a timer
		// that is running still adds its whole current run, measured from its original start, on
		// the next stop().
		mDeltaTime.clear();
	}

	/**
	 * Format the accumulated process CPU ticks as a string.
	 *
	 * @param aGrouping If true, insert grouping separators in the string
	 * @return          The CPU ticks as a string
	 */
	public String formatProcessCPU(boolean aGrouping)
	{
		// Every format and get accessor below reports mDeltaTime, the sum of completed runs only.
		// A run still in progress is not included until stop() is called.
		return mDeltaTime.formatProcessCPU(aGrouping);
	}
	/**
	 * Format the accumulated process system CPU ticks as a string.
	 *
	 * @param aGrouping If true, insert grouping separators in the string
	 * @return          The system CPU ticks as a string
	 */
	public String formatProcessCPUSystem(boolean aGrouping)
	{
		return mDeltaTime.formatProcessCPUSystem(aGrouping);
	}
	/**
	 * Format the accumulated process user CPU ticks as a string.
	 *
	 * @param aGrouping If true, insert grouping separators in the string
	 * @return          The user CPU ticks as a string
	 */
	public String formatProcessCPUUser(boolean aGrouping)
	{
		return mDeltaTime.formatProcessCPUUser(aGrouping);
	}
	/**
	 * Format the accumulated thread CPU ticks as a string.
	 *
	 * @param aGrouping If true, insert grouping separators in the string
	 * @return          The CPU ticks as a string
	 */
	public String formatThreadCPU(boolean aGrouping)
	{
		return mDeltaTime.formatThreadCPU(aGrouping);
	}
	/**
	 * Format the accumulated thread system CPU ticks as a string.
	 *
	 * @param aGrouping If true, insert grouping separators in the string
	 * @return          The system CPU ticks as a string
	 */
	public String formatThreadCPUSystem(boolean aGrouping)
	{
		return mDeltaTime.formatThreadCPUSystem(aGrouping);
	}
	/**
	 * Format the accumulated thread user CPU ticks as a string.
	 *
	 * @param aGrouping If true, insert grouping separators in the string
	 * @return          The user CPU ticks as a string
	 */
	public String formatThreadCPUUser(boolean aGrouping)
	{
		return mDeltaTime.formatThreadCPUUser(aGrouping);
	}
	/**
	 * Format the accumulated wall ticks as a string.
	 *
	 * @param aGrouping If true, insert grouping separators in the string
	 * @return          The wall ticks as a string
	 */
	public String formatWall(boolean aGrouping)
	{
		return mDeltaTime.formatWall(aGrouping);
	}
	/**
	 * Return the accuracy of the process CPU timer.
	 */
	public long getProcessCPUAccuracy()
	{
		return mDeltaTime.getProcessCPUAccuracy();
	}
	/**
	 * Return the accumulated time between calls to start and stop
	 * not including the total time between start and start and stop and stop.
	 *
	 */
	public double getProcessCPUSeconds()
	{
		return mDeltaTime.getProcessCPUSeconds();
	}
	/**
	 * Return the accumulated process system time between calls
	 * to {@link #start} and {@link #stop} not including the time
	 * between start and start and stop and stop.
	 *
	 */
	public double getProcessCPUSystemSeconds()
	{
		return mDeltaTime.getProcessCPUSystemSeconds();
	}
	/**
	 * Return the accumulated process system CPU ticks.
	 *
	 */
	public long getProcessCPUSystemTicks()
	{
		return mDeltaTime.getProcessCPUSystemTicks();
	}
	/**
	 * Return the accumulated process CPU ticks.
	 *
	 */
	public long getProcessCPUTicks()
	{
		return mDeltaTime.getProcessCPUTicks();
	}
	/**
	 * Return the number of process CPU ticks per second.
	 */
	public long getProcessCPUTicksPerSecond()
	{
		return mDeltaTime.getProcessCPUTicksPerSecond();
	}
	/**
	 * Return the accumulated process user time between calls
	 * to {@link #start} and {@link #stop} not including the time
	 * between start and start and stop and stop.
	 *
	 */
	public double getProcessCPUUserSeconds()
	{
		return mDeltaTime.getProcessCPUUserSeconds();
	}
	/**
	 * Return the accumulated process user CPU ticks.
	 *
	 */
	public long getProcessCPUUserTicks()
	{
		return mDeltaTime.getProcessCPUUserTicks();
	}
	/**
	 * Return the accuracy of the thread CPU timer.
	 */
	public long getThreadCPUAccuracy()
	{
		return mDeltaTime.getThreadCPUAccuracy();
	}
	/**
	 * Return the accumulated time between calls to
	 * {@link #start} and {@link #stop} not including the time
	 * between start and start and stop and stop.
	 *
	 */
	public double getThreadCPUSeconds()
	{
		return mDeltaTime.getThreadCPUSeconds();
	}
	/**
	 * Return the accumulated thread system time between calls
	 * to {@link #start} and {@link #stop} not including the time
	 * between start and start and stop and stop.
	 *
	 */
	public double getThreadCPUSystemSeconds()
	{
		return mDeltaTime.getThreadCPUSystemSeconds();
	}
	/**
	 * Return the accumulated thread system CPU ticks.
	 *
	 */
	public long getThreadCPUSystemTicks()
	{
		return mDeltaTime.getThreadCPUSystemTicks();
	}
	/**
	 * Return the accumulated thread CPU ticks.
	 *
	 */
	public long getThreadCPUTicks()
	{
		return mDeltaTime.getThreadCPUTicks();
	}
	/**
	 * Return the number of thread CPU ticks per second.
	 */
	public long getThreadCPUTicksPerSecond()
	{
		return mDeltaTime.getThreadCPUTicksPerSecond();
	}
	/**
	 * Return the accumulated thread user time between calls
	 * to start and stop not including the time between start and start
	 * and stop and stop.
	 *
	 */
	public double getThreadCPUUserSeconds()
	{
		return mDeltaTime.getThreadCPUUserSeconds();
	}
	/**
	 * Return the accumulated thread user CPU ticks.
	 *
	 */
	public long getThreadCPUUserTicks()
	{
		return mDeltaTime.getThreadCPUUserTicks();
	}
	/**
	 * Return the accuracy of the wall timer.
	 */
	public long getWallAccuracy()
	{
		return mDeltaTime.getWallAccuracy();
	}
	/**
	 * Return the accumulated time between calls to start and stop
	 * not including the time between start and start and stop and stop.
	 *
	 */
	public double getWallSeconds()
	{
		return mDeltaTime.getWallSeconds();
	}
	/**
	 * Return the accumulated wall time ticks between calls to
	 * start and stop not including the time between start and start and
	 * stop and stop.
	 *
	 */
	public long getWallTicks()
	{
		return mDeltaTime.getWallTicks();
	}
	/**
	 * Return the number of wall ticks per second.
	 */
	public long getWallTicksPerSecond()
	{
		return mDeltaTime.getWallTicksPerSecond();
	}
	/**
	 * Start the timer running.  Store the start time in mStartTime.
	 * Set mRunning to true.
	 */
	public void start()
	{
		// A second start() while running is ignored. The run keeps its first start point and is
		// not restarted.
		if ( !mRunning )
		{
			mStartTime.update();
			mRunning = true;
		}
	}
	/**
	 * Stop the timer running.  Store the stop time in mStopTime.
	 * Accumulate into mDeltaTime the difference between mStopTime
	 * and mStartTime.  Set mRunning to false.
	 */
	public void stop()
	{
		// stop() on a stopped timer does nothing, so repeated stops never add the same run twice.
		if ( mRunning )
		{
			mStopTime.update();
			// Adds (stop - start) to the total. For example, runs of 3 ticks and 5 ticks leave 8
			// ticks in mDeltaTime.
			mDeltaTime.accumulate( mStopTime, mStartTime );
			mRunning = false;
		}
	}
	/**
	 * Stop the source timer if it is currently running and add its
	 * accumulated time to this timer.
	 *
	 * @param aSource The PerfTimer which is stopped and accumulated
	 */	
	public void updateDelta( PerfTimer aSource )
	{
		// The source is stopped first so that its running interval is counted. Its own total is
		// not cleared, so calling this twice with the same source adds that total twice.
		aSource.stop();
		mDeltaTime.add(aSource.mDeltaTime);
	}

	/**
	 * Get the delta time used to accumulate the total running time
	 * over one or more runs.
	 *
	 * @return A CpuTimer object with the results
	 */
	public CpuTimer getDeltaTime()
	{
		// Returns the same object this timer accumulates into. Changes made through it affect this
		// timer's totals.
		return mDeltaTime;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, so this can be called from a static
	 * field initializer.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
