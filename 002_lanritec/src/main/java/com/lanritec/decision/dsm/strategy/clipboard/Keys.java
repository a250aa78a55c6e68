/*
 * Assigns integer ordinals to property names, with one shared Keys instance per class name. The
 * eight reserved names get fixed negative codes from -1 to -8. Any other name gets the next number
 * 0, 1, 2 and so on, in the order it is first asked for.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Keys
{

  public static final String                 COPYRIGHT    = "Copyright (c) 2013  Pegasystems Inc.";

  public static final String                 VERSION      = ModuleVersion.register("$Id: Keys.java 0 2019-10-10 14:59:40Z - $");

  public static final int PYSTRATEGY   = -1;

  public static final int PXRANK       = -2;

  public static final int PYCOMPONENT  = -3;

  public static final int PYPREVIOUSCOMPONENT  = -4;

  public static final int PYINTERACTION  = -5;

  public static final int PYSUBJECTID  = -6;

  public static final int PXDECISIONREFERENCE  = -7;

  public static final int PZISREUSABLE = -8;

  private static final ConcurrentHashMap<String, Keys> keys  = new ConcurrentHashMap<String, Keys>();

  private final Map<String, Integer>                   index = new ConcurrentHashMap<String, Integer>();

  private final int                                    indexOffset;

  private Keys()
  {
    index.put("pyStrategy", PYSTRATEGY);
    index.put("pxRank", PXRANK);
	index.put("pyComponent", PYCOMPONENT);
	index.put("pyPreviousComponent", PYPREVIOUSCOMPONENT);
	index.put("pyInteraction", PYINTERACTION);
	index.put("pySubjectID", PYSUBJECTID);
	index.put("pxDecisionReference", PXDECISIONREFERENCE);
    index.put("pzIsReusable", PZISREUSABLE);
    // indexOffset is 8, the count of reserved entries, so subtracting it from the map size gives
    // the first new name 0.
    indexOffset = index.size();
  }

  public static Keys getKeysForClass(String className)
  {
    Keys result;
    result = keys.get(className);
    if (result == null)
    {
      result = new Keys();
      // If another thread stored an instance first, putIfAbsent returns it and this new one is
      // dropped, so all callers for a class share one numbering.
      Keys oldKeys = keys.putIfAbsent(className, result);
      if (oldKeys != null)
      {
        result = oldKeys;
      }
    }
    return result;
  }

  public int ordinal(final String key)
  {
    Integer value = index.get(key);
    if (value == null)
    {
      synchronized (this)
      {
        // The lookup is repeated under the lock so that one new name cannot get two numbers. With
        // 8 reserved and 2 learned names, the next name gets 10 - 8 = 2.
        value = index.get(key);
        if (value == null)
        {
          value = index.size() - indexOffset;
          index.put(key, value);
        }
      }
    }
    return value;
  }

  public Set<String> keySet()
  {
    return index.keySet();
  }

  public boolean containsKey(final String key)
  {
    return index.containsKey(key);
  }

  public int size()
  {
    return index.size();
  }

  int getIndexOffset()
  {
    return indexOffset;
  }
}
