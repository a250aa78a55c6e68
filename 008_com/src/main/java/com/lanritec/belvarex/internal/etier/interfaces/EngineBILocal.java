package com.lanritec.belvarex.internal.etier.interfaces;

import java.util.HashMap;

/**
 * Local view that also controls the engine lifecycle; startup and shutdown take and return untyped
 * maps.
 */
public interface EngineBILocal extends EngineBI
{
  
  public static final String VERSION = "$Id: EngineBILocal.java 91647 2014-06-02 13:07:03Z MartinGray $";
  
  /**
   * Starts the engine with configuration information
   */
  public HashMap doStartup(HashMap pInfo) throws Exception;

  /**
   * Stops the engine.
   */
  public HashMap doShutdown(HashMap pInfo) throws Exception;

}
