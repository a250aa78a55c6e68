/*
 * Holds the slicing info of each nested query, keyed by its query path. The map is stored and
 * returned as given, without a copy, so later changes by the caller stay visible.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.packaging;

import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public class ResponseMetadata {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<String, SlicingInfo> embedLimitByName;

  public ResponseMetadata(Map<String, SlicingInfo> embedLimitByName) {
    this.embedLimitByName = embedLimitByName;
  }

  public Map<String, SlicingInfo> getEmbedLimitByName() {
    return embedLimitByName;
  }
}
