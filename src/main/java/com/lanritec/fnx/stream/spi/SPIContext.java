/*
 * Process-wide static registry of named resources: registerIfAbsent keeps the first value for a
 * name, register overwrites it, and get casts unchecked to the caller's expected type.
 */
package com.lanritec.fnx.stream.spi;

import java.util.HashMap;
import java.util.Map;

public class SPIContext {
  private static Map<String, Object> resources = new HashMap<>();

  public static void registerIfAbsent(String name, Object resource) {
    resources.putIfAbsent(name, resource);
  }

  public static void register(String name, Object resource) {
    resources.put(name, resource);
  }

  public static <T> T get(String resourceName) {
    return (T) resources.get(resourceName);
  }

  public static void clear() {
    resources.clear();
  }
}
