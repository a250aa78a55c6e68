package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.exec.external.util.factory.ThreadLocalIntArrayFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;

/**
 *  Int array factory that keeps one array per thread.
 *  
 *  How it works:
 *  
 *  Each thread is given a thread-local to hold an array, and
 *  when a thread acquires, it always leaves the thread-local
 *  empty and knows it has ownership.  If a thread in the 
 *  meantime can't find an array to release-back to, then it simply
 *  relinquishes it to the general IntArrayFactory.
 */
public class ThreadLocalIntArrayFactoryImpl extends AbstractThreadLocalFactory implements ThreadLocalIntArrayFactory
{
    /** The Copyright String. */
    public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software";
    public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalIntArrayFactoryImpl.java 0 2019-10-10 14:59:04Z - $");
    
    private static final LogHelper oLog = new LogHelper( ThreadLocalIntArrayFactoryImpl.class );
	private final ThreadLocal mFactory = new ThreadLocal();
	
	private final int mArraySize;
	
    public ThreadLocalIntArrayFactoryImpl(String aOwner, int aArraySize)
    {
        super( aOwner );
        mArraySize=aArraySize;    	
    	mActiveThreadCount++;
    }


    public void cleanupForThisThread()
    {    	
    	int[] solo = (int[]) mFactory.get();
    	if (solo!=null)
    	{
    		mCleanedUpThreadCount++;
    		IntArrayFactory.release(solo);
            mFactory.set(null);
    	}
    }

    public int[] acquire(int aDesiredSize)
    {
    	mAcquireCount++;
    	
    	// If too big get from global factory
    	if (aDesiredSize>mArraySize)
    	{
    		mNonThreadLocalFactoryUseCount++;
    		return	IntArrayFactory.acquire(aDesiredSize);
    	}		
    	
    	// Get the thread local
		int[] solo = (int[]) mFactory.get();
		
		//None, take from normal pool
		if (solo==null)
		{
			// get it from global pool
			mNonThreadLocalFactoryUseCount++;
			// Unlike the char variant, this always takes a full mArraySize array, so the array can
			// be cached again on release.
			return	IntArrayFactory.acquire(mArraySize);
		}
		
		// Clearing the slot before returning keeps the array from being handed out twice on this
		// thread.
		mFactory.set(null); //Now this thread is the sole owner of this int array
		
		// Return solo
		return solo;
    }
    
    public int[] acquire()
    {
    	return acquire(mArraySize);
    }

    
    public void release(int[] aArrayToReturn)
    {
    	// Arrays shorter than mArraySize, or any release while the slot is full, go to the global
    	// pool. This keeps the cache to one array of at least full size.
    	if (aArrayToReturn.length<mArraySize || mFactory.get()!=null)
    	{
    		IntArrayFactory.release(aArrayToReturn);
    	}
    	else
    	{
    		mFactory.set(aArrayToReturn);
    	}
    }

}
