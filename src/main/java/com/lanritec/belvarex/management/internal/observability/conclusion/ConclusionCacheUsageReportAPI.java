/*
 * Asks the conclusion cache for its usage report on a single conclusion type, AccessInfo or
 * PropertyInfo. The type name is first turned into the cache's id for it, and nothing is returned
 * to the caller.
 */
package com.lanritec.belvarex.management.internal.observability.conclusion;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Operations of ConclusionCacheUsageReportMBean: the conclusion cache logs the usage report of
 * one conclusion type.
 */
public class ConclusionCacheUsageReportAPI
{
  static final private String VERSION = ModuleVersion.register("$Id:$");

  public static void accessInfoConclusionUsageReport()
  {
    usageReport("AccessInfo");
  }

  public static void propertyInfoConclusionUsageReport()
  {
    usageReport("PropertyInfo");
  }

  private static void usageReport(String aConclusionType)
  {
    ConclusionCache cache = PREngineProvider.getExec().getConclusionCache();
    // The id is looked up on the same cache object that then receives the report call.
    cache.conclusionUsageReport(cache.getConclusionIDForName(aConclusionType));
  }
}
