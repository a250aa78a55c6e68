package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.addhoc.Report;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Factory class to return the correct DataGridGenerator for the report definition
 */
public final class DataGridGeneratorFactory {
  public static final String VERSION =
      ModuleVersion.register("$Id: DataGridGeneratorFactory.java 0 2019-10-10 14:59:44Z - $");

  /**
   * Static method to return the correct generator implementation for the report definition
   * @param params The report context holding the report definition and stream API
   * @param workbook The object that will be written to Excel
   * @return The ExcelDataGridGenerator implementation
   */
  public static ExcelDataGridGenerator getDataGridGenerator(ReportContext params, SXSSFWorkbook workbook){
    // The categorized check comes first, so a report that is both categorized and a pivot table is
    // exported as categorized.
    if (Report.isCategorizedReport(params.rdPage)) {
      return new CategorizedDataGridGenerator(params, workbook);
    } else if(Report.isPivotTableReport(params.pega, params.rdPage)) {
      return new PivotTableDataGridGenerator(params, workbook);
    } else {
      return new StandardDataGridGenerator(params, workbook);
    }
  }

}
