package com.lanritec.belvarex.engine.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * This class pools the ApplicationProfiler instances used to profile
 * threads of execution.
 */
public class ApplicationProfilerFactory
  extends AbstractObjectFactory
{
  /* *-----------------------------------------------------------------------
   * Constants
   * ------------------------------------------------------------------------ */
  public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ApplicationProfilerFactory.java,v 1.3 2006/05/25 18:16:46 userA Exp $");
  private static final LogHelper oLog = new LogHelper(ApplicationProfilerFactory.applicationProfilerFactoryClass == null ?
      (ApplicationProfilerFactory.applicationProfilerFactoryClass = loadClass("com.lanritec.belvarex.engine.runtime.ApplicationProfilerFactory")) : ApplicationProfilerFactory.applicationProfilerFactoryClass);
  /**
   * At most this many profilers are kept pooled; the other constructor arguments are passed
   * through to AbstractObjectFactory unchanged.
   */
  private static final int APPLICATIONPROFILER_MAX = 100;

  /* *-------------------------------------------------------------------------
   * Members
   * -------------------------------------------------------------------------- */
  private static ApplicationProfilerFactory gApplicationProfilerFactory = new ApplicationProfilerFactory();

  /* *-------------------------------------------------------------------------
   * Lifecycle
   * -------------------------------------------------------------------------- */
  public static void pzInitializeSelf() {
    // Replaces the pool, so profilers held from the old one stay with it when they are released.
    gApplicationProfilerFactory = new ApplicationProfilerFactory();
  }


  private ApplicationProfilerFactory() {
    super("ApplicationProfiler", APPLICATIONPROFILER_MAX, 200, 60000, oLog);
  }

  public void pzRemoveSelf() {
    super.removeSelf();
    // After removal acquire and release would hit a null factory until pzInitializeSelf runs
    // again.
    gApplicationProfilerFactory = null;
  }

  /* *-------------------------------------------------------------------------
   * Methods
   * -------------------------------------------------------------------------- */
  public static ApplicationProfiler acquire(Executable aExecutable) {
    // Pooled instances are reused, so initialize must reset every field that an earlier use may
    // have changed.
    ApplicationProfiler sProfiler = (ApplicationProfiler)gApplicationProfilerFactory.acquireObject();
    sProfiler.initialize(aExecutable);
    return sProfiler;
  }

  public static ApplicationProfiler acquire(PRThread aContext) {
    ApplicationProfiler sProfiler = (ApplicationProfiler)gApplicationProfilerFactory.acquireObject();
    sProfiler.initialize(aContext);
    return sProfiler;
  }

  public static void release(ApplicationProfiler aProfiler) {
    gApplicationProfilerFactory.releaseObject(aProfiler);
  }

  /**
   * Runs when a profiler comes back to the pool, releasing its timers and dropping its thread and
   * executable references.
   */
  protected void clearObject(Object aProfiler) {
    ((ApplicationProfiler)aProfiler).destroy();
  }

  protected Object newProduct() {
    return new ApplicationProfiler();
  }

  /* *-----------------------------------------------------------------------
   * Generated Utility Methods
   * ------------------------------------------------------------------------ */
  static Class applicationProfilerFactoryClass;
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
