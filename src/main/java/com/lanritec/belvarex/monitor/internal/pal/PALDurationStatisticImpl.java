package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatType;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A duration statistic that names a wall-time property and a CPU-time property. Each instance
 * takes the next global index and is added to the shared statistic list.
 */
public class PALDurationStatisticImpl
extends PALStatisticImpl
implements PALDurationStatistic
{
	private final static String		VERSION = ModuleVersion.register("$Id: PALDurationStatisticImpl.java 1111 2009-11-16 19:53:35Z developer2 $");
	private final static LogHelper	oLog    = new LogHelper(PALDurationStatisticImpl.class);

	private String 		mWallTimePropertyName;
	private String 		mCPUPropertyName;
	private boolean		mOverrideCpuTimerLevelSettings;	
	
	/**
	 * Constructor - internal use only!
	 * @param aWallTime - name of wall time property
	 * @param aCPUTime  - name of CPU time property
	 */
	PALDurationStatisticImpl(String aWallTime, String aCPUTime)
	{
		mType = PALStatType.oDuration;
		mWallTimePropertyName = aWallTime;
		mCPUPropertyName      = aCPUTime;
		// The index is a running count of created statistics. The read and the increment are not
		// done in one atomic step.
		mIdx = PALStatisticBaseImpl.gStatCount;
		PALStatisticBaseImpl.gStatCount++;
		PALStatisticBaseImpl.oStatList.add(this);
		mOverrideCpuTimerLevelSettings = false;
	}
	/**
	 * Constructor - internal use only!  
	 * @param aWallTime - name of wall time property
	 * @param aCPUTime  - name of CPU time property
	 * @param aNeverMutuallyExclusive - true if this timer should not follow the standard mutually exclusive rules followed by other timers
	 */
	PALDurationStatisticImpl(String aWallTime, String aCPUTime, boolean aNeverMutuallyExclusive)
	{
		this(aWallTime, aCPUTime, aNeverMutuallyExclusive, false);
	}
	
	/**
	 * Constructor - internal use only!  
	 * @param aWallTime - name of wall time property
	 * @param aCPUTime  - name of CPU time property
	 * @param aNeverMutuallyExclusive - true if this timer should not follow the standard mutually exclusive rules followed by other timers
	 * @param aOverrideCpuTimerLevelSettings - true if this timer should override the global CPU timer setting
	 */	
	PALDurationStatisticImpl(String aWallTime, String aCPUTime, boolean aNeverMutuallyExclusive, boolean aOverrideCpuTimerLevelSettings)
	{
		// Delegating to the two-argument constructor means this statistic gets its index and list
		// entry only once.
		this(aWallTime, aCPUTime);
		mNeverMutuallyExclusive = aNeverMutuallyExclusive;	
		mOverrideCpuTimerLevelSettings = aOverrideCpuTimerLevelSettings;
		
	}

	/**
	 * Returns the name of the wall time property
	 * @return name
	 */
	public String getWallTimePropertyName()	{
		return mWallTimePropertyName;
	}

	/**
	 * Returns the name of the CPU time property
	 * @return name
	 */
	public String getCPUPropertyName()	{
		return mCPUPropertyName;
	}
	
	/**
	 * Returns the combined property name
	 */
	@Override
	public String getPropertyName() {
		// Either name may be null. For example, "Wall" and "CPU" give "Wall/CPU", one null gives
		// the other name, and both null give an empty string.
		if(null == mWallTimePropertyName) {
			if(null == mCPUPropertyName) {
				return "";
			}
			return mCPUPropertyName;
		}
		else if(null == mCPUPropertyName) {
			return mWallTimePropertyName;
		}
		return mWallTimePropertyName + "/" + mCPUPropertyName;
	}

	public boolean overrideCpuTimerLevelSettings() {		
		return mOverrideCpuTimerLevelSettings;
	}
	
}
