/*
 * Stores one double per LUStatName in a fixed array indexed by the enum ordinal. Arithmetic
 * helpers work across every enum value, except that pxProcessCPU is overwritten with a single
 * input's value rather than combined. getStatValues exports only nonzero entries under their PAL
 * names. getDeltaStatistic draws its result from the shared factory's pool.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.monitor.external.pal.LUStatName;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Stores LU statistic values indexed by {@link LUStatName}.
 * @pega.internal
 */
public  class LUStatisticImpl implements LUStatistic
{


    private static final String VERSION =  ModuleVersion.register ("$Id: LUStatisticImpl.java 6195 2010-09-23 22:10:30Z devuser3 $");

    /**
     * Array used to store LU statistics.
     */
    private final double[] LUStatValues;

    /**
     * Read when each instance is built; every LUStatName ordinal must be below this size, or get
     * and set throw ArrayIndexOutOfBoundsException.
     */
    private static int LUSTATSIZE = 200;


    public static LUStatistic getDeltaStatistic (LUStatistic aInitialStat, LUStatistic aFinalStat)
    {
        // calculate the delta for net stats.
        LUStatistic delta = LUStatisticFactoryImpl.getInstance().acquire();
        // Each value is final minus initial; for example, initial 3 and final 10 give 7.
        for (LUStatName index : LUStatName.values())
        {
                    double val = aFinalStat.getLUStatistic(index)
                    - aInitialStat.getLUStatistic(index);
                    delta.setLUStatistic(index, val);
        }
        //process cpu - not saved in snapshot files but sent for monitoring
        delta.setLUStatistic(LUStatName.pxProcessCPU,aFinalStat.getLUStatistic(LUStatName.pxProcessCPU));
        return delta;
    }
    
    @Override
    public double getLUStatistic(LUStatName variable)
    {
        return this.LUStatValues[variable.ordinal()];
    }

    @Override
    public void setLUStatistic(LUStatName variable, double value)
    {
        this.LUStatValues[variable.ordinal()] = value;
    }
    
    public LUStatisticImpl()
    {
       // Slots beyond the enum's ordinals stay at Java's default 0, since only enum ordinals are
       // ever written.
       LUStatValues  = new double[LUSTATSIZE];
       clear();
    }

    @Override
    public void clear()
    {

        for (LUStatName val : LUStatName.values())
        {
            setLUStatistic(val, 0);
        }
    }

    @Override
    public void takeDifference(LUStatistic aStatistic)
    {
        for (LUStatName val : LUStatName.values())
        {
            // The result is the argument minus this, not the reverse; for example, this 4 and
            // argument 9 leave 5.
            setLUStatistic (val, (aStatistic.getLUStatistic (val) - this.getLUStatistic (val)));
        }

        //process cpu - not saved in snapshot files but sent for monitoring
        setLUStatistic(LUStatName.pxProcessCPU,aStatistic.getLUStatistic(LUStatName.pxProcessCPU));
    }

    @Override
    public void add (LUStatistic aStatistic)
    {
        for (LUStatName val : LUStatName.values())
        {
            // Sums each value in place; for example, 2 and 3 give 5.
            setLUStatistic (val, (aStatistic.getLUStatistic (val) + this.getLUStatistic (val)));
        }

        //process cpu - not saved in snapshot files but sent for monitoring
        setLUStatistic(LUStatName.pxProcessCPU, aStatistic.getLUStatistic(LUStatName.pxProcessCPU));
    }
    
    @Override
    public HashMap<String, Number> getStatValues ()
    {
        HashMap<String, Number> stats = new HashMap<String, Number>();
        for (LUStatName val : LUStatName.values())
        {
            // Zero values are left out entirely. A value whose name is not flagged double is cast
            // to int, which truncates, so 2.7 is exported as 2.
            if (val.isDouble() &&  getLUStatistic(val) != 0.0)
            {
                stats.put(val.getPALName(), new Double(getLUStatistic(val)));
            }
            else if (getLUStatistic(val) != 0.0)
            {
                stats.put(val.getPALName(), new Integer((int) getLUStatistic(val)));
            }
        }
        return stats;
    }

    @Override
    public String toString ()
    {
        return MoreObjects.toStringHelper(this).omitNullValues().addValue(getStatValues()).toString();
    }

    @Override
    public int hashCode ()
    {
        // Hashes the whole array, matching equals, which compares the whole array.
        return Arrays.hashCode (LUStatValues);
    }

    @Override
    public boolean equals (Object obj)
    {
        if (obj == this)
            return true;
        return (obj instanceof LUStatisticImpl) && Arrays.equals(((LUStatisticImpl) obj).LUStatValues, LUStatValues);
    }
}
