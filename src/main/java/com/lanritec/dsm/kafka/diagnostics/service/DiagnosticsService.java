/*
 * Declares the single operation that builds a diagnostics archive and returns its reference.
 */
package com.lanritec.dsm.kafka.diagnostics.service;

import java.io.File;
import java.io.IOException;

public interface DiagnosticsService {
   /**
    * Create Advanced diagnostics archive
    */
   String createAdvancedDiagnosticsArchive(String kafkaJmx, File logsDir) throws IOException;

}
