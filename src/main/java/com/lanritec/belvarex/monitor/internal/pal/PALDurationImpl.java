package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.pal.PAL;

import java.io.Serializable;
import java.util.Stack;

/**
 * A timer to capture wall and CPU durations
 *
 */
public final class PALDurationImpl
	extends    PALStatisticValue
	implements Serializable, PALDuration
{
    private static final String VERSION = ModuleVersion.register("$Id: PALDurationImpl.java 85992 2014-04-03 16:00:13Z developer1 $");

    private final static long        serialVersionUID = -6705714719755779830L;
	private final static LogHelper   oLog             = new LogHelper(PALDurationImpl.class);

	private CpuTimer				mStartTime		= null;
	private CpuTimer				mTotalTime;
	private CpuTimer.CpuTimerLevel	mLocalTimerLevel;
	private int						mStartCount		= 0;
	private IPAL					mPALImpl		= null;
	private boolean					mUseMututallyExclusiveTimers	= true;
	private boolean					mStartedNonRecursively	= false;
	private boolean					mOverrideCpuTimerLevelSettings;	
	private Throwable				mStartStackTrace = null;
	private String					mDurationName = null;
	private boolean 				mIsDummy = false;

	private PALDurationImpl() {};
	/**
	 * Constructor
	 * @param aStat - Statistic for this timer
	 * @param aPAL  - PAL for this timer
	 */
	public PALDurationImpl(PALStatistic aStat, PAL aPAL, boolean aMutuallyExclusive, boolean aIsDummy, boolean aOverrideCpuTimerLevelSettings)
	{
		if(!aIsDummy){
			mDurationName					= aStat.getPropertyName();
		}
		mIsDummy = aIsDummy;
		mPALImpl						= (IPAL) aPAL;
		mUseMututallyExclusiveTimers	= aMutuallyExclusive;
		mOverrideCpuTimerLevelSettings = aOverrideCpuTimerLevelSettings;
		mLocalTimerLevel = CpuTimer.oTimerLevel;
		mTotalTime	= CpuTimerFactory.acquire(false, mOverrideCpuTimerLevelSettings, mLocalTimerLevel);
	}
	
	/**
	 * Builds a stopped snapshot that shares this timer's total object rather than copying it. If
	 * this timer is running, the interval since its start is added into that shared total, so the
	 * total already counted here grows as well.
	 */
	PALDurationImpl copyAndStop() {
		PALDurationImpl copy = new PALDurationImpl();
		copy.mDurationName = mDurationName;
		copy.mIsDummy = mIsDummy;
		copy.mStartCount = 0; // reset the start count to 0
		copy.mStartStackTrace =  null;
		copy.mStartTime = null; // timer has stopped, so there is no start time
		copy.mTotalTime = mTotalTime; // not copying, but replacing with same
		// accumulate the last start and stop time to the copied timer, if current timer has been started, and not stopped
		if (mStartTime != null) { // timer has been started and not stopped
			CpuTimer now = CpuTimerFactory.acquire(true,mOverrideCpuTimerLevelSettings, mLocalTimerLevel);
			copy.mTotalTime.accumulate(now, mStartTime);
			CpuTimerFactory.release(now); // free current time
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug(getRequestorId() + " In copyAndStop for timer: " + mDurationName);
		}		
		return copy;
	}
	
	/**
	 * This method is used to stop and start timers when in the mutually exclusive paradigm.  It centralizes the 
	 * operation so that the same current time is used for stopping one timer and starting the other.
	 * @param aTimerToStop The currently running timer (can be null)
	 * @param aTimerToStart The timer that becomes the focused timer (can be null)
	 */
	protected void stopAndStart(PALDurationImpl aTimerToStop, PALDurationImpl aTimerToStart)
	{
		// One reading of the current time serves both the stop and the start, so no gap or overlap
		// appears between the two timers.
		CpuTimer now = CpuTimerFactory.acquire(true,mOverrideCpuTimerLevelSettings, mLocalTimerLevel);

		if (aTimerToStop != null)
		{
			if (aTimerToStop.mStartTime != null)
			{
				aTimerToStop.mTotalTime.accumulate(now, aTimerToStop.mStartTime);
				CpuTimerFactory.release(aTimerToStop.mStartTime);
				aTimerToStop.mStartTime = null;

			}
			else
			{
				String	msg = "Trying to stop a timer (in stopAndStart), which has not been started on this Requestor. Stop Timer: "+aTimerToStop.mDurationName 
						+ " Stop Count: " + aTimerToStop.mStartCount + " Start Timer: " + this.mDurationName;
				oLog.infoForced(getExceptionMessage(new Exception(msg)));
				oLog.infoForced("Current elements in Stack "+mPALImpl.getTimerStack());
			}
		}

		if (aTimerToStart != null)
		{
			// The acquired time object now belongs to the started timer as its start time and is
			// released only when that timer stops.
			aTimerToStart.mStartTime = now;
		}
		else
		{
			// No timer takes ownership of the reading here, so it goes back to the factory at
			// once.
			CpuTimerFactory.release(now);
			now = null;
		}

    }   /* stopAndStart */

    /**
     * Start a time interval.  This method is used with stopTiming().
     * Important: a call to startTiming() must be followed by a call
     * to stopTiming().
     */
    private void _meStartTiming()
	{
		// A start count of zero means this is the outermost start, so the timer is marked as
		// started non-recursively.
		if (mStartCount == 0) mStartedNonRecursively = true;

		_meStartRecursiveTimer();
	}

	private void _meStartRecursiveTimer()
	{
		if (oLog.isDebugEnabled())
		{
			String modifier = mStartedNonRecursively ? "" : "(recursive) ";
			oLog.debug(getRequestorId() + " starting mutually exclusive " + modifier + " timer "+mDurationName+" count "+mStartCount);
		}
		Stack	timerStack = mPALImpl.getTimerStack();

		// A timer marked non-recursive that already has starts is being started again, so the mark
		// is dropped and the error is logged.
		if ( (mStartCount > 0) && mStartedNonRecursively)
		{
			mStartedNonRecursively = false;
			oLog.error("Attempting to start non-recursive timer " + mDurationName + " called recursively");
		}

		PALDurationImpl tosTimer = null;
		if (timerStack.size() > 0)
		{
			try
			{
				tosTimer = (PALDurationImpl) timerStack.peek();
			}
			catch (Exception eIgnore)
			{
				oLog.error("Attempting to start timer " + mDurationName + " . Exception while peeking at timerStack", eIgnore);
			}
		}

		// If this timer is already on top it is already running, so only the count and the stack
		// grow. Re-reading the time would overwrite its start.
		if (tosTimer != this)
		{
			stopAndStart(tosTimer, this);
		}
		mStartCount++;
		timerStack.push(this);
	}

	private void _meStopTiming()
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug(getRequestorId() + " stopping mutually exclusive timer " + mDurationName);
		}
		Stack	timerStack = mPALImpl.getTimerStack();

		if (timerStack.size() == 0)
		{
			oLog.error("Attempting to stop timer " + mDurationName + " . Stack was empty.");
			return;
		}

		// The top of the stack should be the current timer being stopped.  If not,
		// log it and return without changing any timer.
		PALDurationImpl tosTimer = (PALDurationImpl) timerStack.peek();
		if (tosTimer != this)
		{
			String	msg = "Attempting to stop timer " + mDurationName + " . Timer was not at the top of the stack. Top: "+tosTimer.mDurationName;
			oLog.infoForced(getExceptionMessage(new Exception(msg)));
			oLog.infoForced("Current elements in Stack "+timerStack);
			return;
		}

		timerStack.pop();
		mStartCount--;
		tosTimer = null;
		if (timerStack.size() > 0)
		{
			try
			{
				tosTimer = (PALDurationImpl) timerStack.peek();
			}
			catch (Exception eIgnore)
			{
				oLog.error("Attempting to stop timer " + mDurationName + " . Exception while peeking at timerStack", eIgnore);
			}
		}

		// Control goes back to the timer now on top. If that is this timer again, from a recursive
		// start, it keeps running without a new reading.
		if (tosTimer != this)
		{
			stopAndStart(this, tosTimer);
		}
	}
	/**
	 * A wrapper method for {@link #_startTiming()}
	 *
	 */
	public void startTiming()
	{
		if(mIsDummy){
			return;
		}
		if (mUseMututallyExclusiveTimers && (mPALImpl != null))
		{
			_meStartTiming();
		}
		else
		{
			_startTiming();
		}
	}

	/**
	 * A wrapper method for {@link #_startRecursiveTiming()}
	 */
	public void startRecursiveTiming()
	{
    	if(mIsDummy){
    		return;
    	}
    	if (mUseMututallyExclusiveTimers && (mPALImpl != null))
		{
			_meStartRecursiveTimer();
		}
		else
		{
			_startRecursiveTiming();
		}
	}

	/**
	 * A wrapper method for {@link #_stopTiming()}
	 */
	public void stopTiming()
	{
    	if (mIsDummy)
    		return;

    	if (mUseMututallyExclusiveTimers && (mPALImpl != null))
		{
			_meStopTiming();
		}
		else
		{
			_stopTiming();
		}
	}

	private void _startTiming() {

		if(mIsDummy)
			return;

		Throwable	lastStart = null;
		if (oLog.isDebugEnabled())
		{
			oLog.debug(getRequestorId() + " starting timer " + mDurationName);
			lastStart = mStartStackTrace;
			mStartStackTrace = new Throwable();
		}

		// In this path the first start leaves the count at 0, while the recursive path sets it to
		// 1. A second start on a count of 0 counts as a non-recursive double start.
		if (mStartTime == null)
		{
			mStartTime = CpuTimerFactory.acquire(true,mOverrideCpuTimerLevelSettings, mLocalTimerLevel);
			mStartCount = 0;
		}
		else if (mStartCount > 0)
		{
			++mStartCount;
    		oLog.debug("Adding recursive start");
		}
		else
		{
    		String	msg = "The timer " + mDurationName + " has already been started non-recursively on this Requestor";
    		oLog.error(msg);
			if (oLog.isDebugEnabled())
			{
				oLog.debug("Timer start previously at: ", lastStart);
				oLog.debug("Started again at:", mStartStackTrace);
			}
			// Keep the math even for the subsequent stops
			mStartCount += 2;
		}
	}

	/**
	 * Start a time interval that may be started again before it is stopped.
	 * Each start must be followed by a call to stopTiming().
	 */
	private void _startRecursiveTiming()
	{
        if (mIsDummy)
			return;

		Throwable	lastStart = null;
		if (mStartTime == null)
		{
			mStartTime = CpuTimerFactory.acquire(true,mOverrideCpuTimerLevelSettings, mLocalTimerLevel);
			mStartCount = 1;
		}
		else if (mStartCount > 0)
		{
			++mStartCount;
    		oLog.debug("Adding recursive start");
		}
		else
		{
    		String	msg = "The timer " + mDurationName + " has already been started non-recursively on this Requestor";
    		oLog.error(msg);
			if (oLog.isDebugEnabled())
			{
				oLog.debug("Timer start previously at: ", lastStart);
				oLog.debug("Started again at:", mStartStackTrace);
			}
			// Keep the math even for the subsequent stops
			mStartCount += 2;
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug(getRequestorId() + " starting timer " + mDurationName + " at time "+mStartTime.getProcessCPUSeconds());
			lastStart = mStartStackTrace;
			mStartStackTrace = new Throwable();
		}

		return;
	}


	/**
	 * Stop a time interval.  This method is used with startTiming().
	 */
	private void _stopTiming()
	{
		if (mIsDummy)
			return;

		double processtime = -1.0;
		if (mStartTime == null)
		{
    		String msg = "Trying to stop a timer, " + mDurationName + ", which has not been started on this Requestor";
    		oLog.error(msg);
			return;
		}
		else if (--mStartCount < 1)
		{
			mStartCount = 0;
			CpuTimer now = CpuTimerFactory.acquire(true,mOverrideCpuTimerLevelSettings, mLocalTimerLevel);
			processtime	=	now.getProcessCPUSeconds();
			mTotalTime.accumulate(now, mStartTime);

			CpuTimerFactory.release(now);
			CpuTimerFactory.release(mStartTime);
			mStartTime = null;
			mStartStackTrace = null;
		} else {
    		if (oLog.isDebugEnabled())
    		{
    			oLog.debug("Unwinding one start : "+mDurationName);
    		}
    	}
		


		if (oLog.isDebugEnabled())
		{
			oLog.debug(getRequestorId() + " stopping timer "+mDurationName+" at time "+processtime+" count "+mStartCount);
		}
		return;
	}
	
	/**
	 * Gives the error message along with stack trace
	 * @param exception
	 * @return String
	 */
	public String getExceptionMessage(Throwable exception) {
        if (exception == null) {
            return "";
        }
        // Each throwable in the cause chain adds its message, class and one line per stack frame.
        StringBuilder sb = StringBuilderFactory.acquire(10240);
        for (Throwable e = exception; e != null; e = e.getCause()) {
            sb.append(e.getMessage() + " {" + e.getClass().getName() + ": ");
            for (StackTraceElement ste : e.getStackTrace()) {
                sb.append(ste.getClassName()).append(".").append(ste.getMethodName()).append(" (").append(ste.getFileName()).append(":").append(ste.getLineNumber()).append(")").append("\n");
            }
            sb.append("}").append("\n");
        }
        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Increment the duration timers by the passed in time values.
     * @param aIncrement
     * 		Timer values to be added to the current timer
     */
    public void add(CpuTimer aIncrement)
    {
		if (mIsDummy)
			return;
		
    	mTotalTime.add(aIncrement);
    }

    /**
     * Increments this Duration's CPU/Elapsed times by the passed in times
     * 
     */
    public void accumulate(PALStatisticValue aValue)
    {
    	// The value must be a PALDurationImpl, or the cast throws ClassCastException. If it is
    	// running, the in-progress total is added.
    	add( ((PALDurationImpl)aValue).getTimes());
    }
    
    public void clear()
    {
		if (oLog.isDebugEnabled()) {
			oLog.debug(getRequestorId() + " clearing timer " + mDurationName);
		}
    	mTotalTime.clear();
    	mTotalTime.setOverrideCpuTimerLevel(mOverrideCpuTimerLevelSettings);
    }
    
    public void resetTimerWithNewLevel(CpuTimer.CpuTimerLevel aNewLevel) {
		// The old total is released next, so a running timer is stopped before its level changes.
		if (isTiming()) {	// this is just an extra safety check, to stop if timer is going on
			stopTiming();
		}
    	CpuTimerFactory.release(mTotalTime);
    	mLocalTimerLevel = aNewLevel;
    	mTotalTime   = CpuTimerFactory.acquire( false, mOverrideCpuTimerLevelSettings ,mLocalTimerLevel);
    }

    /**
     * Return the timer values.  Note that if the timer is in progress the total is given.  This
     * method does not stop the timer.
     *
     * @return The timer values
     */
    public CpuTimer getTimes()
	{
		// If we are timing - which is mStartTime != null - then
		// we need to return the current value which is the accumulated
		// time.  Otherwise we return the stored time object.
		//
		if (mStartTime == null)
		{
			return mTotalTime;
		}

		// When running, the result is a new object equal to the total plus the time so far. The
		// stored total is not changed.
		CpuTimer time = CpuTimerFactory.acquire( false, mOverrideCpuTimerLevelSettings ,mLocalTimerLevel);
		time.add(mTotalTime);

		CpuTimer now = CpuTimerFactory.acquire( true, mOverrideCpuTimerLevelSettings ,mLocalTimerLevel);
		time.accumulate(now, mStartTime);
		CpuTimerFactory.release(now);

		return time;
	}

    public String getName()
    {
    	return mDurationName;
    }

    /**
     * Returns the Diagnostic ID of the attached Requestor.
     * 
     * @return diagid or "<thread unknown>"
     */
    String getRequestorId()
    {
      PRThread thr = ThreadContainer.get();
      if(thr == null)
        return "<thread unknown>";
      return thr.getRequestor().getDiagID();
    }
    
	/*
	 * To check if the timer is running.
	 */
	@Override
	public boolean isTiming() {
		if (mStartTime != null) {
			return true;
		}
		return false;
	}


}
