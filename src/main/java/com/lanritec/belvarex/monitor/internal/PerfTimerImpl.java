package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.monitor.external.PerfTimer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Accumulates elapsed time over any number of start/stop pairs; every getter and format method
 * reads only the accumulated total, never the current open interval.
 */
public class PerfTimerImpl implements PerfTimer
{
   /** A unique version ID so we can identify a file without depending on the filename. */
   private static final String VERSION = ModuleVersion.register("$Id: PerfTimerImpl.java 596 2009-10-05 15:57:42Z devuser $"); //$NON-NLS-1$

   private static final LogHelper oLog = new LogHelper(PerfTimerImpl.class);

   // The accumulated time is simply the summation of all the Start-Stop pairs. In most
   // common use, however, it should capture the time between N1.StartTimer() and N2.StopTimer().

   /**
    * Stores the time delta between all of the Start-Stop pairs.
    */
   public CpuTimer mDeltaTime = CpuTimerFactory.acquire(false);

   /**
    * Stores the time at which the Interaction started.
    */
   private CpuTimer mStartTime;

   /**
    * Stores the time at which the Interaction stopped.
    */
   private CpuTimer mStopTime;

   /**
    * Stores a boolean indicating whether the Interaction is currently started.
    */
   private boolean mRunning;


   public PerfTimerImpl() 
   {
      mStartTime = CpuTimerFactory.acquire(false);
      mStopTime = CpuTimerFactory.acquire(false);
      // Set to false so that if you call stop without calling start the timer will not be updated.
      mRunning = false;
   }

   /**
    * When aStart is true the start mark is taken at construction and the timer counts as running,
    * so a later stop() records time from construction onward.
    */
   public PerfTimerImpl(boolean aStart) 
   {
      mStopTime = CpuTimerFactory.acquire(false);
      mStartTime = CpuTimerFactory.acquire(aStart);
      mRunning = aStart;
   }

  public void clear()
  {
    // Resets only the accumulated total; the running flag and the start mark are left as they are,
    // so an open interval still counts when stop() is called.
    mDeltaTime.clear();
  }

  public String formatProcessCPU(boolean aGrouping) 
  {
     return mDeltaTime.formatProcessCPU(aGrouping);
  }

  public String formatProcessCPUSystem(boolean aGrouping) 
  {
     return mDeltaTime.formatProcessCPUSystem(aGrouping);
  }

  public String formatProcessCPUUser(boolean aGrouping) 
  {
     return mDeltaTime.formatProcessCPUUser(aGrouping);
  }

  public String formatThreadCPU(boolean aGrouping) 
  {
     return mDeltaTime.formatThreadCPU(aGrouping);
  }

  public String formatThreadCPUSystem(boolean aGrouping) 
  {
     return mDeltaTime.formatThreadCPUSystem(aGrouping);
  }

  public String formatThreadCPUUser(boolean aGrouping) 
  {
     return mDeltaTime.formatThreadCPUUser(aGrouping);
  }

  public String formatWall(boolean aGrouping) 
  {
     return mDeltaTime.formatWall(aGrouping);
  }

  public long getProcessCPUAccuracy()
  {
    return mDeltaTime.getProcessCPUAccuracy();
  }

  public double getProcessCPUSeconds() 
  {
     return mDeltaTime.getProcessCPUSeconds();
  }
  
  public double getProcessCPUSystemSeconds() 
  {
      return mDeltaTime.getProcessCPUSystemSeconds();
  }

  public long getProcessCPUSystemTicks() 				 
  { 
      return mDeltaTime.getProcessCPUSystemTicks();
  }
  
  public long getProcessCPUTicks()
  {
    return mDeltaTime.getProcessCPUTicks();
  }

  public long getProcessCPUTicksPerSecond() 
  {
     return mDeltaTime.getProcessCPUTicksPerSecond();
  }
  
  public double getProcessCPUUserSeconds() 
  {
      return mDeltaTime.getProcessCPUUserSeconds();
  }
  
  public long getProcessCPUUserTicks() 
  { 
      return mDeltaTime.getProcessCPUUserTicks();
  }
  
  public long getThreadCPUAccuracy() 
  {
    return mDeltaTime.getThreadCPUAccuracy();
  }
    
  public double getThreadCPUSeconds() 
  {
     return mDeltaTime.getThreadCPUSeconds();
  }
  
  public double getThreadCPUSystemSeconds() 
  {
      return mDeltaTime.getThreadCPUSystemSeconds();
  }
    
  public long getThreadCPUSystemTicks()
  {
      return mDeltaTime.getThreadCPUSystemTicks();
  }

  public long getThreadCPUTicks()
  {
      return mDeltaTime.getThreadCPUTicks();
  }
   
  public long getThreadCPUTicksPerSecond() 
  {
     return mDeltaTime.getThreadCPUTicksPerSecond();
  }
  
  public double getThreadCPUUserSeconds() 
  {
      return mDeltaTime.getThreadCPUUserSeconds();
  }
  
  public long getThreadCPUUserTicks() 
  {
      return mDeltaTime.getThreadCPUUserTicks();
  }
  
  public long getWallAccuracy() 
  {
     return mDeltaTime.getWallAccuracy();
  }

  public double getWallSeconds() 
  {
     return mDeltaTime.getWallSeconds();
  }
  
  public long getWallTicks() 
  {
    return mDeltaTime.getWallTicks();
  }

  public long getWallTicksPerSecond()
  {
    return mDeltaTime.getWallTicksPerSecond();
  }
  
  /**
  * Starts a timed Interaction.
  */
  public void start()
  {
   // A second start() while running is ignored, so the first start mark is kept and an interval
   // cannot be restarted midway.
   if (!mRunning)
   {
      mStartTime.update(); // Replace the time at which we started.
      mRunning = true;        
   }
  }

  /**
   * Stops a timed Interaction.
   */
  public void stop()
  {
     // stop() without a matching start() does nothing, so the total never gains a delta taken
     // against a stale or unset start mark.
     if (mRunning)
     {
        mStopTime.update(); // Replace the time at which we stopped.
        // Adds only this interval; earlier intervals stay in the total until clear() is called.
        mDeltaTime.accumulate(mStopTime, mStartTime); // Accumulate the time delta between start and stop.
        mRunning = false;
     }
  }

  /**
  * Update the delta time with another PerfTimer's delta time.
  * @param aSource PerfTimer whose delta time will be added to the delta time of the PerfTimer that this method is being called against.
  */
  public void updateDelta(PerfTimer aSource)
  {
    // Stops the source first so its open interval is included; as a side effect the source is left
    // stopped.
    aSource.stop();
    mDeltaTime.add(aSource.getDeltaTime());
  }
  
  public CpuTimer getDeltaTime()
  {
    return mDeltaTime;
  }
}
