/*
 * Holds the outstanding-connection threshold, read once at construction from the
 * database/reportConnectionCount environment setting (default -1), and exposes it read-only.
 */
package com.lanritec.platform.datastore.connection.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Env;

/**
 * Data store settings
 */
public class DataStoreSettings {

  /**
   * Registers the version marker with ModuleVersion when the class is initialized.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final int outstandingConnectionThreshold;

  public DataStoreSettings(@Env(name = "database/reportConnectionCount", defaultValue = "-1", description = "outstanding connection threshold") int aOutstandingConnections) {
    outstandingConnectionThreshold = aOutstandingConnections;
  }

  public int getOutstandingConnectionThreshold() {
    return outstandingConnectionThreshold;
  }
}
