package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This structure helps hold garbage collection statistics
 *
 */
public class GCStat
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: GCStat.java,v 1.2 2006/04/26 21:06:06 jdoe Exp $");

    static Class gcStatClass;

    /**
     * The class literal is resolved once through loadClass and cached in gcStatClass, so later
     * reads reuse it; a missing class surfaces as NoClassDefFoundError during class
     * initialization.
     */
    private static final LogHelper oLog = new LogHelper(gcStatClass == null ? (gcStatClass = loadClass("com.lanritec.belvarex.priv.management.GCStat")) : gcStatClass);

    // The type of VM this is running on
    private int JVMType = 1;

    // The statistics for only the most recent garbage collections.
    // The data members are Attributes for the MBean and have get/set always
    private int netGCCount = 0;
    /**
     * Counts and amounts are int, so very long runs can wrap around to negative values on
     * addition.
     */
    private int netMajorCollectCount = 0;
    private int netMinorCollectCount = 0;
    private int netAmount = 0;
    private int netMajorCollectAmount = 0;
    private int netMinorCollectAmount = 0;
    private float netTime = 0;
    private float netPercent = 0;
    private float netSegmentTime = 0;
    private float netMajorCollectTime = 0;
    private float netMinorCollectTime = 0;
    private float netCompactionTime = 0;
    private float netMarkTime = 0;
    private float netSweepTime = 0;

    // Overall accumulated statistics for this JVM
    private int cumGCCount = 0;
    private int cumMajorCollectCount = 0;
    private int cumMinorCollectCount = 0;
    private int cumAmount = 0;
    private int cumMajorCollectAmount = 0;
    private int cumMinorCollectAmount = 0;
    /**
     * Times are float, so small additions to a large cumulative time lose precision as the total
     * grows.
     */
    private float cumTime = 0;
    private float cumMarkTime = 0;
    private float cumSweepTime = 0;
    private float cumCompactionTime = 0;
    private float cumPercent = 0;
    private float cumSegmentTime = 0;
    private float cumMajorCollectTime = 0;
    private float cumMinorCollectTime = 0;
    // These hold other information about this update.
    private long segmentLength = 0; // the length of this update
    private long segmentStartTime = 0; // the time that this update started
    private long segmentEndTime = 0;  // the time that this update ended
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean multipleSessions = false;

    /**
     * Gets the JVMType.
     * @return Returns the JVMType.
     */
    public int getJVMType()
    {
        return JVMType;
    }
    /**
     * Sets the JVMType.
     * @param type The JVMType to set.
     */
    public void setJVMType(int type)
    {
        JVMType = type;
    }
    /**
     * Gets the cumAmount.
     * @return Returns the cumAmount.
     */
    public int getCumAmount()
    {
        return cumAmount;
    }
    /**
     * Sets the cumAmount.
     * @param cumAmount The cumAmount to set.
     */
    public void setCumAmount(int cumAmount)
    {
        this.cumAmount = cumAmount;
    }
    /**
     * Gets the cumGCCount.
     * @return Returns the cumGCCount.
     */
    public int getCumGCCount()
    {
        return cumGCCount;
    }
    /**
     * Sets the cumGCCount.
     * @param cumGCCount The cumGCCount to set.
     */
    public void setCumGCCount(int cumGCCount)
    {
        this.cumGCCount = cumGCCount;
    }
    /**
     * Gets the cumPercent.
     * @return Returns the cumPercent.
     */
    public float getCumPercent()
    {
        return cumPercent;
    }
    /**
     * Sets the cumPercent.
     * @param cumPercent The cumPercent to set.
     */
    public void setCumPercent(float cumPercent)
    {
        this.cumPercent = cumPercent;
    }
    /**
     * Gets the cumTime.
     * @return Returns the cumTime.
     */
    public float getCumTime()
    {
        return cumTime;
    }
    /**
     * Sets the cumTime.
     * @param cumTime The cumTime to set.
     */
    public void setCumTime(float cumTime)
    {
        this.cumTime = cumTime;
    }
    /**
     * Gets the netAmount.
     * @return Returns the netAmount.
     */
    public int getNetAmount()
    {
        return netAmount;
    }
    /**
     * Sets the netAmount.
     * @param netAmount The netAmount to set.
     */
    public void setNetAmount(int netAmount)
    {
        this.netAmount = netAmount;
    }
    /**
     * Gets the netGCCount.
     * @return Returns the netGCCount.
     */
    public int getNetGCCount()
    {
        return netGCCount;
    }
    /**
     * Sets the netGCCount.
     * @param netGCCount The netGCCount to set.
     */
    public void setNetGCCount(int netGCCount)
    {
        this.netGCCount = netGCCount;
    }
    /**
     * Gets the netPercent.
     * @return Returns the netPercent.
     */
    public float getNetPercent()
    {
        return netPercent;
    }
    /**
     * Sets the netPercent.
     * @param netPercent The netPercent to set.
     */
    public void setNetPercent(float netPercent)
    {
        this.netPercent = netPercent;
    }
    /**
     * Gets the netTime.
     * @return Returns the netTime.
     */
    public float getNetTime()
    {
        return netTime;
    }
    /**
     * Sets the netTime.
     * @param netTime The netTime to set.
     */
    public void setNetTime(float netTime)
    {
        this.netTime = netTime;
    }
    /**
     * Gets the cumSegmentTime.
     * @return Returns the cumSegmentTime.
     */
    public float getCumSegmentTime()
    {
        return cumSegmentTime;
    }
    /**
     * Sets the cumSegmentTime.
     * @param cumSegmentTime The cumSegmentTime to set.
     */
    public void setCumSegmentTime(float cumSegmentTime)
    {
        this.cumSegmentTime = cumSegmentTime;
    }
    /**
     * Gets the netSegmentTime.
     * @return Returns the netSegmentTime.
     */
    public float getNetSegmentTime()
    {
        return netSegmentTime;
    }
    /**
     * Sets the netSegmentTime.
     * @param netSegmentTime The netSegmentTime to set.
     */
    public void setNetSegmentTime(float netSegmentTime)
    {
        this.netSegmentTime = netSegmentTime;
    }
    /**
     * Gets the segmentLength.
     * @return Returns the segmentLength.
     */
    public long getSegmentLength()
    {
        return segmentLength;
    }
    /**
     * Sets the segmentLength.
     * @param segmentLength The segmentLength to set.
     */
    public void setSegmentLength(long segmentLength)
    {
        this.segmentLength = segmentLength;
    }
    /**
     * Gets the segmentEndTime.
     * @return Returns the segmentEndTime.
     */
    public long getSegmentEndTime()
    {
        return segmentEndTime;
    }
    /**
     * Sets the segmentEndTime.
     * @param segmentEndTime The segmentEndTime to set.
     */
    public void setSegmentEndTime(long segmentEndTime)
    {
        this.segmentEndTime = segmentEndTime;
    }
    /**
     * Gets the segmentStartTime.
     * @return Returns the segmentStartTime.
     */
    public long getSegmentStartTime()
    {
        return segmentStartTime;
    }
    /**
     * Sets the segmentStartTime.
     * @param segmentStartTime The segmentStartTime to set.
     */
    public void setSegmentStartTime(long segmentStartTime)
    {
        this.segmentStartTime = segmentStartTime;
    }
    /**
     * Gets the cumMajorCollectAmount.
     * @return Returns the cumMajorCollectAmount.
     */
    public int getCumMajorCollectAmount()
    {
        return cumMajorCollectAmount;
    }
    /**
     * Sets the cumMajorCollectAmount.
     * @param cumMajorCollectAmount The cumMajorCollectAmount to set.
     */
    public void setCumMajorCollectAmount(int cumMajorCollectAmount)
    {
        this.cumMajorCollectAmount = cumMajorCollectAmount;
    }
    /**
     * Gets the cumMajorCollectCount.
     * @return Returns the cumMajorCollectCount.
     */
    public int getCumMajorCollectCount()
    {
        return cumMajorCollectCount;
    }
    /**
     * Sets the cumMajorCollectCount.
     * @param cumMajorCollectCount The cumMajorCollectCount to set.
     */
    public void setCumMajorCollectCount(int cumMajorCollectCount)
    {
        this.cumMajorCollectCount = cumMajorCollectCount;
    }
    /**
     * Gets the cumMajorCollectTime.
     * @return Returns the cumMajorCollectTime.
     */
    public float getCumMajorCollectTime()
    {
        return cumMajorCollectTime;
    }
    /**
     * Sets the cumMajorCollectTime.
     * @param cumMajorCollectTime The cumMajorCollectTime to set.
     */
    public void setCumMajorCollectTime(float cumMajorCollectTime)
    {
        this.cumMajorCollectTime = cumMajorCollectTime;
    }
    /**
     * Gets the cumMinorCollectAmount.
     * @return Returns the cumMinorCollectAmount.
     */
    public int getCumMinorCollectAmount()
    {
        return cumMinorCollectAmount;
    }
    /**
     * Sets the cumMinorCollectAmount.
     * @param cumMinorCollectAmount The cumMinorCollectAmount to set.
     */
    public void setCumMinorCollectAmount(int cumMinorCollectAmount)
    {
        this.cumMinorCollectAmount = cumMinorCollectAmount;
    }
    /**
     * Gets the cumMinorCollectCount.
     * @return Returns the cumMinorCollectCount.
     */
    public int getCumMinorCollectCount()
    {
        return cumMinorCollectCount;
    }
    /**
     * Sets the cumMinorCollectCount.
     * @param cumMinorCollectCount The cumMinorCollectCount to set.
     */
    public void setCumMinorCollectCount(int cumMinorCollectCount)
    {
        this.cumMinorCollectCount = cumMinorCollectCount;
    }
    /**
     * Gets the cumMinorCollectTime.
     * @return Returns the cumMinorCollectTime.
     */
    public float getCumMinorCollectTime()
    {
        return cumMinorCollectTime;
    }
    /**
     * Sets the cumMinorCollectTime.
     * @param cumMinorCollectTime The cumMinorCollectTime to set.
     */
    public void setCumMinorCollectTime(float cumMinorCollectTime)
    {
        this.cumMinorCollectTime = cumMinorCollectTime;
    }
    /**
     * Gets the netMajorCollectAmount.
     * @return Returns the netMajorCollectAmount.
     */
    public int getNetMajorCollectAmount()
    {
        return netMajorCollectAmount;
    }
    /**
     * Sets the netMajorCollectAmount.
     * @param netMajorCollectAmount The netMajorCollectAmount to set.
     */
    public void setNetMajorCollectAmount(int netMajorCollectAmount)
    {
        this.netMajorCollectAmount = netMajorCollectAmount;
    }
    /**
     * Gets the netMajorCollectCount.
     * @return Returns the netMajorCollectCount.
     */
    public int getNetMajorCollectCount()
    {
        return netMajorCollectCount;
    }
    /**
     * Sets the netMajorCollectCount.
     * @param netMajorCollectCount The netMajorCollectCount to set.
     */
    public void setNetMajorCollectCount(int netMajorCollectCount)
    {
        this.netMajorCollectCount = netMajorCollectCount;
    }
    /**
     * Gets the netMajorCollectTime.
     * @return Returns the netMajorCollectTime.
     */
    public float getNetMajorCollectTime()
    {
        return netMajorCollectTime;
    }
    /**
     * Sets the netMajorCollectTime.
     * @param netMajorCollectTime The netMajorCollectTime to set.
     */
    public void setNetMajorCollectTime(float netMajorCollectTime)
    {
        this.netMajorCollectTime = netMajorCollectTime;
    }
    /**
     * Gets the netMinorCollectAmount.
     * @return Returns the netMinorCollectAmount.
     */
    public int getNetMinorCollectAmount()
    {
        return netMinorCollectAmount;
    }
    /**
     * Sets the netMinorCollectAmount.
     * @param netMinorCollectAmount The netMinorCollectAmount to set.
     */
    public void setNetMinorCollectAmount(int netMinorCollectAmount)
    {
        this.netMinorCollectAmount = netMinorCollectAmount;
    }
    /**
     * Gets the netMinorCollectCount.
     * @return Returns the netMinorCollectCount.
     */
    public int getNetMinorCollectCount()
    {
        return netMinorCollectCount;
    }
    /**
     * Sets the netMinorCollectCount.
     * @param netMinorCollectCount The netMinorCollectCount to set.
     */
    public void setNetMinorCollectCount(int netMinorCollectCount)
    {
        this.netMinorCollectCount = netMinorCollectCount;
    }
    /**
     * Gets the netMinorCollectTime.
     * @return Returns the netMinorCollectTime.
     */
    public float getNetMinorCollectTime()
    {
        return netMinorCollectTime;
    }
    /**
     * Sets the netMinorCollectTime.
     * @param netMinorCollectTime The netMinorCollectTime to set.
     */
    public void setNetMinorCollectTime(float netMinorCollectTime)
    {
        this.netMinorCollectTime = netMinorCollectTime;
    }
    
	/**
	 * @return Returns the cumCompactionTime.
	 */
	public float getCumCompactionTime() {
		return cumCompactionTime;
	}
	/**
	 * @param cumCompactionTime The cumCompactionTime to set.
	 */
	public void setCumCompactionTime(float cumCompactionTime) {
		this.cumCompactionTime = cumCompactionTime;
	}
	/**
	 * @return Returns the cumMarkTime.
	 */
	public float getCumMarkTime() {
		return cumMarkTime;
	}
	/**
	 * @param cumMarkTime The cumMarkTime to set.
	 */
	public void setCumMarkTime(float cumMarkTime) {
		this.cumMarkTime = cumMarkTime;
	}
	/**
	 * @return Returns the cumSweepTime.
	 */
	public float getCumSweepTime() {
		return cumSweepTime;
	}
	/**
	 * @param cumSweepTime The cumSweepTime to set.
	 */
	public void setCumSweepTime(float cumSweepTime) {
		this.cumSweepTime = cumSweepTime;
	}
	
	/**
	 * @return Returns the netCompactionTime.
	 */
	public float getNetCompactionTime() {
		return netCompactionTime;
	}
	/**
	 * @param netCompactionTime The netCompactionTime to set.
	 */
	public void setNetCompactionTime(float netCompactionTime) {
		this.netCompactionTime = netCompactionTime;
	}
	/**
	 * @return Returns the netMarkTime.
	 */
	public float getNetMarkTime() {
		return netMarkTime;
	}
	/**
	 * @param netMarkTime The netMarkTime to set.
	 */
	public void setNetMarkTime(float netMarkTime) {
		this.netMarkTime = netMarkTime;
	}
	/**
	 * @return Returns the netSweepTime.
	 */
	public float getNetSweepTime() {
		return netSweepTime;
	}
	/**
	 * @param netSweepTime The netSweepTime to set.
	 */
	public void setNetSweepTime(float netSweepTime) {
		this.netSweepTime = netSweepTime;
	}

    /**
	 * @return Returns the multipleSessions.
	 */
	public boolean isMultipleSessions() {
		return multipleSessions;
	}
	/**
	 * @param multipleSessions The multipleSessions to set.
	 */
	public void setMultipleSessions(boolean multipleSessions) {
		this.multipleSessions = multipleSessions;
	}

	

	/**
     * Constructor - resets the statistics
     */
    public GCStat ()
    {
        // Only netCompactionTime among the net fields is reset here; the other net fields keep
        // their field initializers, which are also 0, so a new object starts with every statistic
        // at zero.
        netCompactionTime = 0;
		cumGCCount = 0;
		cumMajorCollectCount = 0;
		cumMinorCollectCount = 0;
		cumAmount = 0;
		cumMajorCollectAmount = 0;
		cumMinorCollectAmount = 0;
		cumTime = 0;
		cumMarkTime = 0;
		cumSweepTime = 0;
		cumCompactionTime = 0;
		cumPercent = 0;
		cumSegmentTime = 0;
		cumMajorCollectTime = 0;
		cumMinorCollectTime = 0;
		// The segment fields describe a single update, not a running sum, so they are set with
		// setters rather than added to.
		segmentLength = 0; // the length of this update
		segmentStartTime = 0; // the time that this update started
		segmentEndTime = 0;  // the time that this update ended
		multipleSessions = false;
    }
    
    // These routines are used to add new values to the current values

    /**
     * Adds the Time value to the totals.
     * @param addTime The value to add
     */
    public void addNetTime(float addTime)
    {
        // Every addNet method feeds both the net and the cumulative total, so calling addCum for
        // the same value as well would count it twice.
        netTime += addTime;
        cumTime += addTime;
    }
    /**
     * Adds the Minor Collect Time value to the totals.
     * @param addTime The value to add
     */
    public void addNetMinorCollectTime(float addTime)
    {
        netMinorCollectTime += addTime;
        cumMinorCollectTime += addTime;
    }
    /**
     * Adds the Major Collect Time value to the totals.
     * @param addTime The value to add
     */
    public void addNetMajorCollectTime(float addTime)
    {
        netMajorCollectTime += addTime;
        cumMajorCollectTime += addTime;
    }
    /**
     * Adds the Mark Time value to the totals.
     * @param addTime The value to add
     */
    public void addNetMarkTime(float addTime)
    {
        netMarkTime += addTime;
        cumMarkTime += addTime;
    }
    /**
     * Adds the Sweep Time value to the totals.
     * @param addTime The value to add
     */
    public void addNetSweepTime(float addTime)
    {
        netSweepTime += addTime;
        cumSweepTime += addTime;
    }
    /**
     * Adds the Compaction Time value to the totals.
     * @param addTime The value to add
     */
    public void addNetCompactionTime(float addTime)
    {
        netCompactionTime += addTime;
        cumCompactionTime += addTime;
    }
    /**
     * Adds the Count value to the totals.
     * @param addCount The value to add
     */
    public void addNetCount(int addCount)
    {
        netGCCount += addCount;
        cumGCCount += addCount;
    }
    /**
     * Adds the Minor Collect Count value to the totals.
     * @param addCount The value to add
     */
    public void addNetMinorCollectCount(int addCount)
    {
		netMinorCollectCount += addCount;
		cumMinorCollectCount += addCount;
    }
    /**
     * Adds the Major Collect Count value to the totals.
     * @param addCount The value to add
     */
    public void addNetMajorCollectCount(int addCount)
    {
		netMajorCollectCount += addCount;
		cumMajorCollectCount += addCount;
    
    }
    /**
     * Adds the Amount value to the totals.
     * @param addAmount The value to add
     */
    public void addNetAmount(int addAmount)
    {
        netAmount += addAmount;
        cumAmount += addAmount;
    }
    /**
     * Adds the Minor  Amount value to the totals.
     * @param addAmount The value to add
     */
    public void addNetMinorAmount(int addAmount)
    {
        netMinorCollectAmount += addAmount;
        cumMinorCollectAmount += addAmount;
    }
    /**
     * Adds the Major Amount value to the totals.
     * @param addAmount The value to add
     */
    public void addNetMajorAmount(int addAmount)
    {
        netMajorCollectAmount += addAmount;
        cumMajorCollectAmount += addAmount;
    }
    
    /**
     * Adds the Net Segment Time value to the totals.
     * @param addTime The value to add
     */
    public void addNetSegmentTime(float addTime)
    {
        netSegmentTime += addTime;
        cumSegmentTime += addTime;
    }

    /**
     * Adds the Cumulative Time value to the total.
     * @param addTime The value to add
     */
    public void addCumTime(float addTime)
    {
        // Touches only the cumulative total; use this when a value belongs to the overall run but
        // not to the current segment.
        cumTime += addTime;
    }
    /**
     * Adds the Cumulative Minor Collect Time value to the total.
     * @param addTime The value to add
     */
    public void addCumMinorCollectTime(float addTime)
    {
        cumMinorCollectTime += addTime;
    }
    /**
     * Adds the Cumulative Major Collect Time value to the total.
     * @param addTime The value to add
     */
    public void addCumMajorCollectTime(float addTime)
    {
        cumMajorCollectTime += addTime;
    }
    /**
     * Adds the Cumulative Count value to the total.
     * @param addCount The value to add
     */
    public void addCumCount(int addCount)
    {
    	cumGCCount += addCount;
    }
    
    /**
     * Adds the Minor Collect Count value to the cumulative total.
     * @param addCount The value to add
     */
    public void addCumMinorCollectCount(int addCount)
    {
    	cumMinorCollectCount += addCount;
    }
    /**
     * Adds the Major Collect Count value to the cumulative total.
     * @param addCount The value to add
     */
    public void addCumMajorCollectCount(int addCount)
    {
    	cumMajorCollectCount += addCount;
    }
    
    /**
     * Adds the Cumulative Amount value to the total.
     * @param addAmount The value to add
     */
    public void addCumAmount(int addAmount)
    {
    	cumAmount += addAmount;
    }
    /**
     * Adds the Minor Amount value to the cumulative total.
     * @param addAmount The value to add
     */
    public void addCumMinorAmount(int addAmount)
    {
        cumMinorCollectAmount += addAmount;
    }
    /**
     * Adds the Major Amount value to the cumulative total.
     * @param addAmount The value to add
     */
    public void addCumMajorAmount(int addAmount)
    {
        cumMajorCollectAmount += addAmount;
    }
    /**
     * Adds the Cumulative Segment Time value to the total.
     * @param addTime The value to add
     */
    public void addCumSegmentTime(float addTime)
    {
    	cumSegmentTime += addTime;
    }
    /**
     * Adds the Cumulative Mark Time  to the total.
     * @param addTime The value to add
     */
    public void addCumMarkTime(float addTime)
    {
    	cumMarkTime += addTime;
    }
    /**
     * Adds the Cumulative Sweep Time  to the total.
     * @param addTime The value to add
     */
    public void addCumSweepTime(float addTime)
    {
    	cumSweepTime += addTime;
    }
    /**
     * Adds the Cumulative Compaction Time  to the total.
     * @param addTime The value to add
     */
    public void addCumCompactionTime(float addTime)
    {
    	cumCompactionTime += addTime;
    }

    /**
     * Updates the percent time used based on the times of the latest increments
     *
     */
    public void updatePercent()
    {
    	// A zero segment time would give NaN or Infinity with float division, so the percent is
    	// forced to 0 instead.
    	if (netSegmentTime != 0)
    	{
    		// Percent of the segment spent collecting, e.g. netTime 50 over netSegmentTime 1000
    		// gives 5.0. Time and segment time must share a unit, or the ratio is meaningless.
    		netPercent = (netTime / netSegmentTime) * 100;
    	}
    	else
    	{
    		netPercent = 0;
    	}
    	if (cumSegmentTime != 0)
    	{
    		// Same ratio over the whole run, e.g. cumTime 300 over cumSegmentTime 60000 gives 0.5.
    		cumPercent = cumTime / cumSegmentTime * 100;
    	}
    	else
    	{
    		cumPercent = 0;
    	}
    }
    
    /**
     * Provides the start time of this update as a pretty string
     */
    public String getSegmentStartTimeString()
    {
    	// segmentStartTime is taken as milliseconds since the epoch, as java.util.Date expects; 0
    	// prints as the epoch in the local zone.
    	Date dispStartTime = new Date(segmentStartTime);
    	// A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
    	// uses the default time zone and locale.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss z");  // e.g. 18:56:23 GMT
    	
    	return sdf.format(dispStartTime);
    }
    
    /**
     * Loads the named class.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so it can be thrown from a static
            // initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
