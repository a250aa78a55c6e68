/*
 * Declares indexing commands over lists of entity names: start or cancel batch indexing and purge
 * indexed data, plus an app-wide cancel and pausing or starting incremental indexing.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.google.common.collect.BiMap;

import java.util.List;

public interface IndexingCommandAPI
{
  public static final String VERSION = "$Id:$";
  
  void startBatchIndexing(List<String> entityNames);
  
  void purgeIndexedData(List<String> entityNames);
  
  void cancelBatchIndexing();
  
  void cancelBatchIndexing(List<String> entityNames);
  
  void pauseIncrementalIndexing();
  
  void startIncrementalIndexing();
  
  @Deprecated
  void tempAddIndexableEntity(String entityName, BiMap<String, String> attrExprMap);
}
