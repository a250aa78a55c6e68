package com.lanritec.belvarex.priv.desktop.reporting.export;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;

/**
 * This class is responsible for generating a report in Excel format
 */
public class ReportExportHandler {
  private static final LogHelper oLog = new LogHelper(ReportExportHandler.class);
  public static final String VERSION = ModuleVersion.register("$Id: ReportExportHandler.java 0 2019-10-10 14:59:44Z - $");

  /**
   * This method exports the user provided report definition in Excel format
   *
   * @param rdPage The clipboard page embodying a report definition
   * @param pega PegaStreamAPI pass the current stream object
   */
  public static void doExport(ClipboardPage rdPage, PegaStreamAPI pega) {
    ReportExporter exporter = ReportExporterFactory.getExcelReportExporter(rdPage, pega);
    PRFile file = null;
    // An IOException is only logged, so the caller gets no download and no error; file stays null
    // and the send below is skipped.
    try {
      file = exporter.generateFile();
    } catch (IOException e) {
      oLog.error("IOException while exporting report to xlsx format", e);
    }
    if (file != null) {
      downloadFileAndDelete(file, pega);
    }
  }

  /**
   * Downloads the file to the client and then deletes the file
   *
   * @param file The file to download and delete
   * @param tools An implementation of the PublicAPI
   */
  static void downloadFileAndDelete(PRFile file, PublicAPI tools) {
    // A non-null return is the error text from sendFile; null means the file was sent.
    String errorMessage = tools.sendFile(file, true, null, true);
    if (errorMessage != null) {
      oLog.error("Error sending file: ", errorMessage);
      // The error text is put on the thread page under pyXMLStream so the request that asked for
      // the export can show it.
      tools.getThread().getThreadPage().putString(".pyXMLStream", errorMessage);
    }
  }
}
