/*
 * Jackson reads the data part of a statistics answer into this class. The outer object holds a
 * statistics object, and that object holds the list of storage usages read from its classes array;
 * unknown JSON properties are ignored at both levels.
 */
package com.lanritec.platform.search.internal.saas.statistics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.StorageUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * The data section of the statistics query response: the storage usage of each class asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Data {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Starts as an empty object, so getStatistics never returns null when the answer lacks the
   * statistics part.
   */
  @JsonProperty
  private Statistics statistics = new Statistics();

  public Statistics getStatistics() {
    return statistics;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Statistics {

    @JsonProperty
    private List<StorageUsage> classes = new ArrayList<>();

    public List<StorageUsage> getClasses() {
      return classes;
    }
  }
}
