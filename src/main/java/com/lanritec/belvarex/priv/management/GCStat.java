package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>This is data bean class that contains GC statistics information. The information can be 
 * for cumulative period or for a segment.</p>
 */
public class GCStat
{
  public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public final static String VERSION = ModuleVersion.register("$Id: GCStat.java 0 2019-10-10 14:59:46Z - $");
  
  private static final LogHelper oLog = new LogHelper(GCStat.class);
  
  /**
   * Starts at 1 and is only changed by setJVMType; nothing in this class interprets the value.
   */
  private int JVMType = 1; // default JVM type
  // this is stats for this period
  private int netGCCount = 0;
  private int netMajorCollectCount = 0;
  private int netMinorCollectCount = 0;
  
  /**
   * Amounts are long, while counts are int and times are float, so long-running totals of counts
   * can overflow and float times lose precision as they grow.
   */
  private long netAmount = 0;
  private long netMajorCollectAmount = 0;
  private long netMinorCollectAmount = 0;
  
  private float netTime = 0;
  private float netPercent = 0;
  private float netSegmentTime = 0;
  private float netMajorCollectTime = 0;
  private float netMinorCollectTime = 0;
  private float netCompactionTime = 0;
  private float netMarkTime = 0;
  private float netSweepTime = 0;
  
  
  // this is the total cumulative stats
  private int cumGCCount = 0;
  private int cumMajorCollectCount = 0;
  private int cumMinorCollectCount = 0;
  
  private long cumAmount = 0;
  private long cumMajorCollectAmount = 0;
  private long cumMinorCollectAmount = 0;
  
  private float cumTime = 0;
  private float cumPercent = 0;
  private float cumSegmentTime = 0;
  private float cumMajorCollectTime = 0; 
  private float cumMinorCollectTime = 0;
  private float cumCompactionTime = 0;
  private float cumMarkTime = 0;
  private float cumSweepTime = 0;
  
  // this is for the segment and used for calculating event statistics
  private long segmentLength = 0;
  private long segmentStartTime = 0;
  private long segmentEndTime = 0;
  /**
   * Set by callers when this object combines figures from several sessions; no method here reads
   * it.
   */
  private boolean multipleSessions = false;
  
  /**
   * Get the JVM type for the current statistics
   * @return
   */
  public int getJVMType() {
    return JVMType;
  }

  /**
   * Set the JVM type for this statistics data bean
   * @param type
   */
  public void setJVMType(int type) {
    JVMType = type;
  }

  /**
   * Get the cumulative amount freed 
   * @return
   */
  public long getCumAmount()
  {
    return cumAmount;
  }

  /**
   * Set the cumulative amount
   * @param cumAmount
   */
  public void setCumAmount(long cumAmount)
  {
    this.cumAmount = cumAmount;
  }

  /**
   * Get the total cumulative number of GC situations
   * @return
   */
  public int getCumGCCount()
  {
    return cumGCCount;
  }

  /**
   * Set the total cumulative number of GC situations
   * @param cumGCCount
   */
  public void setCumGCCount(int cumGCCount)
  {
    this.cumGCCount = cumGCCount;
  }

  /**
   * Get the current cumulative percentage of GC time in relation to the current run time for a snapshot
   * @return
   */
  public float getCumPercent()
  {
    return cumPercent;
  }

  /**
   * Set the current cumulative percentage of GC time in relation to the current run time for a snapshot
   * @param cumPercent
   */
  public void setCumPercent(float cumPercent)
  {
    this.cumPercent = cumPercent;
  }

  /**
   * Get the current total GC time
   * @return
   */
  public float getCumTime()
  {
    return cumTime;
  }

  /**
   * Set the current total GC time
   * @param cumTime
   */
  public void setCumTime(float cumTime)
  {
    this.cumTime = cumTime;
  }

  /**
   * Get the amount GC freed in the current period
   * @return
   */
  public long getNetAmount()
  {
    return netAmount;
  }

  /**
   * Set the amount GC freed in the current period
   * @param netAmount
   */
  public void setNetAmount(long netAmount)
  {
    this.netAmount = netAmount;
  }

  /**
   * Get the number GC situations in the current period
   * @return
   */
  public int getNetGCCount()
  {
    return netGCCount;
  }

