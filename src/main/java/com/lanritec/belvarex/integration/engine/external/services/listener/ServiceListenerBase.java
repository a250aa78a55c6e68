package com.lanritec.belvarex.integration.engine.external.services.listener;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface acting as base for the all Listeners
 */

public interface ServiceListenerBase extends Runnable
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first
   * initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ServiceListenerBase.java 134452 2015-04-29 05:08:52Z AlexMorgan $");
  
  /**
   * Does a single pass of the listener's work with the given argument, while run() is the Runnable
   * entry point.
   */
  public void runOnce(Object arg0);

  public void run();

}
