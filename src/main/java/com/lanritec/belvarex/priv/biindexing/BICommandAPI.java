/*
 * Declares commands to start or cancel BI batch indexing for a whole application or for one entity
 * in it, plus deprecated calls that register indexable entities and apps directly.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.google.common.collect.BiMap;

public interface BICommandAPI
{
  public static final String VERSION = "$Id:$";
  
  void cancelAppBatchIndexing(String appName);
  
  void cancelEntityBatchIndexing(String appName, String entityName);
  
  void startEntityBatchIndexing(String appName, String entityName);
  
  void startAppBatchIndexing(String appName);
  
  @Deprecated
  void tempAddIndexableEntity(String appName, String entityName, String className, BiMap<String, String> attrsWithExpr);
  
  @Deprecated
  void tempAddIndexableApp(String appName, String appUrl, String type);
}
