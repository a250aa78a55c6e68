package com.lanritec.belvarex.priv.desktop.reporting.export;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.export.excel.ExcelReportExporter;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Factory class for creating an ReportExporter
 */
public final class ReportExporterFactory {
  public static final String VERSION =
      ModuleVersion.register("$Id: ReportExporterFactory.java 0 2019-10-10 14:59:44Z - $");

  private ReportExporterFactory(){
    // avoid creation of class
  }

  /**
   * Returns a new Excel ReportExporter initialized for the given report definition
   * @param rdPage The report definition page
   * @param pega The current stream object
   * @return The Excel ReportExporter
   */
  public static ReportExporter getExcelReportExporter(ClipboardPage rdPage,
          PegaStreamAPI pega){
    // Always returns a new exporter for each call, bound to this report definition and stream;
    // exporters are not shared.
    return new ExcelReportExporter(rdPage, pega);
  }
}
