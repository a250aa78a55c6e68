package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;

/**
 * Thread dump retrieval for one node, returned as bytes.
 */
public interface IDiagnosticsAPI {
  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id:$");
  
  /**
   * Returns available thread dump for a node
   * @return bytes result holding the thread dump
   */
  public PegaManagementBytesResult getThreadDump(String nodeId);
}
