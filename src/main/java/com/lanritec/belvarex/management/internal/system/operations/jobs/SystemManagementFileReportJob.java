/*
 * Switches on the report name to call one ReportsAPI report builder, then wraps its result in a
 * CachedFileReportDTO.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.ReportsAPI;
import com.lanritec.belvarex.management.internal.system.operations.dto.CachedFileReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemManagementReportJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Writes the database class report (the classes of one ruleset, or all) or the database table
 * report (filtered by database, schema and table) on the node it runs on, and returns the file
 * with its content.
 */
public class SystemManagementFileReportJob extends AbstractSystemOperationsJob<SystemManagementReportJobInput, CachedFileReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CachedFileReportDTO invokeOperation(final SystemManagementReportJobInput aJobInput) {
    PegaFileReportsDTO report;
    switch (aJobInput.getReportName()) {
      case DATABASE_CLASS_REPORT:
        // Only the ruleset name is read for this report; the database, schema and table fields of
        // the input are ignored.
        report = ReportsAPI.getDBClassReports(aJobInput.getRuleSetName());
        break;
      case DATABASE_TABLE_REPORT:
        // The three filters are passed through as read; the ruleset name is ignored for this
        // report.
        report = ReportsAPI.getDBTableReports(aJobInput.getDatabaseName(), aJobInput.getSchemaName(), aJobInput.getTableName());
        break;
      default:
        // Any other report name fails with an IllegalArgumentException, unlike the JSON jobs,
        // which return an error object.
        throw new IllegalArgumentException("Unknown report " + aJobInput.getReportName());
    }
    return new CachedFileReportDTO(report);
  }
}
