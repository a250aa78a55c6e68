/*
 * Declares a contract that hands out two kinds of action request, accepts one through
 * registerActionRequest, and creates string tokens.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id: ITamperingUtils.java 109689 2014-10-17 17:33:32Z $
 */
public interface ITamperingUtils
{
  /**
   * Set once, when the interface initializes, from the value ModuleVersion.register returns.
   */
  static final String VERSION = ModuleVersion.register("$Id: ITamperingUtils.java 109689 2014-10-17 17:33:32Z DevUserI $");

  IActionRequest getActionRequest();

  IActionRequest getPropertyActionRequest();

  void registerActionRequest(IActionRequest activityActionRequest);

  String createToken();
}
