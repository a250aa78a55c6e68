/*
 * Reports data-grid registration as successful on every call and does nothing on shutdown; it
 * holds no state.
 */
package com.lanritec.platform.datagridhz.service.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.DataGridRegistrar;

public class HazelcastService implements DataGridRegistrar
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public boolean registerService()
  {
    return true;
  }

  @Override
  public void shutdownService()
  {
    // nothing.
  }
}
