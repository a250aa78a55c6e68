/*
 * Keeps one process-wide configuration map in a static field. Init replaces it with the caller's
 * map, and the lookups and the read-only view always read whichever map was set last, starting
 * from an empty concurrent map.
 */
package com.lanritec.decision.vbd.service.engine.configuration.impl;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationEnvironmentInfo {

  private ConfigurationEnvironmentInfo() {
  }

  private static Map<String, Object> configuration = new ConcurrentHashMap<>();

  public static void init(Map<String, Object> configuration) {
    // Stores the given reference itself, so later changes the caller makes to that map are seen by
    // every reader.
    ConfigurationEnvironmentInfo.configuration = configuration;
  }

  public static boolean containsKey(String key) {
    return configuration.containsKey(key);
  }

  public static Object getConfigurationValue(String key) {
    return configuration.get(key);
  }

  public static Map<String, Object> getConfiguration() {
    return Collections.unmodifiableMap(configuration);
  }
}
