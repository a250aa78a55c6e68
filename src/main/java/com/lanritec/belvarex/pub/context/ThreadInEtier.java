package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is a class designed to allow static method, unattached to
 * a PRSessionContext, to check to see whether the current thread is
 * running in an Etier context.
 *
 */
public class ThreadInEtier
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: ThreadInEtier.java 0 2019-10-10 14:59:54Z - $");
  
  /**
   * mEtierFlag is a ThreadLocal variable which is null if the thread is not
   * running on Etier and holds the thread's PRSessionContext if it is. The
   * ThreadLocal construct with a null return on initialValue is supplied so
   * that threads which never set a session report non-Etier mode.
   */
  private static ThreadLocal mEtierFlag = 
    new ThreadLocal()
    {
      // Spells out the default null start value, so a thread that never set a session reports
      // non-Etier.
      @Override
      protected synchronized Object initialValue()
      {
        return null;
      }
    };
    
  /**
   * Returns true if the current thread is running inside an Etier. The value
   * of the Etier cannot be
   * determined unless the thread is running within an active PRSessionContext.
   * @return    true if the current thread is running in an etier
   */
  public static final boolean get()
  {
    // Etier mode is simply the presence of a session; set(null) switches it off.
    if (mEtierFlag.get() == null)
      return false;
    return true;
  }

  /**
   * Return the current session object that this thread is using. If this
   * thread was not under control of a session, return null.
   *
   * @return the current session.
   */
  public static final PRSessionContext getSession()
  {
    // Null when the thread is not in Etier; callers must check before using it.
    return (PRSessionContext) mEtierFlag.get();
  }
  
  
  /**
   * Sets the current etier session value for the current thread. If
   * the aCtx value is null, then we have exited Etier.
   * @param aCtx The PRSessionContext being set on the current thread (or null).
   */
  public static final void set( PRSessionContext aCtx )
  {
    // Per-thread only; other threads keep their own value.
    mEtierFlag.set(aCtx);
  }
}
