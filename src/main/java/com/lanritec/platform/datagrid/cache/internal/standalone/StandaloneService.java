/*
 * Registration only logs an info message and always reports success, and shutdown does nothing,
 * since there is no connection to open or close.
 */
package com.lanritec.platform.datagrid.cache.internal.standalone;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.DataGridRegistrar;

/**
 * Registrar of the standalone data grid: the caches, maps and counters live in this JVM, so there
 * is no outside service to join or to leave.
 */
public class StandaloneService implements DataGridRegistrar
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public boolean registerService()
  {
    log.infoForced("Standalone datagrid in use: caches, maps and counters are local to this node.");
    return true;
  }

  @Override
  public void shutdownService()
  {
    // nothing is held outside the JVM.
  }
}
