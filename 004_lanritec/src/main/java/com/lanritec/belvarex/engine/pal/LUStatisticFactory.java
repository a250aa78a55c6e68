/*
 * Pools LUStatistic objects through one private static factory, gFactory, built on
 * AbstractObjectFactory. Callers take an object with acquire and hand it back with release. The
 * two protected overrides give the base class its way to create a fresh LUStatistic and to reset a
 * returned one. The constructor is private, so every caller shares the same pool.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory for LUStatistic
 */
public class LUStatisticFactory
  extends AbstractObjectFactory
{
  ////////////////////////////////////////////////////////////////////////
  // Class fields
  ////////////////////////////////////////////////////////////////////////
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: LUStatisticFactory.java,v 1.7 2006/09/11 13:19:48 devuser_d Exp $");

  ////////////////////////////////////////////////////////////////////////
  // Static variables
  ////////////////////////////////////////////////////////////////////////
  private static final LogHelper oLog = new LogHelper(LUStatisticFactory.class);

  ////////////////////////////////////////////////////////////////////////
  // Private class constants
  ////////////////////////////////////////////////////////////////////////
  /** maximum number of pooled LUStatistic objects */
  private static final int STATISTIC_MAX = 150;

  ////////////////////////////////////////////////////////////////////////
  // Class data
  ////////////////////////////////////////////////////////////////////////
  private static final LUStatisticFactory gFactory = new
    LUStatisticFactory();

  ////////////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////////////
  private LUStatisticFactory()
  {
    // Registers the pool under the name "LUStatistic", with STATISTIC_MAX (150) as its limit and
    // this class's LogHelper for messages.
    super("LUStatistic", STATISTIC_MAX, oLog);
  }

  ////////////////////////////////////////////////////////////////////////
  // Static public methods
  ////////////////////////////////////////////////////////////////////////
  public static LUStatistic acquire()
  {
    // The cast holds because newProduct is the only creator here and always builds an LUStatistic.
    return (LUStatistic)gFactory.acquireObject();
  }

  /**
   * Hand each acquired object back once and stop using it afterwards, since the pool may give it
   * to another caller.
   */
  public static void release(LUStatistic lu)
  {
    gFactory.releaseObject(lu);
  }

  ////////////////////////////////////////////////////////////////////////
  // Protected methods
  ////////////////////////////////////////////////////////////////////////
  protected Object newProduct() {
    return  new LUStatistic();
  }

  /**
   * The cast assumes only LUStatistic objects reach the pool, which release enforces by its
   * parameter type.
   */
  protected void clearObject(Object lu)
  {
	  ((LUStatistic)lu).clear();
  }
  
}
