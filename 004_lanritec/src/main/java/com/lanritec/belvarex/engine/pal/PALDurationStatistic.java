package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is used to represent statistic types that represent both PAL wall
 * time durations and CPU times under a single statistic ID.
 * 
 */

public class PALDurationStatistic extends PALStatistic
{
    /** Defines the version for this class. */
    public static final String VERSION = ModuleVersion
            .register("$Id: PALDurationStatistic.java,v 1.3 2007/03/20 22:26:13 devuser2 Exp $");

    /** Defines the copyright for this class. */
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";

    static Class cachedPALDurationStatisticClass;

    private static final LogHelper oLog = new LogHelper(cachedPALDurationStatisticClass == null ? (cachedPALDurationStatisticClass = loadClass("com.lanritec.belvarex.engine.pal.PALDurationStatistic"))
            : cachedPALDurationStatisticClass);

    /**
     * The internal name that identifies this statistic property for the wall
     * time portion of this statistic.
     */
    private String mWallTimePropertyName;

    /**
     * The internal name that identifies this statistic property for the CPU
     * time portion of this statistic.
     */
    private String mCPUPropertyName;

    /**
     * Creates the statistic, assigns it the next statistic index and adds it
     * to the global statistic list.
     */
    PALDurationStatistic(String aWallTimePropertyName, String aCPUPropertyName)
    {
        mType = Type.oDuration;
        mWallTimePropertyName = aWallTimePropertyName;
        mCPUPropertyName = aCPUPropertyName;
        // Indexes are handed out in construction order from the shared counter. The index matches
        // this statistic's place in oStatList only if nothing else adds to the list or counter in
        // between.
        mIdx = gStatCount;
        gStatCount++;
        oStatList.add(this);
    }

    /**
     * Sets the never-mutually-exclusive flag after the two-name constructor has registered the
     * statistic. Registration therefore happens exactly once.
     */
    PALDurationStatistic(String aWallTimePropertyName, String aCPUPropertyName, boolean aNeverMutuallyExclusive)
    {
        this(aWallTimePropertyName, aCPUPropertyName);
        mNeverMutuallyExclusive = aNeverMutuallyExclusive;
    }

    /**
     * Obtain the property name for the wall-time portion of this statistic.
     * Will be null if this is not a wall time statistic.
     */
    public String getWallTimePropertyName()
    {
        return mWallTimePropertyName;
    }

    /**
     * Obtain the property name for the CPU portion of this statistic. Will be
     * null if this is not a CPU time statistic.
     */
    public String getCPUPropertyName()
    {
        return mCPUPropertyName;
    }

    /**
     * Obtain a property name or names for error messages.
     * 
     * @return the first of AWalltimePropertyName or ACPUPropertyName that is
     *         not null, or AWalltimePropertyName/ACPUPropertyName if both are
     *         not null, or "" if both are null.
     */
    public String getPropertyName()
    {
        // Two names give "wall/cpu", for example "A/B". One name is returned alone, and an empty
        // string is returned when both are null.
        if (mWallTimePropertyName == null)
        {
            if (mCPUPropertyName == null)
            {
                return "";
            }
            else
            {
                return mCPUPropertyName;
            }
        }
        else if (mCPUPropertyName == null)
        {
            return mWallTimePropertyName;
        }
        return mWallTimePropertyName + "/" + mCPUPropertyName;
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, so the static logger initialiser needs no
     * checked exception handling.
     */
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
