/*
 * Adapts PassivationStorageManager._init_customStorage to PrivilegedExceptionAction so the manager
 * can run it under AccessController.doPrivileged; the result and any exception of that method pass
 * through run unchanged.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedExceptionAction;

/**
 * Loads the configured custom passivation storage class inside AccessController.doPrivileged,
 * for PassivationStorageManager under a security manager.
 */
final class PassivationStorageManagerClosure implements PrivilegedExceptionAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PassivationStorageManager mManager;

  PassivationStorageManagerClosure(PassivationStorageManager aManager)
  {
    mManager = aManager;
  }

  public Object run() throws Exception
  {
    return mManager._init_customStorage();
  }
}
