package com.lanritec.belvarex.priv.desktop.reporting.export;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;

/**
 * Common interface for classes which export a report definition to a file
 * in a particular file format.
 */
public abstract class ReportExporter {
  public static final String VERSION =
      ModuleVersion.register("$Id: ReportExporter.java 0 2019-10-10 14:59:44Z - $");

  /**
   * Generates a file representing the report definition for this ReportExporter
   * @return The generated file
   */
  public final PRFile generateFile() throws IOException{
    // The file is created first so that a failure to create it throws before any data is
    // calculated.
    PRFile file = createFile();
    calculateData();
    // calculateData must run before writeFile, because the writer uses what it computes.
    writeFile(file);
    return file;
  }

  protected abstract PRFile createFile() throws IOException;
  protected abstract void calculateData();
  protected abstract void writeFile(PRFile file) throws IOException;
}
