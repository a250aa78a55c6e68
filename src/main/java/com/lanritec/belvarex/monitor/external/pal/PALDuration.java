package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A CPU and wall-time timer that accumulates into a CpuTimer. Independent timing and recursive
 * timing nest as described on each method.
 */
public interface PALDuration {
	
  /**
   * Registered when the interface is initialised.
   */
  public static final String VERSION =
        ModuleVersion.register("$Id: PALDuration.java 28680 2012-06-04 11:39:03Z JordanBlake $");
	
  /** Starts the timer if it is not already timing. If it is already timing
    * this operation is ignored. If this timer stops for any reason the total
    * elapsed time will be accumulated in this statistic.
    *
    * @see #stopTiming()
    */
  void startTiming();
  
  /** Starts an independent timer. This allows the timer to be used whilst the
    * timer is already timing. Once the re-entry is finished call
    * stopTiming to remove the independent timer. Timers started by this
    * method do not accumulate elapsed time if they are still outstanding
    * when the timer stops. If the timer stops then all recursive timers must
    * be stopped before timing can safely be resumed.
    *
    * A timer is stopped when all the independent (non-recursive) timers are
    * stopped or when the stopTiming() method is called.
    *
    * It is important to note that this method allows the timer to stop
    * being counted before the timer itself finishes.
    *
    * @see #stopTiming()
    * @see #startTiming()
    */
   void startRecursiveTiming();

   /** Stops the timer. If this is an independent timer then it will accumulate
    * the total elapsed time that this timer has been timing for. If this timer
    * is recursive then the elapsed time will be accumulated by its parent.
    *
    * If the timer is stopped and there are outstanding recursive timers then
    * those timers are ignored and no time is accumulated on their behalf.
    *
    * To resume the timer again all the outstanding recursive timers must be
    * stopped.
    *
    * @see #startTiming()
    * @see #startRecursiveTiming()
    */
   void stopTiming();

   /** Add the time into the accumulated times under the category of recording timer. */
   public void add(CpuTimer where);

   /** Clear the times. */
   public void clear();

   /**
    * Returns the accumulated times as a CpuTimer.
    */
   public CpuTimer getTimes();

   /** @return Returns true if the timer has been started, returns false if timer is idle */
   public boolean isTiming();

   /**
    * Resets the timer and sets the CpuTimer.CpuTimerLevel it will use from now on.
    */
   public void resetTimerWithNewLevel( CpuTimer.CpuTimerLevel newTimerSplit );

}
