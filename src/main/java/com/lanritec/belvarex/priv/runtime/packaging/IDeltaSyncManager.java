package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Hands out delta synchronizers and triggers them together.
 */
public interface IDeltaSyncManager
{

  public static final String     VERSION = ModuleVersion
                                             .register("$Id: IDeltaSyncManager.java 0 2019-10-10 14:59:49Z - $");

  /**
   * Retrieve an existing instance of {@link IDeltaSync} for case or create a new one based on the state of the data sync
   */
  public IDeltaSync getCaseDeltaSynchronizer();
  
  /**
   * Trigger the synchronization process for invoked instances of {@link IDeltaSync}
   */
  public void synchronizeAll();
}
