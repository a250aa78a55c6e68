/*
 * run casts the requestor to PRRequestorImpl and the second base to Boolean. Another requestor
 * type or a missing flag therefore fails with a cast or null-pointer exception, and the method
 * always returns null.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorImpl;

import java.util.Map;

/**
 * Turns profiling of a requestor on or off (the value comes as the second base), unless the
 * requestor is already destroyed, for NodeRequestorMgt.profileRequestor.
 */
final class NodeRequestorMgtClosure2 implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final NodeRequestorMgt mMgt;

  NodeRequestorMgtClosure2(NodeRequestorMgt aMgt)
  {
    mMgt = aMgt;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // A destroyed requestor is skipped silently, so its profiling setting is left untouched.
    if (!aRequestor.isDestroyed()) {
      ((PRRequestorImpl) aRequestor).setProfileThisRequestor(((Boolean) aBase2).booleanValue());
    }
    return null;
  }
}
