/*
 * Answers with the factory reports gathered by ReportsAPI, wrapped in the same CacheReportDTO that
 * the lock and lookup list report jobs return; it takes no input and holds no state.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.ReportsAPI;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports the object factories, pools and bounded caches of the node it runs on.
 */
public class FactoryReportJob extends AbstractSystemOperationsJob<NoInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CacheReportDTO invokeOperation(final NoInput aJobInput) {
    return new CacheReportDTO(ReportsAPI.getFactoryReports());
  }
}
