package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/** 
 * Counter average class.
 *
 */
public final  class PALCountAverage extends PALStatisticValue implements Serializable
{
	/**
	 * be good java citizens and define a serialVersionUID
	 */
	private static final long serialVersionUID = 138908472230461386L;

	public static final String COPYRIGHT =
	    "Copyright (c) 2003  Example Vendor";

   public final static String VERSION = ModuleVersion.register("$Id: PALCountAverage.java,v 1.6 2006/04/26 21:10:48 devuser Exp $");

	
	/** mSum. */
	private long mSum = 0;
	
	/** mCount. */
	private int mCount = 0;

	/**
	 * Flag to determine if this will noop all operations or not
	 */
	private boolean mIsDummy=false;

	/**
	 * This creates a PALCountAverage that is not a dummy
	 */
	public PALCountAverage() { }

	/**
	 * @param isDummy
	 */
	public PALCountAverage(boolean isDummy)
	{
		this.mIsDummy=isDummy;
	}


	/**
	 * @param sample
	 */
	public void addCountToAverage(long sample) 
	{
		// A dummy ignores samples, so getAverage on it always returns 0.
		if (this.mIsDummy)
		{
			return;
		}
		// The sum is a long and the count an int. Only the count could realistically wrap, after
		// about two billion samples.
		mSum += sample; 
		mCount++;
	}

	/**
	 * Get the average of the samples added so far
	 * @return  average
	 */
	public long getAverage()
	{ 
		// Check for divide by 0.
		if (mCount == 0)
		{
			// With no samples yet, the method returns 0 instead of dividing by zero.
			return 0;
		} 
		else
		{
			// This is integer division, so the result is truncated toward zero. For example, a sum
			// of 7 over 2 samples gives 3.
			return mSum/mCount; 
		}
	}

	/**
	 * Clear the sum and count
	 */
	public void clear() 
	{ 
		mSum = 0;
		mCount = 0;
	}

	  
}
