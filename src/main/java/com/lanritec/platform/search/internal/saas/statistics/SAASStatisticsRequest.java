/*
 * Holds the body of a statistics request: the fixed query text, and a variables map that the
 * constructor fills from the class names and the unit's enum name.
 */
package com.lanritec.platform.search.internal.saas.statistics;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.saas.statistics.StorageUnit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The statistics query sent to the model endpoint: the query text and its variables, the classes
 * asked for and the unit their sizes are given in.
 */
class SAASStatisticsRequest {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The $classList and $unit variables must match the keys put into the variables map below. Each
   * class comes back with its original name, its document count and its size in the given unit.
   */
  static final String STATISTICS_QUERY = "query ($classList: [PegaClassName!], $unit: MemoryUnit)"
      + "{statistics(classList: $classList) {classes {originalName docCount size(unit: $unit)}}}";

  private final String query = STATISTICS_QUERY;

  /**
   * A LinkedHashMap keeps classList ahead of unit in iteration order.
   */
  private final Map<String, Object> variables = new LinkedHashMap<>();

  SAASStatisticsRequest(Set<String> classes, StorageUnit storageUnit) {
    // Copies the set into a list in the set's iteration order, so the class list variable is a
    // plain list.
    List<String> classList = new ArrayList<>(classes);
    variables.put("classList", classList);
    variables.put("unit", storageUnit.name());
  }
}
