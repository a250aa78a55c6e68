/*
 * Both map classes hand out their report entries statically, so the job reads them without holding
 * any map. Entries are appended to one report: those of ConcurrentMostRecentlyUsedMap first, then
 * those of the hard-reference variant when enabled.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaMRUCacheReports;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithHardReference;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports the statistics of the most recently used caches of the node it runs on; those of the caches with hard references
 * only where the property reference pool prunes with them (cache/propertyreferencepool/usecustompruning, on by default).
 */
public class MRUCacheReportJob extends AbstractSystemOperationsJob<NoInput, PegaMRUCacheReports> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public PegaMRUCacheReports invokeOperation(final NoInput aJobInput) {
    PegaMRUCacheReports reports = new PegaMRUCacheReports();
    reports.addReports(ConcurrentMostRecentlyUsedMap.getReportDTOs());
    // When the setting is absent, the default of true applies; set to false, only the first group
    // of entries appears.
    if (PREngineProvider.getExec().getSettings().getAsBoolean("cache/propertyreferencepool/usecustompruning", true)) {
      reports.addReports(ConcurrentMostRecentlyUsedMapWithHardReference.getReportDTOs());
    }
    return reports;
  }
}
