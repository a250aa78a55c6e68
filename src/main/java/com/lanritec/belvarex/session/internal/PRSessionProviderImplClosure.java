/*
 * Holds the provider, the target thread and the new loader so the loader change can run as a
 * PrivilegedAction. The actual change is delegated to the provider's
 * _setThreadContextClassLoader_privact.
 */
package com.lanritec.belvarex.session.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedAction;

/**
 * Sets a thread's context class loader inside AccessController.doPrivileged, for
 * PRSessionProviderImpl.setThreadContextClassLoader under a security manager.
 */
final class PRSessionProviderImplClosure implements PrivilegedAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRSessionProviderImpl mProvider;
  private final Thread mTarget;
  private final ClassLoader mNewClassLoader;

  PRSessionProviderImplClosure(PRSessionProviderImpl aProvider, Thread aTarget, ClassLoader aNewClassLoader)
  {
    mProvider = aProvider;
    mTarget = aTarget;
    mNewClassLoader = aNewClassLoader;
  }

  /**
   * Returns null because PrivilegedAction needs a result and the caller uses none; anything thrown
   * by the provider call propagates to the code that ran the action.
   */
  public Object run()
  {
    mProvider._setThreadContextClassLoader_privact(mTarget, mNewClassLoader);
    return null;
  }
}
