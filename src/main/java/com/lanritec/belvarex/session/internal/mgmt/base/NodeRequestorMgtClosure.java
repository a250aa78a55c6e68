/*
 * Only the requestor argument is used: run returns the answer of its interrupt call, boxed as a
 * Boolean, and ignores the bases, inputs and info.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Asks a requestor to stop at its next checkpoint (possibly in a long-running report), for
 * NodeRequestorMgt.interruptRequestor; gives whether the interrupt was taken.
 */
final class NodeRequestorMgtClosure implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final NodeRequestorMgt mMgt;

  NodeRequestorMgtClosure(NodeRequestorMgt aMgt)
  {
    mMgt = aMgt;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // Boxed because EngineRunnable results travel as Object.
    return Boolean.valueOf(aRequestor.interrupt());
  }
}
