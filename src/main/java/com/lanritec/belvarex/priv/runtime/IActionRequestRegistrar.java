package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Interface for the registrar of actions that are available to make an action request with.
 */

public interface IActionRequestRegistrar extends Serializable
{
  /**
   * The registrar is Serializable, so every request it holds must be too.
   */
  static final String VERSION = ModuleVersion.register("$Id: IActionRequestRegistrar.java 96379 2014-07-03 10:51:56Z RobinHale $");
  
  IActionRequest createActionRequest();
  IActionRequest getPropertyActionRequest();
  void register( IActionRequest actionRequest );
  /**
   * Requests are looked up and removed by their scoped ID.
   */
  IActionRequest getActionRequest( String aScopedID );
  void removeActionRequest(String aScopedID);
}
