package com.lanritec.belvarex.pub.pal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Set;

/**
 * Provides an interface to collect Performance Analytics data.
 */
public interface PAL
{
  public static final String VERSION = ModuleVersion.register("$Id: PAL.java 0 2019-10-10 14:59:55Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

  /** Returns Performance Analytics Data as a Clipboard Page. */
  public ClipboardPage getStats();

  /**
   * Returns the performance statistics of a set of terms as a page.
   * 
   * @param aNames
   *          A set of names.
   */
  public ClipboardPage getStats(Set aNames);

  /**
   * Gets statistics of a single term as a page.
   * 
   * @param aType
   *          the type of the term
   * @param aFullyQualifiedName
   *          the fully qualified name of the term
   * @return a page containing the statistics of the term
   */
  public ClipboardPage getStats(String aType, String aFullyQualifiedName);

  /** Clears all Performance Analytics data recorded so far. */
  public void clearStats();

  /** Increments the number of DB connections. */
  public void incrementConnectCount();

  /** Increments the number of alerts. */
  public void incrementAlertCount();

  /** Increments the count of the number of exceptions occurred during the interaction */
  public void incrementExceptionCount();

  /** Start the Connect Timer */
  public void startTimingConnect();

  /** Stop the Connect Timer */
  public void stopTimingConnect();

  /** Handle Java Step Timer */
  public void startJavaStepTimer(boolean aStart);

  /**
   * Start or Finish tracking the time for specific action
   * 
   * @param aTimerName
   *          the name of the timer
   * @param aStart
   *          - true | false
   */
  public void startOrStopTimer(String aTimerName, boolean aStart);

  /** Stop Java Step Timer */
  public void stopJavaStepTimer();

  /** Returns the current interaction. */
  public int getInteraction();

  /** Increments the count of the number of top level flows executed */
  public void incrementFlowCount();
}
