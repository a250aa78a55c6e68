/*
 * Maps class names to DeclarativeClass objects for one ruleset-list key and creates each on first
 * request, so a name yields the same instance until clear runs. Every access locks the map.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeclarativeClassesCache
{
  public static final String COPYRIGHT =
      "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: DeclarativeClassesCache.java,v 1.2 2006/04/26 21:10:15 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(DeclarativeClassesCache.class);
  private Map mDeclarativeClassesMap = new HashMap();

  DeclarativeClassesCache()
  {
    // prevent any objects outside from calling the constructor directly
  }

  public DeclarativeClass getDeclarativeClass(String aName)
  {
    DeclarativeClass declClass = null;
    synchronized (mDeclarativeClassesMap)
    {
      declClass = (DeclarativeClass) mDeclarativeClassesMap.get(aName);
      if (declClass == null)
      {
        declClass = new DeclarativeClass(aName);
        mDeclarativeClassesMap.put(aName, declClass);
      }
    }
    return declClass;
  }

  /**
   * Destroys each class before emptying the map; afterwards, a lookup builds a new
   * DeclarativeClass, so an instance a caller kept is no longer the cached one.
   */
  void clear()
  {
    synchronized (mDeclarativeClassesMap)
    {
      Iterator iterator = mDeclarativeClassesMap.values().iterator();
      while (iterator.hasNext())
      {
        DeclarativeClass declClass = (DeclarativeClass) iterator.next();
        declClass.destroy();
      }
      mDeclarativeClassesMap.clear();
    }
  }
}
