/*
 * Assigns int ordinals to property names, keeping one registry per class name that is shared
 * across threads. Eight fixed names take negative ordinals from -1 to -8. Any other name gets the
 * next non-negative ordinal the first time ordinal sees it, and no entry is ever removed.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps an initial static set of keys in parallel with a dynamically updated collection
 */
final class Keys {
  private static final String VERSION = ModuleVersion.register("$Id: Keys.java 209488 2016-10-11 15:26:27Z HenriquePereira $");

  public static final int PYSTRATEGY = -1;
  public static final int PXRANK = -2;
  public static final int PYCOMPONENT = -3;
  public static final int PYPREVIOUSCOMPONENT = -4;
  public static final int PYINTERACTION = -5;
  public static final int PYSUBJECTID = -6;
  public static final int PXDECISIONREFERENCE = -7;
  public static final int PZISREUSABLE = -8;

  /**
   * Holds one instance per class name; entries are never cleared.
   */
  private static final ConcurrentHashMap<String, Keys> keys = new ConcurrentHashMap<>();

  private final Map<String, Integer> index = new ConcurrentHashMap<>();

  /**
   * Number of fixed keys, which is 8, subtracted so that the first added name gets ordinal 0.
   */
  private final int indexOffset;

  private Keys() {
    index.put("pyStrategy", PYSTRATEGY);
    index.put("pxRank", PXRANK);
    index.put("pyComponent", PYCOMPONENT);
    index.put("pyPreviousComponent", PYPREVIOUSCOMPONENT);
    index.put("pyInteraction", PYINTERACTION);
    index.put("pySubjectID", PYSUBJECTID);
    index.put("pxDecisionReference", PXDECISIONREFERENCE);
    index.put("pzIsReusable", PZISREUSABLE);
    indexOffset = index.size();
  }

  public static Keys getKeysForClass(final String className) {
    Keys result = keys.get(className);
    if (result == null) {
      result = new Keys();
      // putIfAbsent lets racing threads settle on a single instance, and the instance built by the
      // losing thread is dropped.
      final Keys oldKeys = keys.putIfAbsent(className, result);

      // If another thread registered keys first, use its instance
      if (oldKeys != null) {
        result = oldKeys;
      }
    }

    return result;
  }

  // Synchronizes only lazily where new properties appear
  public int ordinal(final String key) {
    // The fast path reads the concurrent map without locking and is taken for every name already
    // known.
    Integer value = index.get(key);
    if (value == null) {
      synchronized (this) {
        // About to update, put in map inside the sync block
        value = index.get(key);
        if (value == null) {
          // size counts the fixed keys plus earlier added names, so with nothing added this gives
          // 8 - 8 = 0 and the next new name gets 1. Rechecking under the lock keeps two threads
          // from giving one name two ordinals or two names one ordinal.
          value = index.size() - indexOffset;
          index.put(key, value);
        }
      }
    }

    return value;
  }

  public Set<String> keySet() {
    return index.keySet();
  }

  public boolean containsKey(final String key) {
    return index.containsKey(key);
  }

  /**
   * The count includes the eight fixed keys, so the number of added names is size() minus
   * getIndexOffset().
   */
  public int size() {
    return index.size();
  }

  int getIndexOffset() {
    return indexOffset;
  }
}
