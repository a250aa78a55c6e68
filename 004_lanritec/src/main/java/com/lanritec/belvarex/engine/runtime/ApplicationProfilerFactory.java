/*
 * Pools ApplicationProfiler objects through the shared object factory, with a maximum of 100
 * passed to it. Each acquire variant takes an instance from the factory and initializes it for
 * either an Executable or a bare thread. Release hands the instance back, and clearObject runs
 * destroy to drop its references and return its timers.
 */
package com.lanritec.belvarex.engine.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Factory for reusing ApplicationProfiler instances.
 *
 */
public class ApplicationProfilerFactory extends AbstractObjectFactory
{
   public static final String COPYRIGHT =
      "Copyright (c) 2006 Example Corp.";

   public static final String VERSION = ModuleVersion.register(
      "$Id: ApplicationProfilerFactory.java,v 1.4 2006/09/11 13:19:47 dev3 Exp $");

   private static final LogHelper oLog = new LogHelper(ApplicationProfilerFactory.class);
   private final static int APPLICATIONPROFILER_MAX              = 100;
   /**
    * The only instance; the private constructor forces all use through the static methods.
    */
   private final static ApplicationProfilerFactory gApplicationProfilerFactory =
      new ApplicationProfilerFactory();

   private ApplicationProfilerFactory() {
      super("ApplicationProfiler", APPLICATIONPROFILER_MAX, oLog);
   }

   public static ApplicationProfiler acquire(Executable aExecutable) {
      ApplicationProfiler xProfiler =
         (ApplicationProfiler)gApplicationProfilerFactory.acquireObject();
      // Initialization must run on every acquire, because a destroyed instance has a null thread
      // and its report would fail.
      xProfiler.initialize(aExecutable);
      return(xProfiler);
   }

   public static ApplicationProfiler acquire(PRThread aContext) {
      ApplicationProfiler xProfiler =
         (ApplicationProfiler)gApplicationProfilerFactory.acquireObject();
      // This variant leaves the executable null, so its reports add no time to any caller's
      // profiler.
      xProfiler.initialize(aContext);
      return(xProfiler);
   }

   /**
    * The caller must not use the profiler after releasing it.
    */
   public static void release(ApplicationProfiler aProfiler) {
      gApplicationProfilerFactory.releaseObject(aProfiler);
   }

   protected void clearObject(Object aProfiler) {
      ((ApplicationProfiler)aProfiler).destroy();
   }

   /**
    * Instances made here are uninitialized; only acquire sets their thread and timers.
    */
   protected Object newProduct() {
      return(new ApplicationProfiler());
   }
}
