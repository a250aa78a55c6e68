package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Statistical count value.
 * @pega.internal
 */
public final class PALCountImpl extends PALStatisticValue implements Serializable, PALCount
{

    private static final String VERSION =  ModuleVersion.register ("$Id: PALCountImpl.java 50849 2013-04-04 07:50:00Z devuser4 $");
 
    private static final long serialVersionUID = -7205569414950829715L;
    
    /**
     * The current value.
     */
    private int mCount = 0;
    
    /**
     * If set to true, add() and increment() have no effect on this instance.
     */
    private boolean mIsDummy = false;
    
    /**
     * New initialized instance.
     */
    public PALCountImpl()
    {
   		// NOP
    }

    /**
     * Allows construction of dummy objects that ignore added counts.
     * 
     * @param aIsDummy whether or not this instance is considered writable from now on
     */
    public PALCountImpl(boolean aIsDummy)
    {
    	// A dummy ignores add and increment, but clear and accumulate via add still follow the
    	// dummy flag.
    	mIsDummy = aIsDummy;
    }
    
    /**
     * Adds the passed number of counts to this value.
     *
     * @param aNum the number of entities to add to the count of this value object.
     */
    @Override
    public void add(int aNum)
    {
    	if (mIsDummy)
    	{
    		return;
    	}
        // Int addition wraps on overflow; a negative argument decreases the count.
        mCount += aNum;
    }

    /**
     * Increments the count by one.
     */
    @Override
    public void increment()
    {
    	if (mIsDummy)
    	{
    		return;
    	}
        mCount++;
    }

    /**
     * Sets the count to 0. 
     */
    @Override
    public void clear()
    {
        mCount = 0;
    }

    /**
     * Gets the current count.
     *
     * @return the count 
     */
    @Override
    public int getCount()
    {
        return mCount;
    }

    /**
     * Adds the passed value to this value object.
     * The passed value is assumed to be of same type as this object
     * and accumulate() will fail if this assumption is violated.
     *
     *@param aValue the value to add
     */
    @Override
	public void accumulate(PALStatisticValue aValue)
    {
        // Throws ClassCastException unless the argument is a PALCountImpl; a dummy target ignores
        // it.
        add(((PALCountImpl)aValue).getCount());
    }

}
