package com.lanritec.belvarex.priv.desktop.reporting.export;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Timer class to keep track of time remaining.
 */

public class ReportExportTimer {
  public static final String VERSION = ModuleVersion.register("$Id: ReportExportTimer.java 0 2019-10-10 14:59:44Z - $");
  private long timeLimitInMills;
  private long currentTime;
  private PublicAPI tools;

  /*
   * Constructor. Pass the amount of time this instance should allow.
   */
  public ReportExportTimer(PublicAPI tools, long timeLimitInMills){
    this.timeLimitInMills = timeLimitInMills;
    this.tools = tools;
  }

  /**
   * Call to start the timer counting.
   */
  public void startTimer(){
    // The timer must be started before getTimeLeft is called, otherwise elapsed time is measured
    // from zero and the result is meaningless.
    currentTime = currentTimeInMills();
  }

  /**
   * Will return the amount of time left between the start time(when timer started) and the current time.
   */
  public long getTimeLeft(){
    long currentTime = currentTimeInMills();
    long timePassed = currentTime - this.currentTime;
    // The result goes negative once the limit is passed; callers must treat values of zero or less
    // as expired.
    long timeLeftInMills = timeLimitInMills - timePassed;

    return timeLeftInMills;
  }

  /**
   * Returns the original time limit the timer was initialized with.
   */
  public long getTimeLimit(){
    return timeLimitInMills;
  }

  /**
   * Returns the current time in milliseconds.
   */
  private long currentTimeInMills(){
    // currentTimeUnique is divided by 1000 to get milliseconds, so it is taken to count in
    // microseconds.
    return tools.getDateTimeUtils().currentTimeUnique()/1000;
  }
}
