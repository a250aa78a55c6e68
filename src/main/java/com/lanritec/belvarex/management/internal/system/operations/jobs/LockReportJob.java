/*
 * Fetches the node's in-memory lock list from the data layer, copies it into a lock report whose
 * total is the list's size, and wraps that report as a CacheReportDTO.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaLockReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.management.PegaLockReportDTO;
import java.util.List;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports the locks held in memory on the node it runs on.
 */
public class LockReportJob extends AbstractSystemOperationsJob<NoInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CacheReportDTO invokeOperation(final NoInput aJobInput) {
    List<PegaLockReportDTO> locks = PREngineProvider.getData().getLockInformationReport();
    PegaLockReportsDTO report = new PegaLockReportsDTO();
    report.addReports(locks);
    // The total comes from the same list that was added, so an empty list gives an empty report
    // with a total of zero; the list must not be null.
    report.setTotalCount(locks.size());
    return new CacheReportDTO(report);
  }
}
