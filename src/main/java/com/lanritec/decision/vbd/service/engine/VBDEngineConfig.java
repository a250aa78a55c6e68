/*
 * Engine configuration contract; the constant is the property key for the metrics CSV directory.
 */
package com.lanritec.decision.vbd.service.engine;

public interface VBDEngineConfig {

	String METRICS_CSV_DIR = "metrics-csv-dir";

	String getMetricsDirectory();

}
