/*
 * A per-requestor callback: it asks node requestor management to put the requestor it is given on
 * the passivation queue and hands back the outcome.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;

import java.util.Map;

/**
 * Queues a locked requestor for passivation, for PRNodeImpl when a quiesce starts.
 */
final class PRNodeImplClosure7 implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRNodeImpl mNode;

  PRNodeImplClosure7(PRNodeImpl aNode)
  {
    mNode = aNode;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // The boolean from the queue is boxed so the runnable's caller can tell whether this requestor
    // was queued.
    return Boolean.valueOf(NodeRequestorMgt.addRequestorToPassivationQueue(aRequestor));
  }
}
