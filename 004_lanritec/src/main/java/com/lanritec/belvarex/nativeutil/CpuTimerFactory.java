package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class CpuTimerFactory extends AbstractObjectFactory
{

  // Used to record version information in the code library and make it available to the log.
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";
  public static final String VERSION   = ModuleVersion.register("$Id: CpuTimerFactory.java,v 1.8 2006/09/11 13:19:48 jdoe Exp $");

  // Used for logging and debugging
  private static final LogHelper oLog = new LogHelper(CpuTimerFactory.class);

  // Upper limit handed to the object factory for pooled timers
  private static final int TIMER_MAX = 200;

  // The only instance of this class allowed at any time
  private static final CpuTimerFactory gFactory = new CpuTimerFactory();


  private CpuTimerFactory() {
    // TIMER_MAX is the limit passed to the pooling base class for this product type.
    super("CpuTimer", TIMER_MAX, oLog);
  }


  protected Object newProduct() {
    return new CpuTimer();
  }


  public static CpuTimer acquire()
  {
    CpuTimer timer = (CpuTimer) gFactory.acquireObject();

    // Any state left from a previous user is wiped before the timer is handed out, so readings
    // never carry over.
    timer.clear();
    // This variant always takes a starting reading, so the caller gets a timer that is already
    // running.
    timer.update();
    return timer;
  }


  public static CpuTimer acquire(boolean aUpdate)
  {
    CpuTimer timer = (CpuTimer) gFactory.acquireObject();

    timer.clear();
    // With aUpdate false the timer is cleared but holds no starting reading until the caller
    // updates it.
    if (aUpdate)
      timer.update();
    return timer;
  }


  public static void release(CpuTimer timer)
  {
    gFactory.releaseObject(timer);
  }


  /**
   * Called by the pool when an object is released, so a pooled timer goes back to storage already
   * cleared.
   */
  protected void clearObject(Object timer)
  {
    ((CpuTimer) timer).clear();
  }

}
