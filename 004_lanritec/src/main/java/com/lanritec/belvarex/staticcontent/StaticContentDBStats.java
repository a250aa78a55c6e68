package com.lanritec.belvarex.staticcontent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This counts static content database requests. One shared instance is kept for the process.
 */
public class StaticContentDBStats {

  public static final String COPYRIGHT =
  "Copyright (c) 2003  Example Software Corp.";

  public static final String VERSION =
      ModuleVersion.register("$Id: StaticContentDBStats.java,v 1.3 2006/10/02 18:02:00 devone Exp $");

  private static final LogHelper oLog = new LogHelper(StaticContentDBStats.class);

  /**
   *
   * Grouping of information about hits on the Static Content data cache.
   */
  private class Counter
  {
    /**
     * Default Constructor.
     */
    protected Counter()
    {
    }

    /**
     * Value to be incremented each time this counter is noted.
     */
    private long mValue = 0l;

    /**
     * Bump the mValue by 1.
     *
     */
    public synchronized void increment()
    {
        // This method and addValue are synchronized. Concurrent updates from request threads are
        // not lost, and the long is never read half-written.
        mValue++;
    }

    /**
     * Add an arbitrary value to this counter.
     * @param value The value to be added
     */
    public synchronized void addValue(int value)
    {
        // The int is widened before adding, so the total can grow past Integer.MAX_VALUE. A
        // negative value lowers the count.
        mValue += (long)value;
    }

    /**
     * Currently registered value.
     * @return mValue field
     */
    public synchronized long getValue()
    {
        return mValue;
    }
  }

  /**
   * The singleton instance.
   */
  private static StaticContentDBStats mStaticContentDBStats = null;

  /**
   *
   * @return Singleton instance.
   */
  public static StaticContentDBStats getStaticContentDBStats()
  {
    // The check and the assignment are not synchronized, so two threads making the first call
    // together may each build an instance.
    if (mStaticContentDBStats == null)
    {
      mStaticContentDBStats = new StaticContentDBStats();
    }

    return mStaticContentDBStats;
  }

  /**
   * Default Constructor.
   */
  protected StaticContentDBStats()
  {
  }

  /**
   * Bumps the Total DB requests counter.
   * @param aIncrement The amount to add to the total DB requests.
   */
  public void noteRequest(final int aIncrement)
  {
    // The increment is added as given, so one call can record a batch of requests, for example 5.
    mTotalDBRequests.addValue(aIncrement);
  }


  /**
   * Grouping of all Total db requests.
   */
  private Counter mTotalDBRequests = new Counter();

  /**
  * Gives total number of requests for db.
  */
  public long getTotalDBRequests()
  {
    return mTotalDBRequests.getValue();
  }
}
