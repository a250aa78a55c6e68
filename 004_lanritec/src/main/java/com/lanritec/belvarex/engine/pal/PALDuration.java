package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.pal.PAL;

import java.io.Serializable;
import java.util.Stack;

/**
 * 
 * Accumulates and reports statistics for a single PAL statistic that is related
 * to a timed statistic. This class tracks a single accumulated CPU time using
 * CpuTimer.<br>
 * <br>
 * Because certain timers may stop and start while the thread to which the PAL
 * is attached is running, the timer must be aware of PAL to which this object
 * is attached.
 * 
 */

public final class PALDuration extends PALStatisticValue implements
		Serializable
{

	/** Defines the version for this class. */
	public static final String VERSION = ModuleVersion
			.register("$Id: PALDuration.java,v 1.16 2007/01/25 17:51:23 devuser1 Exp $");

	/** Defines the copyright for this class. */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
	private static final long serialVersionUID = -6705714719755779829L;

	static Class cachedPALDurationClass;

	private static final LogHelper oLog = new LogHelper(
			cachedPALDurationClass == null ? cachedPALDurationClass = loadClass("com.lanritec.belvarex.engine.pal.PALDuration") : cachedPALDurationClass);

	private CpuTimer mStartTime;
	private CpuTimer mTotalTime;
	private int mStartCount;
	private PALImpl mPALImpl;
	private boolean mUseMututallyExclusiveTimers;

	private boolean mStartedNonRecursively;
	private Throwable mStartStackTrace;
	// name for the property that this timer is associated with.
	private String mDurationName;

	private boolean mIsDummy;

	/**
	 * Used only by copyAndStop, which fills in the name and dummy flag itself. The PAL stays null,
	 * so a copy times independently and never uses a stack.
	 */
	private PALDuration()
	{
		mStartTime = null;
		mTotalTime = CpuTimerFactory.acquire(false);
		mStartCount =0;
		mPALImpl = null;
		mUseMututallyExclusiveTimers = true;
		mStartedNonRecursively = false;
		mStartStackTrace = null;
		mDurationName = null;
		mIsDummy = false;

	}

	/**
	 * <b><i>For internal use only.</i></b> Create a new statistic associated
	 * with the given PAL.
	 * 
	 * @param aStat
	 *            - an interface to PALStatistic that identifies which statistic
	 *            this object will be tracking.
	 * @param aPAL
	 *            - the PAL with which this statistic will be associated.
	 * @param aMutuallyExclusive -
	 *            <code>true</code> if the statistic is to be tracked within
	 *            the PAL obeying the mutually exclusive rules associated with
	 *            timing statistics, or <code>false</code> if it is to be
	 *            timed independent of any other timers that are running.
	 */
	public PALDuration(PALStatistic aStat, PAL aPAL, boolean aMutuallyExclusive)
	{

		mDurationName = aStat.getPropertyName();
		mStartTime = null;
		mTotalTime = CpuTimerFactory.acquire(false);
		mStartCount = 0;
		mIsDummy = false;
		mPALImpl = (PALImpl) aPAL;
		mUseMututallyExclusiveTimers = aMutuallyExclusive;
		mStartedNonRecursively = false;
		mStartStackTrace = null;
	}
	
	/**
	 * Same as the three-argument constructor; a dummy duration ignores all
	 * timing calls and has no name.
	 */
	public PALDuration(PALStatistic aStat, PAL aPAL, boolean aMutuallyExclusive, boolean aIsDummy)
	{

		// A dummy never reads aStat, so its name stays null. All timing and add calls return
		// early.
		if(!aIsDummy)
		{
			mDurationName = aStat.getPropertyName();
		}
		mStartTime = null;
		mTotalTime = CpuTimerFactory.acquire(false);
		mStartCount = 0;
		mIsDummy = aIsDummy;
		mPALImpl = (PALImpl) aPAL;
		mUseMututallyExclusiveTimers = aMutuallyExclusive;
		mStartedNonRecursively = false;
		mStartStackTrace = null;
	}

	/**
	 * Generate a new PALDuration that represents the value for this value at
	 * this time, but stopped. This is only used by PAL - when the user gets a
	 * copy of the values, this value must be used. So it must not change while
	 * the user is looking at it.
	 */
	PALDuration copyAndStop()
	{
		PALDuration result = new PALDuration();

		// The following values are the same as in the original.
		result.mDurationName = mDurationName;
		result.mIsDummy = mIsDummy;

		// These values are always 0 or null for copies.
		result.mStartCount = 0;
		result.mStartStackTrace = null;
		result.mStartTime = null;

		// The total is added into the copy's own timer, so the copy no longer follows changes to
		// this one.
		result.mTotalTime.add(mTotalTime);

		if (mStartTime != null)
		{
			// if we were timing when someone asked for a copy, include the
			// time elapsed so far in the copy.
			CpuTimer tmp = CpuTimerFactory.acquire();
			// A running timer is read up to now without being stopped, so the copy is a snapshot
			// and the original keeps running.
			result.mTotalTime.accumulate(tmp, mStartTime);
			CpuTimerFactory.release(tmp);
		}

		return result;

	}

	/**
	 * Hands the CPU clock from one timer to the next using a single reading, so no time falls
	 * between the stop and the start. The reading taken here becomes the start time of
	 * aTimerToStart, or is released if there is none. Either argument may be null.
	 */
	protected void stopAndStart(PALDuration aTimerToStop,
			PALDuration aTimerToStart)
	{

		CpuTimer tmp = CpuTimerFactory.acquire();
		if (aTimerToStop != null)
		{
			// Adds the time from this timer's start reading up to the reading just taken to its
			// total. The start reading goes back to the factory, and the field is cleared so the
			// timer counts as stopped.
			aTimerToStop.mTotalTime.accumulate(tmp, aTimerToStop.mStartTime);
			CpuTimerFactory.release(aTimerToStop.mStartTime);
			aTimerToStop.mStartTime = null;

		}

		if (aTimerToStart != null)
		{
			aTimerToStart.mStartTime = tmp;

		}
		else
		{
			CpuTimerFactory.release(tmp);
			tmp = null;

		}
	}

	/*
	 * The following three methods are for mutually exclusive PAL timers:
	 * 
	 * _meStartTiming _meStartRecursiveTimer _meStopTiming
	 */

	private void _meStartTiming()
	{
		if (mStartCount == 0)
		{
			mStartedNonRecursively = true;
		}
		_meStartRecursiveTimer();
	}

	private void _meStartRecursiveTimer()
	{

		if (oLog.isDebugEnabled())
		{
			String extra;
			if (mStartedNonRecursively)
			{
				extra = "";
			}
			else
			{
				extra = "(recursive) ";
			}
		    String msg = "" + getRequestorId() + " starting "
		               + extra + "timer " + mDurationName + " "
		               + this + ".";
		    oLog.debug(msg);
		}

		// Get the stack for this thread
		Stack timerStack;
		timerStack = mPALImpl.getTimerStack();

		// A second start while a non-recursive start is still open is logged as an error. The flag
		// is then cleared, so later nested starts are treated as recursive and each needs its own
		// stop.
		if (mStartCount > 0 && mStartedNonRecursively)
		{
			mStartedNonRecursively = false;
			oLog.error("non-recursive timer " + mDurationName
					+ " called recursively");
		}

		PALDuration tosTimer = null;

		if (timerStack.size() > 0)
		{
			tosTimer = (PALDuration) timerStack.peek();
		}

		// If this timer is already on top of the stack, its clock is already running. It is pushed
		// again without restarting, so the nested start adds no time of its own.
		if (tosTimer != this)
		{

			// The tos timer isn't this one. Stop tos (if any) and start this
			// timer.
			stopAndStart(tosTimer, this);
		}

		mStartCount++;
		// Each start pushes one entry, so a timer appears on the stack once per open start.
		// _meStopTiming pops one entry per stop.
		timerStack.push(this);

	}

	private void _meStopTiming()
	{

		if (oLog.isDebugEnabled())
		{
		    String msg = "" + getRequestorId() + " stopping timer "
		               + mDurationName + " " + this + ".";
		    oLog.debug(msg);
		}

		// Get the stack for this thread
		Stack timerStack;
		timerStack = mPALImpl.getTimerStack();

		// An empty stack, or a different timer on top, means starts and stops are out of order.
		// The call only logs an error, and a mismatched entry stays popped.
		if (timerStack.size() == 0)
		{
			oLog.error("timer stack was empty.");
			return;
		}

		// Pop the top timer; it must be this one.
		PALDuration tosTimer = (PALDuration) timerStack.pop();
		if (tosTimer != this)
		{
			oLog.error("timer " + mDurationName
					+ " was not at the top of the stack");
			return;
		}

		mStartCount--;

		// Look at the new top of the stack. If it is another timer (or the
		// stack is empty), stop this timer and start that one.

		tosTimer = null;
		if (timerStack.size() > 0)
		{
			tosTimer = (PALDuration) timerStack.peek();
		}

		// If the new top is still this timer, it stays running because a recursive start is still
		// open. Otherwise its time is banked and the timer now on top resumes, or nothing runs if
		// the stack is empty.
		if (tosTimer != this)
		{
			// The tos timer doesn't match the one we've just popped. Stop
			// this, then see if we need to start someone else.
			stopAndStart(this, tosTimer);
		}

	}

	

	/**
	 * For internal use only. Start timing. If the timer has already been
	 * started <i>and has not been started recursively</i>, an error is
	 * logged, and an extra call to stopTiming() is required, See the
	 * descriptions for startRecursiveTiming and stopTiming for more information
	 * on how this class is used.
	 */
	public void startTiming()
	{
		if(mIsDummy)
		{
			return;
		}

		// Mutually exclusive timing needs the PAL's timer stack, so without a PAL this falls back
		// to the independent timer even when exclusivity was requested.
		if (mUseMututallyExclusiveTimers && mPALImpl != null)
		{
			_meStartTiming();
		}
		else
		{
			_startTiming();
		}
	}

	/**
	 * For internal use only. The equivalent of startTiming for those times
	 * where the timer is always recursive. A call to startRecusiveTiming
	 * <b>must</b> be matched with a call to stopTiming.
	 */
	public void startRecursiveTiming()
	{
		if(mIsDummy)
		{
			return;
		
		}

		if (mUseMututallyExclusiveTimers && mPALImpl != null)
		{
			_meStartRecursiveTimer();
		}
		else
		{
			_startRecursiveTiming();
		}

	}

	/**
	 * For internal use only. Stop timing. In most cases, this is just a call to
	 * stop timing. There is one case in which it is necessary to call
	 * stopTiming multiple times: When the statistic is being timed for an event
	 * that is, <b>by design</b>, recursive. In such cases, startRecursiveTiming is
	 * required, and for each call to startRecursiveTiming <b>must</b> be a call
	 * to stopTiming. It is OK to stop timing when the timer has not yet been
	 * started. Timing a statistic mutliple times will put an item on the log,
	 * but will not cause a correctness bug.
	 */
	public void stopTiming()
	{
		if(mIsDummy)
		{
			return;
		}

		if (mUseMututallyExclusiveTimers && mPALImpl != null)
		{
			_meStopTiming();
		}
		else
		{
			_stopTiming();
		}
	}

	/**
	 * Internal: Does PAL Duration logic for a timer that == start timing This
	 * is the non-mutually exclusive version.
	 */
	private void _startTiming()
	{
		if(mIsDummy)
		{
			return;
		}

		Throwable lastStartTrace=null;
		
		if (oLog.isDebugEnabled())
		{
		    oLog.debug("" + getRequestorId() + " starting timer "
		         + mDurationName + " " + this + ".");
			lastStartTrace=mStartStackTrace;
			mStartStackTrace=new Throwable();
			
		}

		if (mStartTime == null)
		{
			// This is the first non-recursive start. Initialize.
			mStartTime = CpuTimerFactory.acquire();
			// A first non-recursive start leaves the count at 0, while a first recursive start
			// sets it to 1. In both cases one stopTiming ends the timing, because _stopTiming
			// stops once the count drops below 1.
			mStartCount = 0; // this should be the case already.
		
		}
		else if (mStartCount > 0)
		{
			// This is a start for a timer that has already been started
			// recursively. That's OK.
			// Increment the start count. The corresponding stopTiming will be
			// called!
			mStartCount++;
			oLog.debug("Adding recursive start");
		}
		else
		{

			String extra = "The timer " + mDurationName +
        			   " has already been started non-recursively on this Requestor";

			oLog.error(extra);
			if(oLog.isDebugEnabled())
			{
				oLog.debug("Timer start previously at: ", lastStartTrace);
				oLog.debug("Started again at:", mStartStackTrace);
			}

			// An attempt to start the timer non-recursively when it has already
			// been started.
			// This is OK, but the timer calling code will have to call
			// stop timing twice.
			mStartCount += 2;
		}
	}

	/**
	 * Internal: Does PAL Duration logic for a timer that == start start timing
	 * the timer This is the recursive, non-mutually exclusive version.
	 */
	private void _startRecursiveTiming()
	{
		if(mIsDummy)
		{
				return;
		}

		Throwable lastStartTrace=null;
		
		if (oLog.isDebugEnabled())
		{
		    oLog.debug("" + getRequestorId() + " starting (recursive) timer "
		          + mDurationName + " " + this + ".");
		    lastStartTrace=mStartStackTrace;
		    mStartStackTrace=new Throwable();
		}

		if (mStartTime == null)
		{
			// This is the first start. Initialize.
			mStartTime = CpuTimerFactory.acquire();
			mStartCount = 1;
		
		}
		else if (mStartCount > 0)
		{
			// This is a start for a timer that has already been started
			// recursively. That's OK.
			// Increment the start count. The corresponding stopTiming will be
			// called!
			mStartCount++;
			oLog.debug("Adding recursive start");
			
		}
		else
		{

			String extra = "The timer " + mDurationName +
        			   " has already been started non-recursively on this Requestor";

			oLog.error(extra);
			if(oLog.isDebugEnabled())
			{
				oLog.debug("Timer start previously at: ", lastStartTrace);
				oLog.debug("Started again at:", mStartStackTrace);
			}
			


			// An attempt to start the timer when it has already been started
			// non-recursively.
			// This is OK, but the timer calling code will have to call
			// stop timing twice.
			mStartCount += 2;
		}
	}

	/**
	 * Internal: stop timing for the non-mutually exclusive timers.
	 */
	private void _stopTiming()
	{
		if(mIsDummy)
		{
			return;
		}

		if (oLog.isDebugEnabled())
		{
		    oLog.debug("" + getRequestorId() + " stopping timer "
		          + mDurationName + " " + this + ".");
		}

		if (mStartTime == null)
		{
			String extra = "Trying to stop a timer, " + mDurationName +
			        ", which has not been started on this Requestor";
			oLog.error(extra);
			return;
		}

		mStartCount--;

		// Clamping to 0 keeps a stop on a count that was already 0 from driving it negative.
		if (mStartCount < 1)
		{
			// It's time to stop timing.
			mStartCount = 0; // This is more robust than decrementing it.

			CpuTimer tmpTime = CpuTimerFactory.acquire();
			// Accumulate the time.
			mTotalTime.accumulate(tmpTime, mStartTime);
			CpuTimerFactory.release(tmpTime);
			CpuTimerFactory.release(mStartTime);
			mStartTime = null;
			mStartStackTrace = null;

		
		}
		else
		{
			// Things are still started at one or more levels. Leave the timer
			// on.
			oLog.debug("Unwinding one start");
		}
	}

	public void add(CpuTimer aIncrement)
	{
		if(mIsDummy)
		{
			return;
		}

		mTotalTime.add(aIncrement);
	}

	/**
	 * Only the accumulated total is reset. A running start time and the start count are left as
	 * they are.
	 */
	public void clear()
	{
		if (oLog.isDebugEnabled())
		{
		    oLog.debug("" + getRequestorId() +
		      " clearing timer " + mDurationName + " " + this +".");
		}

		mTotalTime.clear();
	}

	/**
	 * For internal use only. Get the time the timer has been started, including
	 * the current time if it's running.
	 */
	public CpuTimer getTimes()
	{
		// When the timer is stopped, the live total itself is returned. When it is running, a new
		// timer holds the total plus the time elapsed so far.
		if (mStartTime == null)
		{
			return mTotalTime;
		}

		CpuTimer result;

		result = CpuTimerFactory.acquire(false);
		result.add(mTotalTime);

		CpuTimer localTime = CpuTimerFactory.acquire();
		result.accumulate(localTime, mStartTime);
		CpuTimerFactory.release(localTime);

		return result;

	}

	/**
	 * Internal: Find and return the ID, if possible, of the current Requestor,
	 * and return it.
	 * 
	 * Returns "<thread unknown>" if the requestor thread can't be found.
	 */
	String getRequestorId()
	{

		// need to get the current requestor.
		PRThread prt = ThreadContainer.get();
		String id;
		// Runs outside a requestor thread too, for example in log messages, so no thread is
		// treated as unknown instead of failing.
		if (prt == null)
		{
			id = "<thread unknown>";
		}
		else
		{
			id = prt.getRequestor().getId();

		}

		return id;
	}
	 
		/**
		 * Fails with NoClassDefFoundError rather than a checked exception, so it can be called
		 * while initialising the static logger.
		 */
		static Class loadClass(String className) {
		    try {
			return Class.forName(className);
		    } catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		}

}
