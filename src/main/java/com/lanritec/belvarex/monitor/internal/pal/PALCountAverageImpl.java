package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.PALCountAverage;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A base class to contain the average of counts since the PALStatAverage type statistic is in its nature an
 * average over counts we need to write some glue code for a scheme that
 * <ol>
 *   <li> tracks counts of counts taken at certain events per time unit </li>
 *   <li> reporting average of certain data over that count.</li>
 * </ol>
 * This class provides the scheme for the first, anyone using this class further needs to provide a scheme for
 * <ol>
 *    <li> counting counts and using addCountToAverage() </li>
 *    <li> reporting averages via getAverage()</li>
 * </ol>
 *
 * @pega.internal
 */
public final class PALCountAverageImpl extends PALStatisticValue implements Serializable, PALCountAverage
{
    private static final String VERSION =  ModuleVersion.register ("$Id: PALCountAverageImpl.java 50849 2013-04-04 07:50:00Z devuser4 $");
    
    private static final long serialVersionUID = 138908472230461386L;

    /** The sum of all values that have been passed to addCountToAverage() see addCountToAverage() */ 
    private long mSum = 0;

    /** The number of counts we have */
    private int mCount = 0;
    
    /**
     * If set to true, addCountToAverage() has no effect on this instance.
     */
    private boolean mIsDummy = false;

    /**
     * New initialized instance.
     */
    public PALCountAverageImpl()
    {
    	// NOP
    }

    /**
     * Allows construction of dummy objects that ignore reported counts.
     * 
     * @param aIsDummy
     *            whether or not this instance is considered writable from now on
     */
    public PALCountAverageImpl(boolean aIsDummy)
    {
    	// A dummy never records samples, but clear and accumulate still change it.
    	mIsDummy = aIsDummy;
    }
    
    /**
     * We report a new count to this object this count will be accounted in the sum over samples and bumps up the count of samples. By #getAverage()
     * being
     * 
     * SUM OVER COUNTS / COUNTS
     * 
     * the passed sample value will effectively be seen as a count of occurrences in averages.  E.g. #addCountToAverage( 5 ) would be represented
     * in the average as if we saw the value 1 5 times over the lifetime of the measured code. 
     *
     * @param aSample
     *            the number of counts
     */
    @Override
    public void addCountToAverage(long aSample)
    {
    	// Dummies ignore samples, so their average stays as it was.
    	if (mIsDummy)
    	{
    		return;
    	}
        mSum += aSample;
        // Counts samples, not the total; adding 5 then 3 gives sum 8, count 2 and average 4.
        mCount ++;
    }

    /**
     * The average over all counts. If none was reported an average of 0 will be returned.
     *
     * @return the average of counts
     */
    @Override
    public long getAverage()
    {
        // Avoids division by zero when no sample has been added.
        if (mCount == 0)
        {
            return 0;
        }
        else
        {
            // Integer division truncates; sum 7 over count 2 gives 3.
            return mSum/mCount;
        }
    }

    /**
     * Clears the object for reuse.
     *
     */
    @Override
    public void clear()
    {
        mSum = 0;
        mCount = 0;
    }

    /**
     * Accumulates two PALCountAverages into one.  The result in this PALCountAverage will be
     * the sum of both provided.
     * 
     * NOTE: accumulating a CountAverage with count = 0 and sum = 0 leaves this average
     * unchanged.
     *
     * @param aValue the Count to add
     */
    @Override
    public void accumulate(PALStatisticValue aValue)
    {
        // Merges sum and count, also for a dummy.
        mSum += ((PALCountAverageImpl)aValue).mSum;
        mCount += ((PALCountAverageImpl)aValue).mCount;
    }

    /**
     * Getter for sum value.
     * @return
     *          the sum value
     */
    @Override
    public long getSum() {
        return mSum;
    }

    /**
     * Getter for count value.
     * @return
     *          the count value
     */
    @Override
    public int getCount() {
        return mCount;
    }

}
