/*
 * Adds a cooperative interruption checkpoint. serviceInterrupts throws PRInterruptedException once
 * the requestor is flagged; otherwise it copies a Java thread interrupt onto the requestor, so the
 * next check throws.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRInterruptedException;

public abstract class ThreadImpl extends ThreadUITransaction
{
  public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public final static String VERSION = ModuleVersion.register("$Id: ThreadImpl.java,v 1.4 2006/04/26 21:10:52 rroe Exp $");
  private static final LogHelper oLog = new LogHelper(ThreadImpl.class);
  /** Call check point. Ensures that there has not been an interruption. */
  public final void serviceInterrupts()
  {
    // Needs a non-null mRequestor.
    if (mRequestor.isInterrupted())
    {
      throw new PRInterruptedException();
    }
    else
    {
      // isInterrupted leaves the Java interrupt flag set.
      if (Thread.currentThread().isInterrupted())
      {
        mRequestor.interruptSelf();
      }
    }
  }
}
