/*
 * Compares files by last modification time, largest first; Long.compare avoids the overflow that
 * subtracting the two times could cause. File.lastModified returns 0 for a missing file, so such
 * files sort last.
 */
package com.lanritec.dsm.kafka.diagnostics.service;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the stream service's log files for the diagnostics archive, newest first, so the first
 * 20 that {@link DiagnosticsServiceImpl} archives are the most recently written logs.
 */
class DiagnosticsServiceImplClosure implements Comparator<File> {

   DiagnosticsServiceImplClosure(DiagnosticsServiceImpl service) {
   }

   @Override
   public int compare(File first, File second) {
      return Long.compare(second.lastModified(), first.lastModified());
   }
}