  /**
   * Set the number of GC situations in the current period
   * @param netGCCount
   */
  public void setNetGCCount(int netGCCount)
  {
    this.netGCCount = netGCCount;
  }

  /**
   * Get the current percentage of GC time in relation to the current run time for a snapshot
   * @return
   */
  public float getNetPercent()
  {
    return netPercent;
  }

  /**
   * Set the current percentage of GC time in relation to the current run time for a snapshot
   * @param netPercent
   */
  public void setNetPercent(float netPercent)
  {
    this.netPercent = netPercent;
  }

  /**
   * Get the current total net GC time
   * @return
   */
  public float getNetTime()
  {
    return netTime;
  }

  /**
   * Set the current total net GC time
   * @param netTime
   */
  public void setNetTime(float netTime)
  {
    this.netTime = netTime;
  }

  /**
   * Get the current cumulative total segment time
   * @return
   */
  public float getCumSegmentTime()
  {
    return cumSegmentTime;
  }

  /**
   * Set the cumulative total segment time 
   * @param cumSegmentTime
   */
  public void setCumSegmentTime(float cumSegmentTime)
  {
    this.cumSegmentTime = cumSegmentTime;
  }

  /**
   * Get the current total segment time  
   * @return
   */
  public float getNetSegmentTime()
  {
    return netSegmentTime;
  }

  /**
   * Set the current total segment time
   * @param netSegmentTime
   */
  public void setNetSegmentTime(float netSegmentTime)
  {
    this.netSegmentTime = netSegmentTime;
  }

  /**
   * Get the current segment length
   * @return
   */
  public long getSegmentLength()
  {
    return segmentLength;
  }

  /**
   * Set the current segment length
   * @param segmentLength
   */
  public void setSegmentLength(long segmentLength)
  {
    this.segmentLength = segmentLength;
  }

  /**
   * Get the segment end time
   * @return
   */
  public long getSegmentEndTime()
  {
    return segmentEndTime;
  }

  /**
   * Set the segment end time
   * @param segmentEndTime
   */
  public void setSegmentEndTime(long segmentEndTime)
  {
    this.segmentEndTime = segmentEndTime;
  }

  /**
   * Get the segment start time
   * @return
   */
  public long getSegmentStartTime()
  {
    return segmentStartTime;
  }

  /**
   * Set the segment start time
   * @param segmentStartTime
   */
  public void setSegmentStartTime(long segmentStartTime)
  {
    this.segmentStartTime = segmentStartTime;
  }

  /**
   * Get the total cumulative major collection amount
   * @return
   */
  public long getCumMajorCollectAmount()
  {
    return cumMajorCollectAmount;
  }

  /**
   * Set the total cumulative major collection amount
   * @param cumMajorCollectAmount
   */
  public void setCumMajorCollectAmount(long cumMajorCollectAmount)
  {
    this.cumMajorCollectAmount = cumMajorCollectAmount;
  }

  /**
   * Get the total cumulative major collection event count
   * @return
   */
  public int getCumMajorCollectCount()
  {
    return cumMajorCollectCount;
  }

  /**
   * Set the total cumulative major collection event count
   * @param cumMajorCollectCount
   */
  public void setCumMajorCollectCount(int cumMajorCollectCount)
  {
    this.cumMajorCollectCount = cumMajorCollectCount;
  }

  /**
   * Get the total cumulative major collection time
   * @return
   */
  public float getCumMajorCollectTime()
  {
    return cumMajorCollectTime;
  }

  /**
   * Set the total cumulative major collection time
   * @param cumMajorCollectTime
   */
  public void setCumMajorCollectTime(float cumMajorCollectTime)
  {
    this.cumMajorCollectTime = cumMajorCollectTime;
  }

  /**
   * Get the total cumulative minor collection amount
   * @return
   */
  public long getCumMinorCollectAmount()
  {
    return cumMinorCollectAmount;
  }

  /**
   * Set the total cumulative minor collection amount
   * @param cumMinorCollectAmount
   */
  public void setCumMinorCollectAmount(long cumMinorCollectAmount)
  {
    this.cumMinorCollectAmount = cumMinorCollectAmount;
  }

  /**
   * Get the total cumulative minor collection event count
   * @return
   */
  public int getCumMinorCollectCount()
  {
    return cumMinorCollectCount;
  }

