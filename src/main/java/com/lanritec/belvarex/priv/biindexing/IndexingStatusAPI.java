/*
 * Declares queries for one entity's status, the incremental queue's status text, and category
 * status records.
 */
package com.lanritec.belvarex.priv.biindexing;

import java.util.Map;

public interface IndexingStatusAPI
{
  public static final String VERSION = "$Id:$";
  
  EntityStatusInfo getEntityStatus(String entityName);
  
  String getIncrementalQueueStatus();
  
  Map<String, CategoryStatusInfo> getIndexingStatus();
}
