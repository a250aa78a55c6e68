package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

/**
 * This class provides access to thread local variables 
 * which stores thread context
 */
public class ThreadContainer 
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    public static final LogHelper mtThreadContainerLog = new LogHelper("MTThreadContainerLogger");

    public static final String VERSION = ModuleVersion.register("$Id: ThreadContainer.java 0 2019-10-10 14:59:54Z - $");

    
    /** Thread Local variable for PRThread Thread Context */
    private static ThreadLocal mThread = new ThreadLocal() ;

    /** 
     * Get thread local variables for thread context
     * @return mThread              PRThread
     */
    public static final PRThread get()
    {
      // Returns null on a thread that never called put, or after clear.
      return (PRThread)mThread.get();
    }
    
    /** 
     * Set thread local variables for thread context
     * @param  aThread              PRThread
     */
    public static final void put(PRThread aThread)
    {
      // Rejects null so that clear() stays the only way to empty the slot.
      if (aThread == null)
      {
        throw new InvalidParameterException("aThread", "com.lanritec.belvarex.pub.context.ThreadContainer", "put(PRThread)", "cannot be null");
      }
      
      // mThread is set at class load and never reassigned, so this check always passes.
      if (mThread != null)
      {
        mThread.set(aThread);
      }
    }
    
    /** 
     * Clear thread container
     */
    public static final void clear()
    {
      if (mThread != null)
      {
        // Sets null instead of calling remove, so the thread keeps an entry whose value is null.
        mThread.set(null);
      }
    }
}
