/*
 * Keeps one shared running total of database requests: callers get the instance from the static
 * accessor, add counts with noteRequest and read the sum with getTotalDBRequests.
 */
package com.lanritec.belvarex.staticcontent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class StaticContentDBStats
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: StaticContentDBStats.java,v 1.2 2006/04/26 21:10:44 jdoe Exp $");

  /**
   * Long total guarded by its own lock, so concurrent additions are not lost.
   */
  private class Counter 
  {
    private long mValue;
    
    public Counter()
    {
      mValue = 0;
    }
    
    public synchronized void increment ()
    {
      mValue ++;
    }

    public synchronized void addValue ( int aValue )
    {
      mValue += aValue;
    }
    public synchronized long getValue ()
    {
      return mValue;
    }

  }  
  public static StaticContentDBStats getStaticContentDBStats ()
  {
    // Created on first call; later calls return the same object.
    if (mStaticContentDBStats == null )
    {
      mStaticContentDBStats = new StaticContentDBStats();
    }
    
    return mStaticContentDBStats;
  }

  protected StaticContentDBStats()
  {
  }

  public void noteRequest( int aIncrement )
  {
    
    // Adds the amount as given: 3 raises the total by 3, while a negative value lowers it.
    mTotalDBRequests.addValue( aIncrement );
    
  }

  public long getTotalDBRequests ()
  {
    return mTotalDBRequests.getValue();
  }

  
  private static StaticContentDBStats mStaticContentDBStats = null;

  private Counter mTotalDBRequests = new Counter();
  
  private static final LogHelper oLog;
  
  static
  {
    oLog = new LogHelper(StaticContentDBStats.class);
  }

}
