/*
 * Keeps one process-wide map from a requestor's encoded ruleset-list-and-locale key to a
 * DeclarativeClassesCache, so requestors with the same key share declarative class lookups.
 * getDeclarativeClass reaches it through the current thread's requestor and creates the per-key
 * cache on demand, and clear empties every per-key cache and then the map. Creation and clearing
 * lock the map, while getDeclarativeClassesCache reads it without a lock.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeclarativeCache
{
  public static final String COPYRIGHT =
      "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: DeclarativeCache.java,v 1.8 2006/04/26 21:10:14 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(DeclarativeCache.class);
  /**
   * The only instance, since the constructor is private; all static methods share its map.
   */
  private static final DeclarativeCache gInstance = new DeclarativeCache();

  private Map mDeclarativeClassMap = new HashMap();

  private DeclarativeCache()
  {
    // prevent any objects outside from calling the constructor directly
  }

  /**
   * Returns null when no cache exists for the key, and never creates one.
   */
  public static DeclarativeClassesCache getDeclarativeClassesCache(String aEncodedRuleSetList)
  {
    return (DeclarativeClassesCache) gInstance.mDeclarativeClassMap.get(aEncodedRuleSetList);
  }

  static DeclarativeClassesCache createDeclarativeClassesCache(PRRequestorImpl aRequestor)
  {
    String key = aRequestor.getAuthorization().getEncodedRuleSetListAndLocale();
    DeclarativeClassesCache cache = null;
    // Checking and inserting under one lock means two threads with the same key end up sharing a
    // single cache.
    synchronized(gInstance.mDeclarativeClassMap)
    {
      cache = DeclarativeCache.getDeclarativeClassesCache(key);
      if (cache == null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("createDeclarativeClassesCache(): new entry for ruleset list: (" + aRequestor.getAuthorization().getRuleSets().getLocale() + ") " + aRequestor.getAuthorization().getRuleSets());
        }
        cache = new DeclarativeClassesCache();
        gInstance.mDeclarativeClassMap.put(key, cache);
      }
    } // synchronize
    return cache;
  }

  public static DeclarativeClass getDeclarativeClass(String aName)
  {
    DeclarativeClass declClass = null;
    PRThread thread = ThreadContainer.get();
    if (thread != null)
    {
      PRRequestorImpl requestor = (PRRequestorImpl)thread.getRequestor();
      if (requestor != null)
      {
        String encodedRuleSetList = requestor.getEncodedRuleSetList();
        // Needs a thread, a requestor and a non-empty ruleset list, or the result is null; the
        // check uses the ruleset list alone, while the cache key also includes the locale.
        if (encodedRuleSetList.length() > 0)
        {
          declClass = DeclarativeCache.createDeclarativeClassesCache(requestor).getDeclarativeClass(aName);
        }
      }
    }
    return declClass;
  }

  public static void clear()
  {
    synchronized (gInstance.mDeclarativeClassMap)
    {
      // Each per-key cache is cleared first so its DeclarativeClass objects are destroyed before
      // the map drops them.
      Iterator iterator = gInstance.mDeclarativeClassMap.values().iterator();
      while (iterator.hasNext())
      {
        DeclarativeClassesCache cache = (DeclarativeClassesCache) iterator.next();
        cache.clear();
      }
      gInstance.mDeclarativeClassMap.clear();
    }
  }
}
