package com.lanritec.belvarex.pub.pal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Set;

/**
 *  The PAL interface contains methods that other modules may use to
 *  report statistics and obtain Portal configuration information.
 */
public interface PAL
{
  /** The version string. */
  public static final String VERSION = ModuleVersion.register("$Id: PAL.java 190484 2016-05-03 08:55:22Z devtwo $");

  /**
   *  Get a BelvaRex clipboard page containing the current collected statistics.
   *
   *  This is always the root of the current set of statistics, wherever the
   *  Module API was called.
   *
   *  @return BelvaRex clipboard page containing the current statistics
   */
  public ClipboardPage getStats();

  /**
   *  Get a page containing the current statistics (or a subset thereof),
   *  limited to the specified list of timers.
   *
   *  @param aTimersToGet - a Set of String objects, each a name of a timer
   *  
   *  @return BelvaRex clipboard page containing the current statistics
   */
  public ClipboardPage getStats(Set aTimersToGet);

  /**
   *  Get a page containing the current statistics in a given category
   *  (or a subset thereof), limited to the specified list of timers.
   *
   *  @param aCategory statistics category. May be null to omit this level
   *  @param aSubCategory statistics sub-category. May be null to omit this level
   *  
   *  @return BelvaRex clipboard page containing the current statistics in the specified category
   */
  public ClipboardPage getStats(String aCategory, String aSubCategory);

  /**
   *  Clear the statistics belonging to the current thread/requestor 
   */
  public void clearStats();

  /**
   *  Increment the connection count associated with the current thread/requestor.
   *
   *  @see #clearStats()
   */
  public void incrementConnectCount();

  /**
   *  Increment the alert count associated with the current thread/requestor.
   *  @see #clearStats()
   */
  public void incrementAlertCount();

  /**
   *  Increment the exception count associated with the current thread/requestor.
   *  @see #clearStats()
   */
  public void incrementExceptionCount();

  /**
   *  Indicate that connect processing is going to begin: starts
   *  collecting statistics for the current thread/requestor.
   *
   *  @see #startOrStopTimer(String, boolean)
   */
  public void startTimingConnect();

  /**
   *  Indicate that connect processing has now ended: stops
   *  collecting statistics for the current thread/requestor.
   *
   *  @see #startOrStopTimer(String, boolean)
   */
  public void stopTimingConnect();

  /**
   *  Indicate that a Java Step is going to begin: starts
   *  collecting statistics for the current thread/requestor.
   *
   *  @param aIsHTTP  whether this step is being executed as a result of an HTTP request
   *  @see #startOrStopTimer(String, boolean)
   */
  public void startJavaStepTimer(boolean aIsHTTP);

  /**
   *  Indicate that a Java Step is going to begin or has now ended:
   *  starts or stops collecting statistics for the current thread/requestor.
   *
   *  @param aMeasurementKey  the timer key for which you are starting or stopping the stopwatch
   *  @param aStart  true for starting the stopwatch, false for stopping
   */
  public void startOrStopTimer(String aMeasurementKey, boolean aStart);

  /**
   *  Indicate that a Java Step has now ended: stops
   *  collecting statistics for the current thread/requestor.
   */
  public void stopJavaStepTimer();

  /**
   *  Get the number of connections that have occurred since the last time clearStats was called,
   *  (e.g. during reporting period). 
   *  @return the interaction
   */
  public int getInteraction();

  /**
   *  Increment the flow execution count associated with the current thread/requestor.
   *  @see #clearStats()
   */
  public void incrementFlowCount();

}
