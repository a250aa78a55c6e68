/*
 * Pools the ApplicationProfilerImpl instances used to profile threads. Each pool holds up to 100
 * of them and works through AbstractObjectFactory. acquire takes an object from the pool and
 * initializes it with an executable or a thread. release hands it back, and the pool destroys it
 * through clearObject. The one shared factory lives in a static field: pzInitializeSelf replaces
 * it and pzRemoveSelf sets it to null.
 */
package com.lanritec.belvarex.monitor.internal.runtime;

import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.monitor.external.runtime.IApplicationProfilerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * This class pools the ApplicationProfiler instances used to profile
 * threads of execution.
 */
public class ApplicationProfilerFactory
  extends AbstractObjectFactory implements IApplicationProfilerFactory
{
  /* *-----------------------------------------------------------------------
   * Constants
   * ------------------------------------------------------------------------ */
  public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ApplicationProfilerFactory.java,v 1.3 2006/05/25 18:16:46 userA Exp $");
  private static final LogHelper oLog = new LogHelper(ApplicationProfilerFactory.applicationProfilerFactoryClass == null ?
      (ApplicationProfilerFactory.applicationProfilerFactoryClass = loadClass("com.lanritec.belvarex.monitor.internal.runtime.ApplicationProfilerFactory")) : ApplicationProfilerFactory.applicationProfilerFactoryClass);
  /**
   * Passed to the base factory as the pool limit, together with the name and the logger.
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
    gApplicationProfilerFactory = new ApplicationProfilerFactory();
  }


  /**
   * Private, so the only instances are the ones stored in gApplicationProfilerFactory.
   */
  private ApplicationProfilerFactory() {
    super("ApplicationProfiler", APPLICATIONPROFILER_MAX, oLog);
  }

  /**
   * Clears the shared static field from an instance; getInstance then returns null until
   * pzInitializeSelf runs.
   */
  public void pzRemoveSelf() {
    gApplicationProfilerFactory = null;
  }

  /* *-------------------------------------------------------------------------
   * Methods
   * -------------------------------------------------------------------------- */
  public static ApplicationProfilerFactory getInstance() {
    return gApplicationProfilerFactory;
  }

  public ApplicationProfiler acquire(IExecutable aExecutable) {
    // The cast holds because newProduct only ever creates ApplicationProfilerImpl.
    ApplicationProfilerImpl sProfiler = (ApplicationProfilerImpl)acquireObject();
    sProfiler.initialize(aExecutable);
    return sProfiler;
  }

  public ApplicationProfiler acquire(PRThread aContext) {
    ApplicationProfilerImpl sProfiler = (ApplicationProfilerImpl)acquireObject();
    sProfiler.initialize(aContext);
    return sProfiler;
  }

  public void release(ApplicationProfiler aProfiler) {
    releaseObject(aProfiler);
  }

  /**
   * Destroying releases the profiler's timers and drops its thread, so a pooled object holds
   * nothing until it is acquired again.
   */
  protected void clearObject(Object aProfiler) {
    ((ApplicationProfiler)aProfiler).destroy();
  }

  /**
   * Supplies a new, uninitialized profiler to the base factory; acquire initializes it before
   * returning it.
   */
  protected Object newProduct() {
    return new ApplicationProfilerImpl();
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
