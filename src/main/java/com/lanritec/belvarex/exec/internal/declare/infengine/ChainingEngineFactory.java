/*
 * Hands out ChainingEngine objects through one shared AbstractObjectFactory instance. Callers get
 * an engine from acquire, which initializes it with the API tools and cache manager, and return it
 * with release. The newProduct and clearObject overrides tell the base factory how to build and
 * reset an engine.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * A factory for ChainingEngines.
 */
public class ChainingEngineFactory
  extends AbstractObjectFactory
{

  private static final String VERSION = ModuleVersion.register("$Id: ChainingEngineFactory.java 13216 2011-08-18 21:35:58Z jane.doe@vendor.example $");


  private static final LogHelper oLog = new LogHelper(ChainingEngineFactory.class);

  /**
   * Passed with TYPE and the logger to the base factory constructor.
   */
  private static final int MAX = 50;

  private static final String TYPE = "ChainingEngine";

  /**
   * The constructor is private, so every acquire and release goes through this one instance.
   */
  private static final ChainingEngineFactory gFactory = new ChainingEngineFactory();

  private ChainingEngineFactory()
  {
    super(TYPE, MAX, oLog);
  }

  /**
   * Initialization happens after acquireObject, so a reused engine also gets the tools and manager
   * of the current caller.
   */
  public static ChainingEngine acquire(PublicAPI aTools, DeclarativeCacheManagerImpl aManager)
  {
    ChainingEngine ce = (ChainingEngine)gFactory.acquireObject();
    ce.initialize(aTools, aManager);
    return ce;
  }

  public static void release(ChainingEngine ce)
  {
    gFactory.releaseObject(ce);
  }

  @Override
  protected Object newProduct()
  {
    return new ChainingEngine();
  }

  /**
   * The cast assumes only objects from newProduct reach this method.
   */
  @Override
  protected void clearObject(Object ce)
  {
    ((ChainingEngine)ce).clear();
  }
}
