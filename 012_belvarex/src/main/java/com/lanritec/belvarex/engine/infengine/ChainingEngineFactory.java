package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Pools ChainingEngine instances so callers reuse them instead of constructing one per request.
 */
public class ChainingEngineFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT =
      "Copyright (c) 2004  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: ChainingEngineFactory.java,v 1.6 2006/04/26 21:10:14 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(ChainingEngineFactory.class);
  private static final int  MAX  = 50;  // Pool capacity
  private static final String TYPE = "ChainingEngine";
  private static ChainingEngineFactory gFactory = new ChainingEngineFactory();

  private ChainingEngineFactory()
  {
   // Pool of at most MAX engines; the remaining sizing and timeout arguments go to the base
   // factory.
   super(TYPE,MAX,100,60000, oLog);
  }

  public static void pzInitializeSelf()
  {
    gFactory = new ChainingEngineFactory();
  }

  public void pzRemoveSelf()
  {
    super.removeSelf();
    // After removal the static factory is null, so acquire and release fail until pzInitializeSelf
    // runs again.
    gFactory = null;
  }


  /**
   * Get a transient chaining engine with the given PublicAPI set
   * @return an ChainingEngine
   */
  public static ChainingEngine acquire( PublicAPI aTools )
  {
    // Pooled engines come back cleared and uninitialized, so initialize must run before the engine
    // is handed out.
    ChainingEngine ce = (ChainingEngine)gFactory.acquireObject();
    ce.initialize(aTools);
    return ce;
  }
  /**
   * Return a transient chaining engine
   */
  public static void release(ChainingEngine ce)
  {
   // Engines must be returned here once done, or the pool runs dry; the factory clears them on
   // release.
   gFactory.releaseObject(ce);
  }

  /**
   * This method does NOT initialize the newly constructed ChainingEngine.
   * This MUST be done by the caller.
   */
  protected Object newProduct()
  {
    return new ChainingEngine();
  }
  protected void clearObject(Object ce)
  {
    ((ChainingEngine)ce).clear();
  }

}
