package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/** 
 * Counter class.
 *
 */
public final  class PALCount extends PALStatisticValue implements Serializable
{
	/**
	 * be good java citizens and define a serialVersionUID
	 */
	private static final long serialVersionUID = -7205569414950829715L;

	public static final String COPYRIGHT =
	    "Copyright (c) 2003  Example Vendor";

   public final static String VERSION = ModuleVersion.register("$Id: PALCount.java,v 1.6 2006/04/26 21:10:49 devuser Exp $");

	/** mCount class member variable */
	private int mCount=0;
	
	/**
	 * Flag to determine if this will noop all operations or not
	 */
	private boolean mIsDummy=false;

	/**
	 * This creates a PALCount that is not a dummy
	 */
	public PALCount() { }

	/**
	 * @param isDummy
	 */
	public PALCount(boolean isDummy)
	{
		this.mIsDummy=isDummy;
	}


	/**
	 * add
	 * @param num
	 */
	public void add(int num) 
	{
		// A dummy counter ignores add and increment, so getCount stays at 0 unless clear has
		// already run. Clear itself still works on a dummy.
		if (this.mIsDummy)
		{
			return;
		}
		// A negative num lowers the count, and the int wraps on overflow.
		this.mCount += num; 
	}

	/**
	 * Increment the count
	 */
	public void increment()
	{
		if (this.mIsDummy)
		{
			return;
		}
		this.mCount++; 
	}

	/**
	 * Clear the count
	 */
	public void clear()
	{
		this.mCount = 0; 
	}

	/**
	 * Get the count
	 * @return  value
	 */
	public int getCount()
	{ 
		return this.mCount; 
	}
}
