/*
 * Groups index status records into three separate maps, each keyed by a string and holding
 * SearchIndexStatus values. The instance keeps the maps it is given and hands the same references
 * back through its getters, so every holder of a map sees any later change to it.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * <p>
 * Container class for indices info
 * </p>.
 *
 */
public class IndexesInfo {
  private static final String COPYRIGHT = "Copyright (c) 2019 Example Software Ltd.";

  /**
   * VERSION is registered with ModuleVersion once, when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<String,SearchIndexStatus> ootbIndices;

  private final Map<String,SearchIndexStatus> dedicatedIndices;

  private final Map<String,SearchIndexStatus> customIndices;

  /**
   * <p>
   * Instantiates a new indices info
   * </p>
   *
   */
  public IndexesInfo(Map<String, SearchIndexStatus> ootbIndices, Map<String, SearchIndexStatus> dedicatedIndices, Map<String, SearchIndexStatus> customIndices) {
    // The maps are stored as passed, with no copy and no null check, so a null argument makes the
    // matching getter return null.
    this.ootbIndices = ootbIndices;
    this.dedicatedIndices = dedicatedIndices;
    this.customIndices = customIndices;
  }

  /**
   * @return the ootbIndices
   */
  public Map<String,SearchIndexStatus> getOotbIndices() {
    return ootbIndices;
  }

  /**
   * @return the dedicatedIndices
   */
  public Map<String,SearchIndexStatus> getDedicatedIndices() {
    return dedicatedIndices;
  }

  /**
   * @return the customIndices
   */
  public Map<String,SearchIndexStatus> getCustomIndices() {
    return customIndices;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return null;
  }
}