  /**
   * Set the total cumulative minor collection event count
   * @param cumMinorCollectCount
   */
  public void setCumMinorCollectCount(int cumMinorCollectCount)
  {
    this.cumMinorCollectCount = cumMinorCollectCount;
  }

  /**
   * Get the cumulative minor collection time
   * @return
   */
  public float getCumMinorCollectTime()
  {
    return cumMinorCollectTime;
  }

  /**
   * Set the cumulative minor collection time
   * @param cumMinorCollectTime
   */
  public void setCumMinorCollectTime(float cumMinorCollectTime)
  {
    this.cumMinorCollectTime = cumMinorCollectTime;
  }

  /**
   * Get the major collection amount for the current period
   * @return
   */
  public long getNetMajorCollectAmount()
  {
    return netMajorCollectAmount;
  }

  /**
   * Set the major collection amount for the current period
   * @param netMajorCollectAmount
   */
  public void setNetMajorCollectAmount(long netMajorCollectAmount)
  {
    this.netMajorCollectAmount = netMajorCollectAmount;
  }

  /**
   * Get the major collection event count for the current period
   * @return
   */
  public int getNetMajorCollectCount()
  {
    return netMajorCollectCount;
  }

  /**
   * Set the major collection event count for the current period
   * @param netMajorCollectCount
   */
  public void setNetMajorCollectCount(int netMajorCollectCount)
  {
    this.netMajorCollectCount = netMajorCollectCount;
  }

  /**
   * Get the major collection time for the current period
   * @return
   */
  public float getNetMajorCollectTime()
  {
    return netMajorCollectTime;
  }

  /**
   * Set the major collection time for the current period
   * @param netMajorCollectTime
   */
  public void setNetMajorCollectTime(float netMajorCollectTime)
  {
    this.netMajorCollectTime = netMajorCollectTime;
  }

  /**
   * Get the minor collection amount for the current period
   * @return
   */
  public long getNetMinorCollectAmount()
  {
    return netMinorCollectAmount;
  }

  /**
   * Set the minor collection amount for the current period
   * @param netMinorCollectAmount
   */
  public void setNetMinorCollectAmount(long netMinorCollectAmount)
  {
    this.netMinorCollectAmount = netMinorCollectAmount;
  }

  /**
   * Get the minor collection event count for the current period
   * @return
   */
  public int getNetMinorCollectCount()
  {
    return netMinorCollectCount;
  }

  /**
   * Set the minor collection event count for the current period
   * @param netMinorCollectCount
   */
  public void setNetMinorCollectCount(int netMinorCollectCount)
  {
    this.netMinorCollectCount = netMinorCollectCount;
  }

  /**
   * Get the minor collection time for the current period
   * @return
   */
  public float getNetMinorCollectTime()
  {
    return netMinorCollectTime;
  }

  /**
   * Set the minor collection time for the current period
   * @param netMinorCollectTime
   */
  public void setNetMinorCollectTime(float netMinorCollectTime)
  {
    this.netMinorCollectTime = netMinorCollectTime;
  }

  /**
   * Get the cumulative compaction time 
   * @return
   */
  public float getCumCompactionTime()
  {
    return cumCompactionTime;
  }

  /**
   * Set the cumulative compaction time 
   * @param cumCompactionTime
   */
  public void setCumCompactionTime(float cumCompactionTime)
  {
    this.cumCompactionTime = cumCompactionTime;
  }

  /**
   * Get the cumulative Mark time 
   * @return
   */
  public float getCumMarkTime()
  {
    return cumMarkTime;
  }

  /**
   * Set the cumulative Mark time 
   * @param cumMarkTime
   */
  public void setCumMarkTime(float cumMarkTime)
  {
    this.cumMarkTime = cumMarkTime;
  }

  /**
   * Get the cumulative Sweep time 
   * @return
   */
  public float getCumSweepTime()
  {
    return cumSweepTime;
  }

  /**
   * Set the cumulative Sweep time 
   * @param cumSweepTime
   */
  public void setCumSweepTime(float cumSweepTime)
  {
    this.cumSweepTime = cumSweepTime;
  }

  /**
   * Get the net compaction time 
   * @return
   */
  public float getNetCompactionTime()
  {
    return netCompactionTime;
  }

  /**
   * Set the net compaction time 
   * @param netCompactionTime
   */
  public void setNetCompactionTime(float netCompactionTime)
  {
    this.netCompactionTime = netCompactionTime;
  }

