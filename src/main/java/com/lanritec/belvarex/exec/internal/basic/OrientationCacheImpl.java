/*
 * Process-wide singleton that maps each BasicLocale to its AWT ComponentOrientation, computing an
 * orientation on first request and reusing it afterwards.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.exec.external.basic.OrientationCache;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.awt.ComponentOrientation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches the component orientation for each locale.
 */
public class OrientationCacheImpl implements OrientationCache
{

  public static final String COPYRIGHT  = "Copyright (c) 2003  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: OrientationCacheImpl.java 0 2019-10-10 14:58:58Z - $");

  private  OrientationCacheImpl() {}

  private static final OrientationCacheImpl gInstance = new OrientationCacheImpl();

  public static final OrientationCacheImpl getInstance()
  {
     return gInstance;
  }

  /**
   * Each get and put is atomic, but the check-then-put in getOrientation is not. Two threads
   * missing at once may both compute and put, and the later put wins. Keys depend on BasicLocale
   * equality.
   */
  private final Map oOrientations = Collections.synchronizedMap(new HashMap());

  public ComponentOrientation getOrientation(BasicLocale aLocale)
  {
    ComponentOrientation coRetVal = (ComponentOrientation) oOrientations.get(aLocale);
    if (coRetVal == null)
    {
      coRetVal = ComponentOrientation.getOrientation(aLocale.toLocale());
      oOrientations.put(aLocale, coRetVal);
    }
    return coRetVal;
  }

}
