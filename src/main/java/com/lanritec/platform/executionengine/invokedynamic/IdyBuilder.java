package com.lanritec.platform.executionengine.invokedynamic;

import com.lanritec.belvarex.invokedyn.IdyManagerBase;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Specializes configuration and creation of an IdyManager.
 * 
 */
public interface IdyBuilder
{
  /** Module version */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Configures and returns the IdyManagerBase to use.
   *
   * @return The configured IdyManagerBase.
   */
  IdyManagerBase configure();
}
