/*
 * Takes no input and wraps the content of ReportsAPI.getRulesetVersionReport in a CacheReportDTO,
 * the same carrier the rule cache reports use, with no processing of its own.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.ReportsAPI;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports the ruleset versions of the system, as the node it runs on reads them.
 */
public class RulesetVersionReportJob extends AbstractSystemOperationsJob<NoInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CacheReportDTO invokeOperation(final NoInput aJobInput) {
    return new CacheReportDTO(ReportsAPI.getRulesetVersionReport());
  }
}