  /**
   * Get the net mark time 
   * @return
   */
  public float getNetMarkTime()
  {
    return netMarkTime;
  }

  /**
   * Set the net mark time 
   * @param netMarkTime
   */
  public void setNetMarkTime(float netMarkTime)
  {
    this.netMarkTime = netMarkTime;
  }

  /**
   * Get the net Sweep time 
   * @return
   */
  public float getNetSweepTime()
  {
    return netSweepTime;
  }

  /**
   * Set the net Sweep time 
   * @param netSweepTime
   */
  public void setNetSweepTime(float netSweepTime)
  {
    this.netSweepTime = netSweepTime;
  }
  
  /**
   * Get the multiple sessions indicator
   * @return TRUE if this GCStat object represents combined metrics from multiple sessions
   */
  public boolean isMultipleSessions()
  {
    return multipleSessions;
  }

  /**
   * Set the multiple sessions indicator 
   * @param multipleSessions  TRUE if this GCStat object represents combined metrics from multiple sessions
   * 
   */
  public void setMultipleSessions(boolean multipleSessions)
  {
    this.multipleSessions = multipleSessions;
  }

  /**
   * Add current gc time to net gc time and to cumulative gc time
   * @param addTime
   */
  public void addNetTime(float addTime)
  {
    // Every addNet method feeds the same value into both the period total and the running total,
    // so a caller must not also call the matching addCum method for the same event, or the running
    // total counts it twice.
    this.netTime += addTime;
    this.cumTime += addTime;
  }

  /**
   * Add current minor collection time to net minor collection time and to cumulative minor collection time
   * @param addTime
   */
  public void addNetMinorCollectTime(float addTime)
  {
    this.netMinorCollectTime += addTime;
    this.cumMinorCollectTime += addTime;
  }

  /**
   * Add current major collection time to net major collection time and to cumulative major collection time  
   * @param addTime
   */
  public void addNetMajorCollectTime(float addTime)
  {
    this.netMajorCollectTime += addTime;
    this.cumMajorCollectTime += addTime;
  }

  /**
   * Add net mark time and cumulative mark time
   * @param addTime
   */
  public void addNetMarkTime(float addTime)
  {
    this.netMarkTime += addTime;
    this.cumMarkTime += addTime;
  }

  /**
   * Add net sweep time and cumulative sweep time
   * @param addTime
   */
  public void addNetSweepTime(float addTime)
  {
    this.netSweepTime += addTime;
    this.cumSweepTime += addTime;
  }

  /**
   * Add net compaction time and cumulative compaction time
   * @param addTime
   */
  public void addNetCompactionTime(float addTime)
  {
    this.netCompactionTime += addTime;
    this.cumCompactionTime += addTime;
  }

  /**
   * Add net gc count and  cumulative gc count
   * @param addCount
   */
  public void addNetCount(int addCount)
  {
    this.netGCCount += addCount;
    this.cumGCCount += addCount;
  }

  /**
   * Add net minor collection count and cumulative minor collection count 
   * @param addCount
   */
  public void addNetMinorCollectCount(int addCount)
  {
    this.netMinorCollectCount += addCount;
    this.cumMinorCollectCount += addCount;
  }

  /**
   * Add net major collection count and cumulative major collection count 
   * @param addCount
   */
  public void addNetMajorCollectCount(int addCount)
  {
    this.netMajorCollectCount += addCount;
    this.cumMajorCollectCount += addCount;
  }

  /**
   * Add net amount and cumulative amount 
   * @param addAmount
   */
  public void addNetAmount(long addAmount)
  {
    this.netAmount += addAmount;
    this.cumAmount += addAmount;
  }

  /**
   * Add net minor collection amount and cumulative minor collection amount 
   * @param addAmount
   */
  public void addNetMinorAmount(long addAmount)
  {
    this.netMinorCollectAmount += addAmount;
    this.cumMinorCollectAmount += addAmount;
  }

  /**
   * Add net major collection amount and cumulative major collection amount
   * @param addAmount
   */
  public void addNetMajorAmount(long addAmount)
  {
    this.netMajorCollectAmount += addAmount;
    this.cumMajorCollectAmount += addAmount;
  }

  /**
   * Add net segment time and cumulative segment time 
   * @param addTime
   */
  public void addNetSegmentTime(float addTime)
  {
    this.netSegmentTime += addTime;
    this.cumSegmentTime += addTime;
  }

