package com.lanritec.platform.executionengine.invokedynamic;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides contextual information about a Class instrumentation request.
 * 
 */
public interface IdyInstrumentationContext
{
  /** Version */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * @return The IdyManager used during 
   * instrumentation of a Class.
   */
  IdyManager getInvokeDynamicManger();
}
