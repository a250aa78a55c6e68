/*
 * Adapts the static EngineImpl._shutdownEngine_privact, which has no result, to a
 * PrivilegedAction.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedAction;

/**
 * Shuts the engine down inside AccessController.doPrivileged, for EngineImpl.doShutdown under a
 * security manager.
 */
final class EngineImplClosure2 implements PrivilegedAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EngineImpl mEngine;

  EngineImplClosure2(EngineImpl aEngine)
  {
    mEngine = aEngine;
  }

  /**
   * Returns null because shutdown yields nothing, while PrivilegedAction<Object> requires a return
   * value.
   */
  public Object run()
  {
    EngineImpl._shutdownEngine_privact();
    return null;
  }
}
