/*
 * Produces management reports about databases, the class map and the table map, and returns each
 * as text in a bytes result marked SUCCESS. Each public report has two overloads: one fetches its
 * map from PREngineProvider.getData() and delegates, the other takes the map directly. Class and
 * table reports capture the map's own dump output through a PrintWriter over a StringWriter. The
 * database-name report is built here as comma-joined lines, a header row followed by one row per
 * DTO.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseInformationMap;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.PegaDatabaseNameReportDTO;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class DatabaseReportsAPI {

  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Column order must match the value order in convertDtoToCsvEntry; both have eight entries.
   */
  String[] csvHeaderValues = new String[]{"Database", "Product Name","Product Version","Driver Name","Driver Version","Driver Major Version","Driver Minor Version","Stores Identifiers in Upper Case?"};

  static final LogHelper oLog = new LogHelper(DatabaseReportsAPI.class);

  public PegaManagementBytesResult getDatabaseNameReportCsv()
  {
    DatabaseInformationMap map = PREngineProvider.getData().getDatabaseInformationMap();
    return getDatabaseNameReportCsv(map);
  }

  public PegaManagementBytesResult getDatabaseNameReportCsv(DatabaseInformationMap oDBMap)
  {
    PegaManagementBytesResult bytesResult = new PegaManagementBytesResult();
    bytesResult.setResult(getCsvDatabaseNameReport(oDBMap));
    // Status is set to SUCCESS unconditionally; any exception from building the report propagates
    // instead.
    bytesResult.setStatus(PegaManagementResultBase.Status.SUCCESS);
    return bytesResult;
  }

  public PegaManagementBytesResult getDatabaseClassReportCsv(String ruleSetName)
  {
    return this.getDatabaseClassReportCsv(PREngineProvider.getData().getClassMap(), ruleSetName);
  }

  public PegaManagementBytesResult getDatabaseClassReportCsv(ClassMap oClassMap, String ruleSetName)
  {
    StringWriter sw = new StringWriter();
    // Try-with-resources closes the writer before sw.toString() is read, so the text is complete
    // when it is taken.
    try (PrintWriter pw = new PrintWriter(sw)) {
      // A blank rule-set name dumps the whole class map; otherwise the dump is limited to that
      // rule set.
      if (!StringUtils.isBlank(ruleSetName)) {
        oClassMap.dump(pw, ruleSetName);
      }
      else
      {
        oClassMap.dump(pw);
      }
    }
    PegaManagementBytesResult result = new PegaManagementBytesResult();
    result.setStatus(PegaManagementResultBase.Status.SUCCESS);
    result.setResult(sw.toString());
    return result;
  }

  public PegaManagementBytesResult getDatabaseTableReportCsv(String databaseName, String schemaName, String tableName)
  {
    return this.getDatabaseTableReportCsv(PREngineProvider.getData().getTableMap(),databaseName, schemaName, tableName);
  }

  public PegaManagementBytesResult getDatabaseTableReportCsv(TableInformationMap oTableInfoMap, String databaseName, String schemaName, String tableName)
  {
    StringWriter sw = new StringWriter();
    try (PrintWriter pw = new PrintWriter(sw)) {
        // The three filter arguments reach dump unchanged, with no blank check here.
        oTableInfoMap.dump(pw, databaseName, schemaName, tableName);
    }
    PegaManagementBytesResult result = new PegaManagementBytesResult();
    result.setStatus(PegaManagementResultBase.Status.SUCCESS);
    result.setResult(sw.toString());
    return result;
  }

  private String getCsvDatabaseNameReport(DatabaseInformationMap oDBMap)
  {
    // The builder comes from StringBuilderFactory and is turned into the result by
    // exchangeForString at the end.
    final StringBuilder dbNameReportCsvBuilder = StringBuilderFactory.acquire();
    dbNameReportCsvBuilder.append(getHeaderToCsvFileForDbNameReport());
    List<PegaDatabaseNameReportDTO> dtoList = oDBMap.getDBNameReportList();
    for (PegaDatabaseNameReportDTO dto : dtoList) {
      // The separator is placed before each row, so there is no trailing newline; with two DTOs
      // the text is header, separator, row one, separator, row two, and an empty list yields only
      // the header.
      dbNameReportCsvBuilder.append(System.lineSeparator());
      dbNameReportCsvBuilder.append(convertDtoToCsvEntry(dto));
    }
    return StringBuilderFactory.exchangeForString(dbNameReportCsvBuilder);
  }

  private String convertDtoToCsvEntry(PegaDatabaseNameReportDTO dto) {
    // Values are joined as they are, without quoting; null strings appear as "null", and numbers
    // and the boolean come from String.valueOf, for example "true".
    return String.join(",",
      dto.getDatabaseName(),
      dto.getProductName(),
      dto.getProductVersion(),
      dto.getDriverName(),
      dto.getDriverVersion(),
      String.valueOf(dto.getDriverMajorVersion()),
      String.valueOf(dto.getDriverMinorVersion()),
      String.valueOf(dto.isStoresIdentifiersInUpperCase())
    );
  }

  private String getHeaderToCsvFileForDbNameReport() {
      return String.join(",", csvHeaderValues);
  }

}
