/*
 * Lists the allowed stream categories, each with a display name, and finds a category by that
 * exact name; StreamSPIRequestValidator rejects create-stream requests whose category lookup
 * returns null.
 */
package com.lanritec.platform.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * StreamCategory
 *
 * This class defines the categories of streams that may be created.
 */
public enum StreamCategory
{
  DATASET("DataSet"),
  DECISIONING("Decisioning"),
  QUEUEPROCESSOR("QueueProcessor"),
  SYSTEM("System"),
  COMPACTED_SYSTEM("Compacted-System");

  private String name;

  private static final Map<String, StreamCategory> nameMap;
  static {
    nameMap = new HashMap<>();
    for (StreamCategory category : StreamCategory.values()) {
      nameMap.put(category.getName(), category);
    }
  }

  StreamCategory(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public static StreamCategory get(String name)
  {
    // Matching is exact and case-sensitive, so get("DataSet") returns DATASET, while
    // get("DATASET") and get(null) return null.
    return nameMap.get(name);
  }
}
