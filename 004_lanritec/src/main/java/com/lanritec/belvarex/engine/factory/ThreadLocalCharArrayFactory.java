package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;

// A factory that shields to one char[] off the global char[] factory, that multiple threads can access.
public class ThreadLocalCharArrayFactory extends AbstractThreadLocalFactory
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register(
			"$Id: ThreadLocalCharArrayFactory.java,v 1.4 2006/10/17 20:30:05 mjones Exp $" );

	private static final LogHelper oLog = new LogHelper(
			(null != ThreadLocalCharArrayFactory.cachedClass ) ? ThreadLocalCharArrayFactory.cachedClass :
			                         (cachedClass = loadClass("com.lanritec.belvarex.engine.factory.ThreadLocalCharArrayFactory"))
			);

	private final ThreadLocal mFactory = new ThreadLocal();
	// The arraysize is the is the size of the one object returned.
	// User of the factory will have to make sure the array is not used more then this size.
	private final int mArraySize;

	/**
	 * Each construction adds one to the active-thread count kept by the base factory.
	 */
	public ThreadLocalCharArrayFactory(String aOwner, int aArraySize)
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
		char [] array = (char[])mFactory.get();
		if (null != array)
		{
			mCleanedUpThreadCount++;
			CharArrayFactory.release(array);
			mFactory.set(null);
		}
	}

	/**
	* Acquire a char array from the char array factory, if it is big enough <br>
	* Otherwise we return a char array straight for the factory. <br>
	* The purpose of this function is to be used thread local. <br>
	* <br>
	* @param aDesiredSize - when aDesiredSize is big enough and the this threads cached char[] is not null
	*    then this cached char[] is returned. Otherwise a char[] from the global factory is returned.
    */
	public char[] acquire(int aDesiredSize) 
	{
		// Counts every call; the non-thread-local counter below tracks how many fell through to
		// the global factory.
		mAcquireCount++;
		
		// Larger requests always go to the global factory. A cached array is returned only when
		// the request is at most mArraySize, so it may be longer than requested.
		if ( aDesiredSize > mArraySize )
		{
			mNonThreadLocalFactoryUseCount++;
			return CharArrayFactory.acquire(aDesiredSize);
		} 
		else
		{
			char [] array = (char[])mFactory.get();
			if (null == array)
			{
				mNonThreadLocalFactoryUseCount++;
				return CharArrayFactory.acquire(aDesiredSize);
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
	* Acquire a char array of the factory's array size. <br>
	* The purpose of this function is to be used thread local. <br>
	* <br>
	* When the thread holds a cached char[] that one is returned,
	* otherwise a char[] from the global factory is returned.
	*/
	public char[] acquire() 
	{
		return acquire(mArraySize);
	}

	public void release(char[] aArrayToReturn)
	{
		// An array is cached only when it is at least mArraySize long and the slot is empty;
		// shorter arrays or a second array go back to the global factory. Contents are not
		// cleared.
		if ( aArrayToReturn.length>= mArraySize && mFactory.get() == null )
		{
			mFactory.set(aArrayToReturn);
		}
		else
		{
			CharArrayFactory.release(aArrayToReturn);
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
