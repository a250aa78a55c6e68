/*
 * Status of a category, adding status records for its entities, keyed by string.
 */
package com.lanritec.belvarex.priv.biindexing;

import java.util.Map;

public interface CategoryStatusInfo extends StatusInfo {

  Map<String, IndexingStatusInfo> getEntityStatus();
}
