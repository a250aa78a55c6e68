package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A single synchronizer that is triggered through synchronize().
 */
public interface IDeltaSync
{

  public static final String VERSION = ModuleVersion.register("$Id: IDeltaSync.java 0 2019-10-10 14:59:49Z - $");

  /**
   * Triggers the synchronization for a particular instance synchronizer
   */
  public void synchronize();

}
