/*
 * Pools CpuTimer objects through one static AbstractObjectFactory instance. Callers take a timer
 * with acquire, which resets it to the zero-tick template and optionally records a fresh reading,
 * and hand it back with release. The pool creates timers through newProduct and resets them
 * through clearObject.
 */
package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * This is a factory able to produce and store reference
 * CpuTimer objects.
 */

public
class CpuTimerFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";
  public static final String VERSION   = ModuleVersion.register("$Id: CpuTimerFactory.java,v 1.7 2006/04/26 21:10:41 asmith Exp $");

  private static final LogHelper oLog = new LogHelper(CpuTimerFactory.cpuTimerFactoryClass == null ? (CpuTimerFactory.cpuTimerFactoryClass = classForName("com.lanritec.belvarex.nativeutil.CpuTimerFactory")) : CpuTimerFactory.cpuTimerFactoryClass);

  private static final int TIMER_MAX = 200;

  /**
   * Shared by all the static methods; after pzRemoveSelf sets it to null, acquire and release
   * throw NullPointerException until pzInitializeSelf replaces it.
   */
  private static CpuTimerFactory gFactory = new CpuTimerFactory();

  private CpuTimerFactory()
  {
    super("CpuTimer", TIMER_MAX, 1000, 60000, oLog);
  }

  public static void pzInitializeSelf()
  {
    gFactory = new CpuTimerFactory();
  }

  public void pzRemoveSelf()
  {
    super.removeSelf();

    gFactory = null;
  }

  public static CpuTimer acquire()
  {
    CpuTimer sb = (CpuTimer)gFactory.acquireObject();

    // Clear runs before update, so a reused timer drops any ticks left by its previous user before
    // taking the starting reading.
    sb.clear();
    sb.update();

    return(sb);
  }

  public static CpuTimer acquire(boolean aUpdate)
  {
    CpuTimer sb = (CpuTimer)gFactory.acquireObject();

    sb.clear();
    // With false, the timer comes back with zero ticks, ready to serve as an accumulator.
    if (aUpdate) sb.update();

    return(sb);
  }

  public static void release(CpuTimer sb)
  {
    gFactory.releaseObject(sb);
  }

  protected Object newProduct()
  {
    // New products already hold a reading, because the no-argument constructor calls update.
    return(new CpuTimer());
  }

  protected void clearObject(Object sb)
  {
    ((CpuTimer)sb).clear();
  }

static Class cpuTimerFactoryClass;
static Class classForName(String className) {
 try {
   return Class.forName(className);
 } catch (ClassNotFoundException e) {
   throw new NoClassDefFoundError(e.getMessage());
 }
}
}