  /**
   * Add cumulative total GC time
   * @param addTime
   */
  public void addCumTime(float addTime)
  {
    // Touches only the running total; the period field is left alone, which is what
    // aggregateCumStats relies on to fold in earlier history.
    this.cumTime += addTime;
  }

  /**
   * Add cumulative total minor collection time
   * @param addTime
   */
  public void addCumMinorCollectTime(float addTime)
  {
    this.cumMinorCollectTime += addTime;
  }

  /**
   * Add cumulative total major collection time
   * @param addTime
   */
  public void addCumMajorCollectTime(float addTime)
  {
    this.cumMajorCollectTime += addTime;
  }

  /**
   * Add cumulative gc count
   * @param addCount
   */
  public void addCumCount(int addCount)
  {
    this.cumGCCount += addCount;
  }

  /**
   * Add cumulative minor collection count 
   * @param addCount
   */
  public void addCumMinorCollectCount(int addCount)
  {
    this.cumMinorCollectCount += addCount;
  }

  /**
   * Add cumulative major collection count 
   * @param addCount
   */
  public void addCumMajorCollectCount(int addCount)
  {
    this.cumMajorCollectCount += addCount;
  }

  /**
   * Add cumulative amount 
   * @param addAmount
   */
  public void addCumAmount(long addAmount)
  {
    this.cumAmount += addAmount;
  }

  /**
   * Add cumulative minor amount 
   * @param addAmount
   */
  public void addCumMinorAmount(long addAmount)
  {
    this.cumMinorCollectAmount += addAmount;
  }

  /**
   * Add cumulative major amount 
   * @param addAmount
   */
  public void addCumMajorAmount(long addAmount)
  {
    this.cumMajorCollectAmount += addAmount;
  }

  /**
   * Add cumulative segment time 
   * @param addTime
   */
  public void addCumSegmentTime(float addTime)
  {
    this.cumSegmentTime += addTime;
  }

  /**
   * Add cumulative mark time 
   * @param addTime
   */
  public void addCumMarkTime(float addTime)
  {
    this.cumMarkTime += addTime;
  }

  /**
   * Add cumulative sweep time 
   * @param addTime
   */
  public void addCumSweepTime(float addTime)
  {
    this.cumSweepTime += addTime;
  }
  
  /**
   * Add cumulative compaction time 
   * @param addTime
   */
  public void addCumCompactionTime(float addTime)
  {
    this.cumCompactionTime += addTime;
  }
  
  /**
   * Update percentages depending on net time, net segment time, cumulative time and 
   * cumulative segment time
   */
  public void updatePercent()
  {
    // Percentages are stored, not computed on read, so they go stale after any later add to the
    // times until this method runs again.
    if (netSegmentTime != 0)
    {
      // Only a zero denominator is guarded, so a negative or tiny segment time still divides.
      // Example: netTime 50 over netSegmentTime 1000 gives 50 / 1000 * 100 = 5.0 percent. The
      // value is not clamped, so GC time larger than segment time yields more than 100.
      this.netPercent = netTime / netSegmentTime * 100;
    }
    else 
    {
      // A segment with no elapsed time reports 0 percent instead of the NaN or Infinity that float
      // division by zero would give.
      this.netPercent = 0;
    }
    
    if (cumSegmentTime != 0)
    {
      // The same ratio over the running totals. Example: cumTime 300 over cumSegmentTime 12000
      // gives 2.5 percent. It is only current if updatePercent is called after the last add or set
      // of cumTime or cumSegmentTime.
      this.cumPercent = cumTime / cumSegmentTime * 100;
    }
    else 
    {
      this.cumPercent = 0;
    }
  }
  
  /**
   * Retrieve the segment start time as a string 
   * @return the segment start time in the format HH:mm:ss z, eg '04:02:53 GMT' 
   */
  public String getSegmentStartTimeString()
  {
    // segmentStartTime is read as milliseconds since the epoch; the default of 0 formats as the
    // epoch instant.
    Date dispStartTime = new Date(this.segmentStartTime);
    // A new formatter is built on each call because SimpleDateFormat is not thread safe. The zone
    // shown is the JVM default time zone, not necessarily GMT.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss z");
    return sdf.format(dispStartTime);     
  }
  
