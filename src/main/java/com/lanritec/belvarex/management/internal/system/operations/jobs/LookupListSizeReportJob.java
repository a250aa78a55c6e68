/*
 * Fetches the lookup list file entries from ReportsAPI, copies them into a lookup list size report
 * whose total is the number of entries, and wraps that report as a CacheReportDTO.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.ReportsAPI;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaLookupListSizeReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.management.PegaLookupListSizeReportDTO;
import java.util.List;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports the files of the lookup list cache of the node it runs on, with their sizes.
 */
public class LookupListSizeReportJob extends AbstractSystemOperationsJob<NoInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CacheReportDTO invokeOperation(final NoInput aJobInput) {
    List<PegaLookupListSizeReportDTO> files = ReportsAPI.getLookupListSizeReport();
    PegaLookupListSizeReportsDTO report = new PegaLookupListSizeReportsDTO();
    report.addReports(files);
    // The total comes from the same list that was added, so an empty list gives an empty report
    // with a total of zero; the list must not be null.
    report.setTotalCount(files.size());
    return new CacheReportDTO(report);
  }
}
