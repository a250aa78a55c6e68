/*
 * Takes the database name report list from the data layer's database information map and copies it
 * into a reports holder. It sets the holder's total count to the list size and returns it wrapped
 * in a CacheReportDTO for the asking node.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaDatabaseNameReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.management.PegaDatabaseNameReportDTO;
import java.util.List;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports the databases that the node it runs on knows.
 */
public class DatabaseNameReportJob extends AbstractSystemOperationsJob<NoInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CacheReportDTO invokeOperation(final NoInput aJobInput) {
    List<PegaDatabaseNameReportDTO> databases = PREngineProvider.getData().getDatabaseInformationMap().getDBNameReportList();
    PegaDatabaseNameReportsDTO report = new PegaDatabaseNameReportsDTO();
    report.addReports(databases);
    // The total is the size of the list passed to addReports, so both come from the same data.
    report.setTotalCount(databases.size());
    return new CacheReportDTO(report);
  }
}
