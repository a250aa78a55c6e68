package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;

// A factory that shields to one int[] off the global int[] factory, that multiple threads can access.
public class ThreadLocalIntArrayFactory extends AbstractThreadLocalFactory
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register(
			"$Id: ThreadLocalIntArrayFactory.java,v 1.4 2006/10/17 20:30:05 mjones Exp $" );

	private static final LogHelper oLog = new LogHelper(
			(null != ThreadLocalIntArrayFactory.cachedClass ) ? ThreadLocalIntArrayFactory.cachedClass :
			                         (cachedClass = loadClass("com.lanritec.belvarex.engine.factory.ThreadLocalIntArrayFactory"))
			);

	private final ThreadLocal mFactory = new ThreadLocal();
	// The arraysize is the is the size of the one object returned.
	// User of the factory will have to make sure the array is not used more then this size.
	private final int mArraySize;

	/**
	 * Each construction adds one to the active-thread count kept by the base factory.
	 */
	public ThreadLocalIntArrayFactory(String aOwner, int aArraySize)
	{
		super( aOwner );
		mArraySize = aArraySize;
		mActiveThreadCount++;
	}
	
	/**
	 * Hands this thread's cached array back to the global factory and clears the slot; does
	 * nothing when no array is cached.
	 */
	public void cleanupForThisThread()
	{
		int [] array = (int[])mFactory.get();
		if (null != array)
		{
			mCleanedUpThreadCount++;
			IntArrayFactory.release(array);
			mFactory.set(null);
		}
	}

	/**
	* Acquire a int array from the int array factory, if it is big enough <br>
	* Otherwise we return a int array straight for the factory. <br>
	* The purpose of this function is to be used thread local. <br>
	* <br>
	* @param aDesiredSize - when aDesiredSize is big enough and the this threads cached int[] is not null
	*    then this cached int[] is returned. Otherwise a int[] from the global factory is returned.
    */
	public int[] acquire(int aDesiredSize) 
	{
		mAcquireCount++;
		
		// Larger requests always go to the global factory. A cached array is returned only when
		// the request is at most mArraySize.
		if ( aDesiredSize > mArraySize )
		{
			mNonThreadLocalFactoryUseCount++;
			return IntArrayFactory.acquire(aDesiredSize);
		} 
		else
		{
			int [] array = (int[])mFactory.get();
			if (null == array)
			{
				mNonThreadLocalFactoryUseCount++;
				// Requests mArraySize rather than aDesiredSize, so an array obtained here is long
				// enough to be cached again by release.
				return IntArrayFactory.acquire(mArraySize);
			}
			else
			{
				// Clearing the slot means two acquires on one thread never get the same array.
				mFactory.set(null); // Because we are now responsible for the lifetime of this array
				return array;
			}
		}
	}

	/**
	* Acquire a int array of the factory's array size. <br>
	* The purpose of this function is to be used thread local. <br>
	* <br>
	* When the thread holds a cached int[] that one is returned,
	* otherwise a int[] from the global factory is returned.
	*/
	public int[] acquire() 
	{
		return acquire(mArraySize);
	}

	public void release(int[] aArrayToReturn)
	{
		// An array is cached only when it is at least mArraySize long and the slot is empty;
		// otherwise it goes back to the global factory. Contents are not cleared.
		if ( aArrayToReturn.length>= mArraySize && mFactory.get() == null )
		{
			mFactory.set(aArrayToReturn);
		}
		else
		{
			IntArrayFactory.release(aArrayToReturn);
		}
	}

	static Class cachedClass;

	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass( String aClassName )
	{
		Class oCachedClass;
		try
		{
			oCachedClass = Class.forName( aClassName );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
		return oCachedClass;
	}

    
}
