/*
 * run calls the static EngineImpl._initEngine_privact and returns its HashMap; it takes no input
 * of its own.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * Starts the engine inside AccessController.doPrivileged, for EngineImpl.doStartup under a
 * security manager.
 */
final class EngineImplClosure implements PrivilegedAction<HashMap>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EngineImpl mEngine;

  EngineImplClosure(EngineImpl aEngine)
  {
    mEngine = aEngine;
  }

  /**
   * Runs with the permissions of this class's protection domain when it is passed to doPrivileged.
   */
  public HashMap run()
  {
    return EngineImpl._initEngine_privact();
  }
}
