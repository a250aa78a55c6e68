/*
 * Supplies POI with temporary files placed in the directory named by the java.io.tmpdir system
 * property; each file is deleted on JVM exit unless poi.keep.tmp.files is set, and directory
 * requests return null.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.IOException;

import org.apache.poi.util.TempFileCreationStrategy;

public class PegaTempFileCreationStrategy implements TempFileCreationStrategy {
  private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";
  public static final String VERSION = ModuleVersion.register("$Id: PegaTempFileCreationStrategy.java 0 2019-10-10 14:59:45Z - $");
  public static final String KEEP_FILES = "poi.keep.tmp.files";

  @Override
  public File createTempFile(String prefix, String suffix) throws IOException {
    File newFile = File.createTempFile(prefix, suffix, new File(System.getProperty(JAVA_IO_TMPDIR)));
    // Only the property's presence is checked, so any value, even "false", keeps the file.
    if (System.getProperty(KEEP_FILES) == null) {
      newFile.deleteOnExit();
    }

    return newFile;
  }

  @Override
  public File createTempDirectory(String prefix) throws IOException {
    // No temp directory is created
    return null;
  }
}
