/*
 * Carries the input map into a PrivilegedAction so that the static-content lookup runs as an
 * instance call on the engine.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * Resolves static content inside AccessController.doPrivileged, for EngineImpl.getStaticContent
 * under a security manager.
 */
final class EngineImplClosure3 implements PrivilegedAction<HashMap>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EngineImpl mEngine;
  private final HashMap mInput;

  EngineImplClosure3(EngineImpl aEngine, HashMap aInput)
  {
    mEngine = aEngine;
    mInput = aInput;
  }

  /**
   * Passes the map it was built with, unchanged, to the engine's _getStaticContent_privact and
   * returns that method's HashMap.
   */
  public HashMap run()
  {
    return mEngine._getStaticContent_privact(mInput);
  }
}
