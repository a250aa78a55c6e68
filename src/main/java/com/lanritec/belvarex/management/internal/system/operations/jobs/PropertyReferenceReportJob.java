/*
 * generateReport builds the report text in memory, writes it to a file under the diagnostic report
 * folder, and returns a file report that carries the same text as UTF-8 bytes. invokeOperation
 * only wraps that report in a CacheReportDTO. Each call writes a new file, named by the current
 * time in milliseconds.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Writes the property reference report of the node it runs on: the keys of its property reference
 * pool, one a line, in a text file of the diagnostic storage (SystemManagement/Reports), and returns
 * the file with its content.
 */
public class PropertyReferenceReportJob extends AbstractSystemOperationsJob<NoInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String REPORT_FOLDER = "/SystemManagement/Reports/";
  static final String PROPERTYREFERENCE_REPORT_PREFIX = "PropertyReferenceReport_";

  @Override
  public CacheReportDTO invokeOperation(final NoInput aJobInput) {
    return new CacheReportDTO(generateReport());
  }

  /**
   * The report of this node.
   */
  public static PegaFileReportsDTO generateReport() {
    String fileName = PROPERTYREFERENCE_REPORT_PREFIX + System.currentTimeMillis() + ".txt";
    String filePath = "file://diagnostic:" + REPORT_FOLDER + fileName;
    StringBuilder content = new StringBuilder();
    Set keys = PropertyReferencePool.exportReferences();
    for (Object key : keys) {
      // Keys come from a raw Set and are cast to String, so each key must be a String; an empty
      // pool gives an empty file.
      content.append((String) key).append("\n");
    }
    try (PRWriter writer = new PRWriter(new PRFileInternal(filePath), "UTF8")) {
      writer.append(content);
    } catch (IOException e) {
      // A write failure stops the job with PRRuntimeException, so no report is returned for that
      // call.
      throw new PRRuntimeException("Could not write the property reference report " + filePath, e);
    }
    PegaFileReportsDTO report = new PegaFileReportsDTO();
    report.setFilePath(filePath);
    // The URL is only a query part: ?path= followed by the folder and the file name.
    report.setFileURL("?path=" + REPORT_FOLDER + fileName);
    report.setSrcContent(content.toString().getBytes(StandardCharsets.UTF_8));
    return report;
  }
}
