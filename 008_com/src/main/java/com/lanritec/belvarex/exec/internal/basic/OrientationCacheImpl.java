/*
 * Keeps one shared, process-wide map from locale to component orientation, filled lazily on first
 * request for each locale. The private constructor and the static instance make getInstance the
 * only way in. The map is synchronized, but the lookup and the insert are separate calls.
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
public class OrientationCacheImpl implements OrientationCache{
  private static final String VERSION = ModuleVersion
  .register("$Id: OrientationCacheImpl.java 21147 2012-02-23 06:23:27Z DeveloperA $");

  private OrientationCacheImpl() {}
  
  private final static OrientationCacheImpl gInstance = new OrientationCacheImpl();
  public final static OrientationCacheImpl getInstance() 
  {
    return gInstance;
  }
  
  private final Map oOrientations = Collections.synchronizedMap( new HashMap() );  

  @Override
  public ComponentOrientation getOrientation(BasicLocale aLocale)
  {
    // On a miss the orientation is computed from the locale and stored. Two threads missing at
    // once may both compute it, and the later put wins.
    ComponentOrientation coRetVal = (ComponentOrientation)oOrientations.get( aLocale );
    if (coRetVal == null)
    {
      coRetVal = ComponentOrientation.getOrientation(aLocale.toLocale());
      oOrientations.put( aLocale, coRetVal );
    }
    return coRetVal;
  }  
}
