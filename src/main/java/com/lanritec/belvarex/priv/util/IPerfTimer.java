package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  A simple timer for use in performance testing.
 *
 */

public interface IPerfTimer
{
   /**
    * Tick values are raw counts. The matching seconds methods convert them, presumably using the
    * per-second rates declared below.
    */
   public static final String VERSION = ModuleVersion.register( "$Id: IPerfTimer.java 0 2019-10-10 14:59:52Z - $" );


// -- FUNCTION DECLARATIONS -------------------------------------------------------

   /**
   * Clears all values removing all timings.
   */
   abstract public void clear ();


   /**
    * Gives process CPU time (user plus system) in ticks.
    */
   abstract public long getProcessCPUTicks ();


   /**
    * Gives the same process CPU time expressed in seconds.
    */
   abstract public double getProcessCPUSeconds ();


   abstract public long getProcessCPUUserTicks ();


   abstract public double getProcessCPUUserSeconds ();


   abstract public long getProcessCPUSystemTicks ();


   abstract public double getProcessCPUSystemSeconds ();


   /**
    * Gives CPU time for the current thread only, in ticks.
    */
   abstract public long getThreadCPUTicks ();


   abstract public double getThreadCPUSeconds ();


   abstract public long getThreadCPUUserTicks ();


   abstract public double getThreadCPUUserSeconds ();


   abstract public long getThreadCPUSystemTicks ();


   abstract public double getThreadCPUSystemSeconds ();


   /**
    * Gives elapsed wall-clock time between start and stop, in ticks.
    */
   abstract public long getWallTicks ();


   abstract public double getWallSeconds ();


   /**
    * Returns the divisor used to convert process CPU ticks to seconds.
    */
   abstract public long getProcessCPUTicksPerSecond ();


   /**
    * Returns the divisor used to convert thread CPU ticks to seconds.
    */
   abstract public long getThreadCPUTicksPerSecond ();


   /**
    * Returns the divisor used to convert wall ticks to seconds.
    */
   abstract public long getWallTicksPerSecond ();


   /**
    * Returns the accuracy of the process CPU timing method.
    *
    * @return a <code>long</code> giving the accuracy
    */

   abstract public long getProcessCPUAccuracy ();


   /**
    * Returns the accuracy of the thread CPU timing method.
    *
    * @return a <code>long</code> giving the accuracy
    */

   abstract public long getThreadCPUAccuracy ();


   /**
    * Returns the accuracy of the wall time timing method.
    *
    * @return a <code>long</code> giving the accuracy
    */

   abstract public long getWallAccuracy ();


   /**
   * Starts the timer for measuring CPU and Wall timings.
   *
   */

   abstract public void start ();


   /**
   * Stops the timer for measuring CPU and Wall timings.
   *
   */

   abstract public void stop ();


   /**
    * Fetches the process CPU timing in a formatted way
    *
    * @return  a <code>String</code> which nicely formats the process timing
    */

   abstract public String formatProcessCPU (boolean aFormatted);


   /**
    * Fetches the user process CPU timing in a formatted way
    *
    * @return  a <code>String</code> which nicely formats the user CPU
    *          timing. Note that this number could be larger than the
    *          the process time due to rollover or lack of precision.
    */

   abstract public String formatProcessCPUUser (boolean aFormatted);


   /**
    * Fetches the system process CPU timing in a formatted way
    *
    * @return  a <code>String</code> which nicely formats the CPU time
    *          spent in the system portion. Note that this number could be larger
    *          than the actual time spent in the process due to lack of precision
    */

   abstract public String formatProcessCPUSystem (boolean aFormatted);


   /**
    * Fetches the thread timing in a formatted way
    *
    * @return  a <code>String</code> which nicely formats the thread timing
    */

   abstract public String formatThreadCPU (boolean aFormatted);


   /**
    * Fetches the user thread timing in a formatted way
    *
    * @return  a <code>String</code> which nicely formats the user CPU
    *          timing. Note that this number could be larger than the
    *          the thread time due to rollover or lack of precision.
    */

   abstract public String formatThreadCPUUser (boolean aFormatted);


   /**
    * Fetches the system thread timing in a formatted way
    *
    * @return  a <code>String</code> which nicely formats the CPU time
    *          spent in the system portion. Note that this number could be larger
    *          than the actual time spent in the thread due to lack of precision
    */

   abstract public String formatThreadCPUSystem (boolean aFormatted);


   /**
    * Fetches the wall time
    *
    * @return  a <code>String</code> which nicely formats Wall time for displays
    */

   abstract public String formatWall (boolean aFormatted);
}
