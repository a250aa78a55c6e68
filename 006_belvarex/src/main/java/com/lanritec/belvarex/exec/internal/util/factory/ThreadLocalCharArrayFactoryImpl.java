package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.exec.external.util.factory.ThreadLocalCharArrayFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;

/**
 *  Char array factory that keeps one array per thread.
 *  
 *  How it works:
 *  
 *  Each thread is given a thread-local to hold an array, and
 *  when a thread acquires, it always leaves the thread-local
 *  empty and knows it has ownership.  If a thread in the 
 *  meantime can't find an array to release-back to, then it simply
 *  relinquishes it to the general CharArrayFactory.
 */
public class ThreadLocalCharArrayFactoryImpl extends AbstractThreadLocalFactory implements ThreadLocalCharArrayFactory
{
    /** The Copyright String. */
    public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software";
    public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalCharArrayFactoryImpl.java 0 2019-10-10 14:59:04Z - $");
    
    private static final LogHelper oLog = new LogHelper( ThreadLocalCharArrayFactoryImpl.class );
	/**
	 * Holds at most one cached array for each thread. An empty slot means the array was handed out
	 * or never stored.
	 */
	private final ThreadLocal mFactory = new ThreadLocal();
	
	private final int mArraySize;
	
	
    public ThreadLocalCharArrayFactoryImpl(String aOwner, int aArraySize)
    {
        super( aOwner );
        mArraySize=aArraySize;
    	mActiveThreadCount++;
    }


    public void cleanupForThisThread()
    {
    	// get the local copy and release.
    	
    	char[] solo = (char[]) mFactory.get();
    	if (solo !=null )
    	{
    		mCleanedUpThreadCount++;
    		// Gives the cached array to the global pool so it is kept after the thread ends.
    		CharArrayFactory.release(solo);
            mFactory.set(null);
    	}
    }

    public char[] acquire(int aDesiredSize)
    {
    	mAcquireCount++;
    	
    	// If too big get from global factory
    	if (aDesiredSize>mArraySize)
    	{
    		mNonThreadLocalFactoryUseCount++;
    		return	CharArrayFactory.acquire(aDesiredSize);
    	}		
    	
    	// Get the thread local
		char[] solo = (char[]) mFactory.get();
		
		//None, take from normal pool
		if (solo==null)
		{
			// get it from global pool
			mNonThreadLocalFactoryUseCount++;
			// Takes an array of the requested size, which may be smaller than mArraySize. release
			// sends any such array to the global pool.
			return	CharArrayFactory.acquire(aDesiredSize);
		}
		
		// Clearing the slot before returning keeps the array from being handed out twice on this
		// thread.
		mFactory.set(null); //Now this thread is the sole owner of this char array
		
		// Return solo
		return solo;
    }
    
    public char[] acquire()
    {
    	return acquire(mArraySize);
    }

    
    public void release(char[] aArrayToReturn)
    {
    	// Arrays shorter than mArraySize, or any release while the slot is full, go to the global
    	// pool. This keeps the cache to one array of at least full size.
    	if (aArrayToReturn.length<mArraySize || mFactory.get()!=null)
    	{
    		CharArrayFactory.release(aArrayToReturn);
    	}
    	else
    	{
    		mFactory.set(aArrayToReturn);
    	}
    }

}
