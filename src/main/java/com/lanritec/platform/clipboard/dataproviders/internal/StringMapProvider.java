/*
 * Fills a map-backed page provider from a string map, with one scalar entry for each usable key.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

/**
 * The page provider of a row given as a string map (a list row added from a report, say): each
 * key of the map becomes a value entry of the page holding the map's string for it. Keys given
 * in the legacy reference form (".pyLabel") are stored without the dot.
 */
public class StringMapProvider extends MapProvider
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  public StringMapProvider(StringMap aStringMap)
  {
    super();
    for (Object entry : aStringMap.entrySet())
    {
      Object key = ((Map.Entry) entry).getKey();
      if (key == null)
      {
        // Null keys are skipped. So are keys that are only a dot, because stripping the dot leaves
        // an empty name.
        continue;
      }
      String name = key.toString();
      if (name.startsWith("."))
      {
        name = name.substring(1);
      }
      if (name.length() > 0)
      {
        // The value is read with the key's original text, dot included, while the entry is named
        // without the dot. So ".a" and "a" both end up under the name "a".
        putScalarValue(name, aStringMap.getString(key.toString()));
      }
    }
  }
}
