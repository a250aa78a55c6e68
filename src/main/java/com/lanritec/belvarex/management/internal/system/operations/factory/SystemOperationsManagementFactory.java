/*
 * Routes system operations management requests to a delegate chosen by object class. Delegates are
 * kept in a per-instance map keyed by their own getObjClass value, so a delegate must be
 * registered on an instance before getDelegate on that instance is asked for its class.
 */
package com.lanritec.belvarex.management.internal.system.operations.factory;

import com.lanritec.belvarex.management.internal.system.operations.delegate.SystemOperationsManagementDelegate;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

public class SystemOperationsManagementFactory {

  private static final String VERSION = ModuleVersion.register("$Id$");
  public static final LogHelper oLog = new LogHelper(SystemOperationsManagementFactory.class);

  /**
   * Registering a second delegate with the same object class replaces the first, because
   * HashMap.put overwrites the existing key.
   */
  private final Map<String, SystemOperationsManagementDelegate> sysOpDelegates = new HashMap<>();

  public void registerDelegate(SystemOperationsManagementDelegate delegate) {
    sysOpDelegates.put(delegate.getObjClass(), delegate);
  }

  public SystemOperationsManagementDelegate getDelegate(String objClass) {
    // A null class and an unregistered class both throw IllegalArgumentException, so a delegate
    // stored under a null object class can never be returned. For example, after registering a
    // delegate whose getObjClass is "A", getDelegate("A") returns it and getDelegate("B") throws.
    if (objClass != null && this.sysOpDelegates.containsKey(objClass)) {
      SystemOperationsManagementDelegate delegate = sysOpDelegates.get(objClass);
      if (oLog.isDebugEnabled()) {
        oLog.debug(String.format("Using %s to handle requests of type %s", delegate.getClass().getName(), objClass));
      }
      return delegate;
    } else {
      throw new IllegalArgumentException(String.format("Unable to delegate system operations management request due to unknown object class '%s'. "
        + "Does a system operations delegate exist for this class?", objClass));
    }
  }
}
