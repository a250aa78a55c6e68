package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRInterruptedException;

public abstract class ThreadImpl extends ThreadUITransaction
{
  
  private static final String VERSION = ModuleVersion.register("$Id: ThreadImpl.java 596 2009-10-05 15:57:42Z mjones $");
  
  private static final LogHelper oLog = new LogHelper(ThreadImpl.class);

  /**
   * The PRThread's own interrupt flag is checked before the Java thread's flag. Only the first of
   * these throws.
   */
  public final void serviceInterrupts ()
  {
    // only look at PRThreads "interrupt" state; don't care about whether thread container interrupted
    if (mRequestor.isInterrupted())
    {
      throw new PRInterruptedException();
    }
    // if the thread has been interrupted and the requestor doesn't know it, 
    // need to tell the requestor
    if (Thread.currentThread().isInterrupted())
    {
      mRequestor.interruptSelf();
      return;
    }
  }

  
}
