package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.exec.external.util.factory.ThreadLocalCharArrayFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;

/**
 * ThreadLocal, size-limited, char[] factory. Satisfies the
 * case where a char[] is needed simply to copy an existing string, normally
 * very short, or to test for a match once the string is offloaded.
 * <p> 
 * Callers are responsible for knowing what char[] has been taken from the 
 * thread-local member, and sticking with that char[] until return is needed.
 * <p>
 * Requests larger than the configured size, and requests made while the
 * thread-local char[] is already taken, are served by the central
 * CharArrayFactory.
 */
public class ThreadLocalCharArrayFactoryImpl
  extends AbstractThreadLocalFactory
  implements ThreadLocalCharArrayFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: ThreadLocalCharArrayFactoryImpl.java 596 2009-10-05 15:57:42Z jdoe $");
  private static final LogHelper oLog = new LogHelper(ThreadLocalCharArrayFactoryImpl.class);

  private final ThreadLocal mFactory = new ThreadLocal();
  private final int mArraySize;

  /**
   * Create with a char[] size given.
   * @param aOwner String identifying the class of the owner.
   * @param aArraySize Size of each char[].
   */
  public ThreadLocalCharArrayFactoryImpl(String aOwner, int aArraySize)
  {
    super(aOwner);

    mArraySize = aArraySize;
    // Each instance counts as one active thread in the shared statistics.
    ++mActiveThreadCount;
  }

  /**
   * Release an assigned char[] buffer for this thread.
   */
  public void cleanupForThisThread()
  {
    // Only an array currently held in the slot is returned; one a caller has taken out is not
    // tracked here.
    char[] array = (char[]) mFactory.get();
    if( array != null )
    {
      ++mCleanedUpThreadCount;
      CharArrayFactory.release(array);

      // The slot is emptied so a later acquire on this thread goes to the central factory.
      mFactory.set(null);
    }
  }

  /**
   * Acquire char[] with size allocated of size needed.
   * @param aDesiredSize minimum size of char[] required.
   * @return char[] acquired.
   */
  public char[] acquire(int aDesiredSize)
  {
    // Every call counts, including those served by the central factory.
    ++mAcquireCount;

    // Special case where entry arrives oversized:
    if( aDesiredSize > mArraySize )
    {
      ++mNonThreadLocalFactoryUseCount;
      // An oversized request never uses the thread-local slot, so a large array cannot sit idle in
      // it.
      return CharArrayFactory.acquire(aDesiredSize);
    }

    // The slot is empty when the thread has never released an array or its array is already taken.
    char[] array = (char[]) mFactory.get();
    if( array == null )
    {
      ++mNonThreadLocalFactoryUseCount;
      return CharArrayFactory.acquire(aDesiredSize);
    }
    
    // Remove the array from member:
    mFactory.set(null);
    // The array returned may be longer than aDesiredSize, since only arrays of at least mArraySize
    // are kept in the slot.
    return array;
  }

  /**
   * Acquire char[] with size allocated of default size.
   * @return char[] acquired.
   */
  public char[] acquire()
  {
    return acquire(mArraySize);
  }

  /**
   * Return the char[] to the thread-local slot, or to the central pool.
   * @param aArrayToReturn char[] to return. Note that the entire array 
   *   is returned. Callers wishing to shorten the array by returning 
   *   just part should use System.arraycopy() to create the trimmed array.
   */
  public void release(char[] aArrayToReturn)
  {
    // Note that undersized instances must be put into the central pool,
    //   so that they can be acquired by others in the future.
    if( (aArrayToReturn.length >= mArraySize) && (mFactory.get() == null) )
    {
        // An array of enough length goes into an empty slot for reuse on this thread; if the slot
        // is already full it goes to the central pool.
        mFactory.set(aArrayToReturn);
        return;
      
    }

    CharArrayFactory.release(aArrayToReturn);
  }
}