  /**
   * Set all cumulative GC statistics from the given GC statistics and cumulative stats. This method 
   * copies all of the cumulative GC statistics values from the aStat and populates the cumulative 
   * values of this object.
   * <pre>
   * cumMinorCollectCount = aStat.cumMinorCollectCount;
   * cumMinorCollectAmount = aStat.cumMinorCollectAmount;
   * cumMinorCollectTime = aStat.cumMinorCollectTime;
   * cumMajorCollectCount = aStat.cumMajorCollectCount;
   * cumMajorCollectAmount = aStat.cumMajorCollectAmount;
   * cumMajorCollectTime = aStat.cumMajorCollectTime;
   * cumGCCount = aStat.cumGCCount;
   * cumAmount = aStat.cumAmount;
   * cumTime = aStat.cumTime;
   * cumPercent = aStat.cumPercent;
   * cumSegmentTime = aStat.cumSegmentTime;
   * cumMarkTime = aStat.cumMarkTime;
   * cumSweepTime = aStat.cumSweepTime;
   * cumCompactionTime = aStat.cumCompactionTime;
   * </pre>
   * @param aStat the aStat 
   */
  public void setCumStats(GCStat aStat)
  {
    // Overwrites every running total with the other object's values, cumPercent included. Period
    // fields, segment bounds, JVM type and the multiple sessions flag are not copied. A null
    // argument throws NullPointerException on the first getter.
    cumAmount = aStat.getCumAmount();
    cumGCCount = aStat.getCumGCCount();
    cumMajorCollectAmount = aStat.getCumMajorCollectAmount();
    cumMajorCollectCount = aStat.getCumMajorCollectCount();
    cumMajorCollectTime = aStat.getCumMajorCollectTime();
    cumMarkTime = aStat.getCumMarkTime();
    cumSweepTime = aStat.getCumSweepTime();
    cumCompactionTime = aStat.getCumCompactionTime();
    cumTime = aStat.getCumTime();
    cumMinorCollectAmount = aStat.getCumMinorCollectAmount();
    cumMinorCollectCount = aStat.getCumMinorCollectCount();
    cumMinorCollectTime = aStat.getCumMinorCollectTime();
    cumPercent = aStat.getCumPercent();
    cumSegmentTime = aStat.getCumSegmentTime();
  }
  
  /**
   * Aggregate from previous stat object the cumulative stats 
   * @param aPreviousStat - previous stat object
   */
  public void aggregateCumStats(GCStat aPreviousStat)
  {
    // Adds, rather than copies, the other object's running totals onto this one's, so calling it
    // twice with the same object doubles them. cumPercent is not summed here, because percentages
    // do not add; it stays as it was until updatePercent recomputes it from the summed times.
    addCumAmount(aPreviousStat.getCumAmount());
    addCumCompactionTime(aPreviousStat.getCumCompactionTime());
    addCumCount(aPreviousStat.getCumGCCount());
    addCumMajorAmount(aPreviousStat.getCumMajorCollectAmount());
    addCumMajorCollectCount(aPreviousStat.getCumMajorCollectCount());
    addCumMajorCollectTime(aPreviousStat.getCumMajorCollectTime());
    addCumMarkTime(aPreviousStat.getCumMarkTime());
    addCumMinorAmount(aPreviousStat.getCumMinorCollectAmount());
    addCumMinorCollectCount(aPreviousStat.getCumMinorCollectCount());
    addCumMinorCollectTime(aPreviousStat.getCumMinorCollectTime());
    addCumSegmentTime(aPreviousStat.getCumSegmentTime());
    addCumSweepTime(aPreviousStat.getCumSweepTime());
    addCumTime(aPreviousStat.getCumTime());
  }

  
  /* (non-javadoc)
   * @see java.lang.Object#toString()
   **/
  @Override
  public String toString()
  {
    // The builder comes from StringBuilderFactory and is handed back through exchangeForString, so
    // it must not be used after that call.
    StringBuilder sb = StringBuilderFactory.acquire(256);
    sb.append("(GC Segment(start: ");
    // Date.toString prints in the JVM default zone; segment bounds left at 0 print as the epoch.
    sb.append(new Date(segmentStartTime));
    sb.append(", end: ");
    sb.append(new Date(segmentEndTime));
    sb.append(")");
    return StringBuilderFactory.exchangeForString(sb);
  }
  
}
