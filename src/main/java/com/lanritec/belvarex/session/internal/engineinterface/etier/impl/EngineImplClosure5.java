/*
 * Captures a servant, its inputs and the info map so that the engine instance's _invoke_privact
 * can be called through doPrivileged.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.internal.etier.interfaces.EngineServantWithRequestor;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Runs an engine servant with its requestor inside AccessController.doPrivileged, for
 * EngineImpl.run under a security manager.
 */
final class EngineImplClosure5 implements PrivilegedAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EngineImpl mEngine;
  private final EngineServantWithRequestor mServant;
  private final Object[] mInputs;
  private final Map mInfo;

  EngineImplClosure5(EngineImpl aEngine, EngineServantWithRequestor aServant, Object[] aInputs, Map aInfo)
  {
    mEngine = aEngine;
    mServant = aServant;
    mInputs = aInputs;
    mInfo = aInfo;
  }

  /**
   * run declares no checked exception, so _invoke_privact, called here without a try, can fail
   * only with unchecked exceptions.
   */
  public Object run()
  {
    return mEngine._invoke_privact(mServant, mInputs, mInfo);
  }
}
