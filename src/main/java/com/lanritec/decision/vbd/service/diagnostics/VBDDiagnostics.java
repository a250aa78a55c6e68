package com.lanritec.decision.vbd.service.diagnostics;

/**
 * Diagnostics a VBD server node can give about itself.
 */
public interface VBDDiagnostics {

    /**
     * The node's advanced diagnostics (state of its collections, partitions and threads) packed
     * as one archive, encoded as text for the diagnostics page.
     */
    String exportAdvancedDiagnosticsArchive();
}
