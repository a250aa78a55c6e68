/*
 * Measures timer values for one named statistic: a start takes a timer snapshot, and the matching
 * stop adds the span since that snapshot into a running total. A start count lets nested recursive
 * starts share one interval, so only the outermost stop closes it, while a second plain start is
 * logged as an error. Callers can read the total in the middle of an interval through getTimes or
 * copyAndStop without stopping it. A dummy instance ignores start, stop and add.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.io.Serializable;

public final class PALDuration extends PALStatisticValue implements Serializable
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: PALDuration.java,v 1.14 2006/04/26 21:10:49 devuser Exp $");
  private static final long serialVersionUID = -6705714719755779829L;
  private static final LogHelper oLog = new LogHelper(PALDuration.class);
  
  /**
   * Non-null exactly while an interval is open; stopTiming releases it back to the factory and
   * sets it to null.
   */
  private CpuTimer mStartTime = null;
  private CpuTimer mTotalTime = CpuTimerFactory.acquire(false);
  /**
   * 0 marks a plain start, 1 or more counts open recursive starts; each stop takes one off, and
   * the interval closes when the count drops below 1.
   */
  private int mStartCount = 0;
  /**
   * Captured only when debug logging is on, so that a duplicate start can log both call sites.
   */
  private Throwable mStartStackTrace = null;
  private String mDurationName = null;
  private boolean mIsDummy = false;

  private PALDuration()
  {
  }

  public PALDuration( PALStatistic aStat)
  {
    mDurationName = aStat.getPropertyName();
    mIsDummy = false;
  }

  public PALDuration( PALStatistic aStat, boolean aIsDummy)
  {
    // A dummy keeps no name, so aStat is only read for a real duration.
    if( !aIsDummy)
      mDurationName = aStat.getPropertyName();
    mIsDummy = aIsDummy;
  }
                               
  /**
   * Returns a stopped copy. The copy has its own total timer, which includes the running interval.
   * This instance keeps its own start time, count and total.
   */
  PALDuration copyAndStop()
  {
    PALDuration copy = new PALDuration();
    copy.mDurationName = mDurationName;
    copy.mIsDummy = mIsDummy;
    copy.mStartCount = 0;
    copy.mStartStackTrace = null;
    copy.mStartTime = null;
    copy.mTotalTime.add( mTotalTime);
    if( mStartTime != null)
      {
        // Only the span from mStartTime to now is folded into the copy; this instance's start
        // snapshot stays open.
        CpuTimer now = CpuTimerFactory.acquire();
        copy.mTotalTime.accumulate( now, mStartTime);
        CpuTimerFactory.release( now);
      }
    return copy;
  }
  
  public void startTiming()
  {
    if( mIsDummy) return;
    
    Throwable lastStart = null;
    if( oLog.isDebugEnabled() )
      {
        oLog.debug( getRequestorId() + " starting timer " + mDurationName
                    + " " + this + ".");
        lastStart = mStartStackTrace;
        mStartStackTrace = new Throwable();
      }
    
    // Starting from stopped sets the count to 0, marking a plain start, so one stopTiming closes
    // it.
    if( mStartTime == null)
      {
        mStartTime = CpuTimerFactory.acquire();
        mStartCount = 0;
      }
    else if( mStartCount > 0)
      {
        mStartCount++;
        oLog.debug( "Adding recursive start");
      }
    else
      {
        String msg = "The timer " + mDurationName
                        + " has already been started non-recursively on this"
                        + " Requestor";
        oLog.error( msg);
        if( oLog.isDebugEnabled() )
          {
            oLog.debug( "Timer start previously at: ", lastStart);
            oLog.debug( "Started again at:", mStartStackTrace);
          }
        // Example: a plain start leaves 0 and a second plain start makes it 2; the next stop drops
        // it to 1 and only unwinds, and the stop after that reaches 0 and closes the interval.
        mStartCount += 2;
      }
  } 

  public void startRecursiveTiming()
  {
    if( mIsDummy) return;
    
    Throwable lastStart = null;
    if( oLog.isDebugEnabled() )
      {
        oLog.debug( getRequestorId() + " starting (recursive) timer "
                    + mDurationName + " " + this + ".");
        lastStart = mStartStackTrace;
        mStartStackTrace = new Throwable();
      }
    
    if( mStartTime == null)
      {
        mStartTime = CpuTimerFactory.acquire();
        // Count 1 here versus 0 in startTiming: two recursive starts give 2, the first stop leaves
        // 1, and the second closes the interval.
        mStartCount = 1;
      }
    else if( mStartCount > 0)
      {
        mStartCount++;
        oLog.debug( "Adding recursive start");
      }
    else
      {
        String msg = "The timer " + mDurationName
                        + " has already been started non-recursively on this"
                        + " Requestor";
        oLog.error( msg);
        if( oLog.isDebugEnabled() )
          {
            oLog.debug( "Timer start previously at: ", lastStart);
            oLog.debug( "Started again at:", mStartStackTrace);
          }
        mStartCount += 2;
      }
  } 
  

  public void stopTiming()
  {
    if( mIsDummy) return;
    
    if( oLog.isDebugEnabled() )
      {
        oLog.debug( getRequestorId() + " stopping timer " + this + ".");
      }
    if( mStartTime == null)
      {
        String msg = "Trying to stop a timer, " + mDurationName
                       +", which has not been started on this Requestor";
        oLog.error( msg);
      }
    else if( --mStartCount < 1)
      {
        // Reset to 0 because a plain start decrements to -1 here.
        mStartCount = 0;
        CpuTimer now = CpuTimerFactory.acquire();
        // The span between the two snapshots is added to the total before both snapshots go back
        // to the factory.
        mTotalTime.accumulate( now, mStartTime);
        CpuTimerFactory.release( now);
        CpuTimerFactory.release( mStartTime);
        mStartTime = null;
        mStartStackTrace = null;
      }
    else
      {
        oLog.debug( "Unwinding one start");
      }
  }

  public void add( CpuTimer aIncrement)
  {
    if( mIsDummy) return;
    // Adds an amount measured elsewhere into the total without touching an open interval.
    mTotalTime.add( aIncrement);
  }

  public void clear()
  {
    if( oLog.isDebugEnabled() )
      {
        oLog.debug( getRequestorId() + " clearing timer " + mDurationName
                    + " " + this + ".");
      }
    mTotalTime.clear();       // Doesn't touch the current state, if any
  }

  public CpuTimer getTimes()
  {
    // When stopped, the caller gets this instance's own total object, which later stops keep
    // adding to.
    if( mStartTime == null)
      return mTotalTime;
    else
      {
        // If the timer state is anything but stopped, need to return an 
        // accurate accounting of what has been accumulated up to now.
        CpuTimer time = CpuTimerFactory.acquire( false);
        time.add( mTotalTime);
        CpuTimer now = CpuTimerFactory.acquire();
        time.accumulate( now, mStartTime);
        CpuTimerFactory.release( now);
        // The returned timer is freshly acquired and is not released here.
        return time;
      }
  }

  String getRequestorId()
  {
    // With no thread context set, a placeholder id is used; the id only appears in log text.
    PRThread thread = ThreadContainer.get();
    if( thread == null)
      {
        return "<thread unknown>";
      }
    return thread.getRequestor().getId();
  }
}
