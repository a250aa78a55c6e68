/*
 * Captures the class name, inputs, info map and runnable of an engine invocation so that they can
 * cross doPrivileged, which accepts only an action object.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;

import java.security.PrivilegedExceptionAction;
import java.util.Map;

/**
 * Invokes an engine servant class inside AccessController.doPrivileged, for
 * EngineImpl.invokeEngine under a security manager; its exceptions reach the caller wrapped in a
 * PrivilegedActionException.
 */
final class EngineImplClosure4 implements PrivilegedExceptionAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EngineImpl mEngine;
  private final String mClassName;
  private final Object[] mInput;
  private final Map mInfo;
  private final EngineRunnable mRunnable;

  EngineImplClosure4(EngineImpl aEngine, String aClassName, Object[] aInput, Map aInfo, EngineRunnable aRunnable)
  {
    mEngine = aEngine;
    mClassName = aClassName;
    mInput = aInput;
    mInfo = aInfo;
    mRunnable = aRunnable;
  }

  /**
   * run may throw any checked Exception, which is why this is a PrivilegedExceptionAction. The
   * call is static, so the result depends only on the four captured arguments.
   */
  public Object run() throws Exception
  {
    return EngineImpl._invokeEngine_privact(mClassName, mInput, mInfo, mRunnable);
  }
}
