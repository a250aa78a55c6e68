package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

/**
 * Keeps at most one StringBuffer per thread; requests it cannot serve go to the global
 * StringBufferFactory.
 */
public class ThreadLocalStringBufferFactory extends AbstractThreadLocalFactory
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: ThreadLocalStringBufferFactory.java,v 1.1 2007/05/04 18:59:55 kbrown Exp $");

	private final ThreadLocal mFactory = new ThreadLocal();
	// The arraysize is the is the size of the one object returned.
	// User of the factory will have to make sure the stringBuffer is not used
	// more then this size.
	private final int mStringBufferSize;

	/**
	 * Each construction adds one to the active-thread count kept by the base factory.
	 */
	public ThreadLocalStringBufferFactory(String aOwner, int aStringBufferSize)
	{
		super(aOwner);
		mStringBufferSize = aStringBufferSize;
		mActiveThreadCount++;
	}

	@Override
	public void cleanupForThisThread()
	{
		StringBuffer stringBuffer = (StringBuffer) mFactory.get();
		if (null != stringBuffer)
		{
			mCleanedUpThreadCount++;
			StringBufferFactory.release(stringBuffer);
			mFactory.set(null);
		}
	}

	/**
	 * Acquire a StringBuffer from the StringBuffer factory, if it is big enough <br>
	 * Otherwise we return a StringBuffer straight for the factory. <br>
	 * The purpose of this function is to be used thread local. <br>
	 * <br>
	 * @param aDesiredSize
	 *            - when aDesiredSize is big enough and the this threads cached
	 *            StringBuffer is not null then this cached StringBuffer is
	 *            returned. Otherwise a StringBuffer from the global factory is
	 *            returned.
	 */
	public StringBuffer acquire(int aDesiredSize)
	{
		mAcquireCount++;

		// Larger requests always go to the global factory; a cached buffer is reused only for
		// requests of at most mStringBufferSize.
		if (aDesiredSize > mStringBufferSize)
		{
			mNonThreadLocalFactoryUseCount++;
			return StringBufferFactory.acquire(aDesiredSize);
		}
		else
		{
			// The size test is against the buffer's content length, not its capacity, and the
			// cached buffer always has length zero.
			StringBuffer stringBuffer = (StringBuffer) mFactory.get();
			if (null == stringBuffer)
			{
				mNonThreadLocalFactoryUseCount++;
				return StringBufferFactory.acquire(aDesiredSize);
			}
			else
			{
				// Because we are now responsible for the lifetime of this
				// StringBuffer
				mFactory.set(null);
				return stringBuffer;
			}
		}
	}

	/**
	 * Acquire a StringBuffer of the factory's buffer size. <br>
	 * The purpose of this function is to be used thread local. <br>
	 * <br>
	 * When the thread holds a cached StringBuffer that one is returned,
	 * otherwise a StringBuffer from the global factory is returned.
	 */
	public StringBuffer acquire()
	{
		return acquire(mStringBufferSize);
	}

	public void release(StringBuffer aStringBufferToReturn)
	{
		// Tests the current content length, so a buffer holding fewer characters than
		// mStringBufferSize, for example an empty one, goes to the global factory even if its
		// capacity is larger.
		if (aStringBufferToReturn.length() >= mStringBufferSize
				&& mFactory.get() == null)
		{
			// Clear the contents before caching the buffer for this thread
			aStringBufferToReturn.setLength(1);
			// The cached buffer always has length zero when a later acquire returns it.
			aStringBufferToReturn.setLength(0);
			mFactory.set(aStringBufferToReturn);
		}
		else
		{
			StringBufferFactory.release(aStringBufferToReturn);
		}
	}

	/**
	 * Returns the contents of the given StringBuffer as a String and releases
	 * the StringBuffer back to this factory.
	 */
	public String exchangeForString(StringBuffer aStringBufferToReturn)
	{
		// The String is taken before release, because release may empty the buffer or hand it to
		// another caller.
		String str = aStringBufferToReturn.substring(0, aStringBufferToReturn.length());
		this.release(aStringBufferToReturn);
        return str;
	}
}
