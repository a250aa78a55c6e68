/*
 * Keeps conclusions in a string-keyed map that a subclass supplies through getKeyMap, and builds
 * both key access and whole-cache traversal on top of it. Each public method fetches the map again
 * from getKeyMap on every call, so the subclass decides which map is current. No locking happens
 * here, so any thread safety depends on the map the subclass returns. clear, peek and drain from
 * the interface are not implemented here and are left to concrete subclasses.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class ConclusionMemoryCacheCommon<T extends Conclusion> implements com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionMemoryCache<T>
{
  public static final String VERSION = ModuleVersion.register("$Id: ConclusionMemoryCacheCommon.java 0 2019-10-10 14:58:59Z - $");
  /**
   * Runs the action once per stored conclusion, in the map's iteration order, and ignores what it
   * returns.
   */
  public void forEachConclusion(ConclusionAction<Void,T> aAction)
  {
    Map<String,T> map = getKeyMap();
    for (T conclusion : map.values())
    {
      aAction.action(conclusion);
    }
  }
  
  /**
   * Adds up the action's per-conclusion results in an int, so a total past Integer.MAX_VALUE wraps
   * around. The action must not return null, because intValue would throw. An empty map gives 0.
   */
  public Integer sumReduce(ConclusionAction<Integer,T> aAction) 
  {
    int runningCount = 0;
    Map<String,T> map = getKeyMap();
    for (T conclusion : map.values()) 
    {
      runningCount += aAction.action(conclusion).intValue();
    }
    return Integer.valueOf(runningCount);
  }
  
  /**
   * Returns the first conclusion the predicate accepts in the map's iteration order, or null if
   * none matches or the map is empty.
   */
  public T findFirst(ConclusionAction<Boolean,T> aPredicate)
  {
    Map<String,T> map = getKeyMap();
    for (T conclusion : map.values()) 
    {
      if (aPredicate.action(conclusion).booleanValue())
      {
        return conclusion;
      }
    }
    return null;
  }

  /**
   * The HashSet is only created on the first match. With no match the shared immutable empty set
   * is returned, so callers must not add to the result. Matches that are equal by equals collapse
   * into one entry.
   */
  public Set<T> findAll(ConclusionAction<Boolean,T> aPredicate)
  {
    Set<T> answer = null;
    Map<String,T> map = getKeyMap();
    for (T conclusion : map.values()) 
    {
      if (aPredicate.action(conclusion).booleanValue())
      {
        if (answer == null) 
        {
          answer = new HashSet<T>();
        }
        answer.add(conclusion);
      }
    }
    if (answer == null)
    {
      return Collections.emptySet();
    }
    else 
    {
      return answer;
    }
  }
  
  /**
   * The single source of storage for every other method here. Subclasses decide which map instance
   * is returned.
   */
  abstract Map<String,T> getKeyMap();
  
  /**
   * Goes through size so that a null map counts as 0 instead of throwing.
   */
  public int getConclusionCount()
  {
    return size(getKeyMap());
  }
  
  protected int size(Map<String,T> aConclusionMap)
  {
    int answer = 0;
    if (aConclusionMap != null)
    {
      answer = aConclusionMap.size();
    }
    return answer;
  }
  
  /**
   * Unlike getConclusionCount, get, put and remove dereference the map directly, so they need
   * getKeyMap to return a non-null map.
   */
  public T get(String aKey)
  {
    return getKeyMap().get(aKey);
  }
  
  /**
   * Returns the conclusion previously stored under the key, or null if there was none.
   */
  public T put(String aKey, T aConclusion)
  {
    return getKeyMap().put(aKey,aConclusion);
  }
  
  public T remove(String aKey)
  {
    return getKeyMap().remove(aKey);
  }
}
