package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedList;

public class ConclusionWrapperPool
{
  private static final String VERSION = ModuleVersion.register("$Id: ConclusionWrapperPool.java 596 2009-10-05 15:57:42Z jdoe $");
  private static final LogHelper oLog = new LogHelper(ConclusionWrapperPool.class);
  /**
   * The pool of available ConclusionWrappers.
   */
  LinkedList mConclusionWrappers;

  /**
   * Identifies the next available ConclusionWrapper.
   */
  int nextAvailableConclusionWrapper = 0;

  /**
   * The pool is filled once with this many wrappers and never grows, so at most three can be out
   * on loan at once.
   */
  final int MAX_CONCLUSION_WRAPPERS = 3;

  // Singleton
  static final ConclusionWrapperPool gInstance = new ConclusionWrapperPool();

  private ConclusionWrapperPool()
  {
    mConclusionWrappers = new LinkedList();
    for (int i = 0; i < MAX_CONCLUSION_WRAPPERS; i++)
    {
      mConclusionWrappers.add(new ConclusionWrapper());
    }
  }

  /**
   * Loans a ConclusionWrapper from the pool.
   * @return the next available ConclusionWrapper. null, if one
   * isn't available.
   */
  synchronized public ConclusionWrapper acquire()
  {
    ConclusionWrapper wrapper;

    if (mConclusionWrappers.size() > 0)
    {
      // Hands out wrappers in first-in, first-out order; release appends to the end, so recently
      // returned wrappers are reused last.
      wrapper = (ConclusionWrapper) mConclusionWrappers.removeFirst();
    }
    else
    {
      wrapper = null;
    }

    return wrapper;
  }

  /**
   * The ConclusionWrapper is no longer needed, so return it to the pool.
   */
  synchronized public void release(ConclusionWrapper aConclusionWrapper)
  {
    // Nothing checks for duplicates or for wrappers that came from elsewhere, so releasing the
    // same wrapper twice lets two callers share it.
    mConclusionWrappers.addLast(aConclusionWrapper);
  }
}
