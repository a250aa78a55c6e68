/*
 * Resolves a ruleset list against an effective date and keeps the resolved versions in one shared,
 * size-bounded LRU map. getListForDate builds a key from the date and the entries, checks the map
 * under the singleton's lock, resolves each entry outside it through the ruleset specification
 * cache and AuthorizationUtils, then stores the unmodifiable result and remembers its key.
 * clearCache, clearMostRecentElement and dumpReport lock the same singleton, so all map access is
 * serialized on it.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.authorization.IEffectiveDateListCache;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches, per ruleset list and effective date, the ruleset versions that were active on that
 * date, so that setting a list of rulesets "as of" a date resolves each entry only once.
 */
public class EffectiveDateListCacheImpl implements IEffectiveDateListCache
{
  private static final LogHelper oLog = new LogHelper(EffectiveDateListCacheImpl.class);

  private static final EffectiveDateListCacheImpl gInstance = new EffectiveDateListCacheImpl();

  /** Entries kept; the least recently used one goes first. */
  private static final int MAX_ENTRIES = PREngineProvider.getExec().getSettings().getAsInt("authorization/effectivedatelistcache/size", 100);

  /**
   * Access order (the true flag) makes get move an entry to the end, so lookups change the map too
   * and must hold the lock; with 100 entries, the 101st put drops the entry untouched for longest.
   */
  private final LinkedHashMap<String, List<String>> mCache = new LinkedHashMap<String, List<String>>(16, 0.75f, true)
  {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, List<String>> aEldest)
    {
      return size() > MAX_ENTRIES;
    }
  };

  /** Key of the entry added last. */
  private String mMostRecentKey;

  public static EffectiveDateListCacheImpl getInstance()
  {
    return gInstance;
  }

  /**
   * @param aThread the current thread
   * @param aList list property of ruleset specifications
   * @param aEffectiveAsOfDate date, yyyyMMdd
   * @return the ruleset versions active on that date, in list order; null when an entry is no
   *         valid ruleset or has no version for the date (the caller then resolves the entries
   *         one by one and reports the faulty one)
   */
  public static List<String> getListForDate(IPRThread aThread, ClipboardProperty aList, String aEffectiveAsOfDate)
  {
    if (aList == null || aEffectiveAsOfDate == null)
    {
      return null;
    }
    List<String> entries = new ArrayList<String>(aList.size());
    // The list property is indexed from 1, so entries run from 1 to size inclusive.
    for (int i = 1; i <= aList.size(); i++)
    {
      entries.add(aList.getStringValue(i));
    }
    // The key is the trimmed date, a bar and the entries' list form, e.g. "20240101|[A:01-01, B]";
    // the same entries in another order give another key.
    String key = aEffectiveAsOfDate.trim() + "|" + entries;
    synchronized (gInstance)
    {
      List<String> cached = gInstance.mCache.get(key);
      if (cached != null)
      {
        return cached;
      }
    }
    // Resolution runs outside the lock; two callers with the same key may both resolve it, and the
    // later put replaces the earlier.
    List<String> resolved = new ArrayList<String>(entries.size());
    AuthorizationUtils utils = (AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils();
    try
    {
      for (String entry : entries)
      {
        RuleSetSpecification rss = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(entry);
        RuleSetSpecification forDate = utils.getRuleSetForDate(aThread, rss, aEffectiveAsOfDate);
        if (forDate == null)
        {
          // Failures are not cached, so a list with a faulty entry is resolved again on every
          // call.
          return null;
        }
        resolved.add(forDate.toString());
      }
    }
    catch (BadRulesetException ex)
    {
      return null;
    }
    List<String> result = Collections.unmodifiableList(resolved);
    synchronized (gInstance)
    {
      gInstance.mCache.put(key, result);
      gInstance.mMostRecentKey = key;
    }
    return result;
  }

  public synchronized void clearCache()
  {
    mCache.clear();
    mMostRecentKey = null;
  }

  /**
   * Removes only the entry stored last; a second call does nothing until another list is stored,
   * and an entry already evicted is simply not found.
   */
  public synchronized void clearMostRecentElement()
  {
    if (mMostRecentKey != null)
    {
      mCache.remove(mMostRecentKey);
      mMostRecentKey = null;
    }
  }

  public synchronized void dumpReport(PrintWriter aWriter)
  {
    aWriter.println("Effective date ruleset list cache: " + mCache.size() + " of " + MAX_ENTRIES + " entries");
    for (Map.Entry<String, List<String>> entry : mCache.entrySet())
    {
      aWriter.println("  " + entry.getKey() + " -> " + entry.getValue());
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Dumped " + mCache.size() + " effective date ruleset lists");
    }
  }
}
