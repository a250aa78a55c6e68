/*
 * Indexes an enum's constants by a key the mapper computes for each, so a key resolves to its
 * constant in one hash lookup or falls back to a given default.
 */
package com.lanritec.platform.search.toolset;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FastEnumLookup<K, E extends Enum>
{
  private static final String VERSION = ModuleVersion.register("$Id: $");
  private final Map<K, E> lookupMap;

  public FastEnumLookup(Class<E> enumType, Function<E, K> mapper)
  {
    this.lookupMap = new HashMap<K, E>(enumType.getEnumConstants().length);
    // If the mapper gives two constants the same key, the later constant in declaration order
    // overwrites the earlier.
    for (E constant : enumType.getEnumConstants())
      this.lookupMap.put(mapper.apply(constant), constant);
  }

  public E findOrDefault(K key, E defaultValue)
  {
    return this.lookupMap.getOrDefault(key, defaultValue);
  }
}
