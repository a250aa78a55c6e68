/*
 * A privileged action that runs an embedded environment's discovery. The constructor keeps the
 * environment and its info map, and run, when the access controller calls it, passes both to the
 * static EmbeddedEnvironment._runDiscovery_privact.
 */
package com.lanritec.belvarex.priv.context.embedded;

import com.lanritec.belvarex.priv.context.JNDIEnvironment;

import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Runs the discovery of an embedded environment with this code's own permissions, for
 * {@link EmbeddedEnvironment#runDiscovery()} under a security manager.
 */
class EmbeddedEnvironmentClosure implements PrivilegedAction
{
  private final JNDIEnvironment mEnvironment;
  private final Map mEnvironmentInfo;

  /**
   * @param aOwner the environment whose discovery runs; its state is reached through aEnvironment
   */
  EmbeddedEnvironmentClosure(EmbeddedEnvironment aOwner, JNDIEnvironment aEnvironment, Map aEnvironmentInfo)
  {
    mEnvironment = aEnvironment;
    mEnvironmentInfo = aEnvironmentInfo;
  }

  public Object run()
  {
    EmbeddedEnvironment._runDiscovery_privact(mEnvironment, mEnvironmentInfo);
    // Discovery produces nothing to hand back, so the action's result is always null.
    return null;
  }
}
