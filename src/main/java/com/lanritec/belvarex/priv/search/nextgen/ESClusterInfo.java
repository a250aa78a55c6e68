/*
 * An immutable pair of strings holding cluster information and shard information. Neither is
 * checked, so either may be null.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Container class for the state of the search cluster, as reported by the search engine: the
 * cluster stats and the shards info.
 * </p>
 */
public class ESClusterInfo {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Kept exactly as given; this class neither parses nor checks it.
   */
  private final String clusterInfo;

  private final String shardsInfo;

  public ESClusterInfo(String aClusterInfo, String aShardsInfo) {
    clusterInfo = aClusterInfo;
    shardsInfo = aShardsInfo;
  }

  public String getClusterInfo() {
    return clusterInfo;
  }

  public String getShardsInfo() {
    return shardsInfo;
  }

  @Override
  public String toString() {
    // Prints both values as they are, and a null value as "null".
    return "ESClusterInfo [clusterInfo=" + clusterInfo + ", shardsInfo=" + shardsInfo + "]";
  }
}
