/*
 * Called through the engine's runnable interface with the requestor that started the quiesce. It
 * first stops every listener, then walks the node's requestor names and passivates each eligible
 * one directly, and finally logs how many it passivated.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * The immediate drain of a quiesce, run under the lock of the requestor that began it: the
 * listeners stop, and every other quiescable requestor of the node is passivated at once instead
 * of being queued (the passivation queue takes nothing during an immediate drain).
 */
final class ImmediateDrainRunnable implements EngineRunnable
{
  private final PRNodeImpl mNode;

  ImmediateDrainRunnable(PRNodeImpl aNode)
  {
    mNode = aNode;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    IPRNode.quiesceLog.info("[BeginQuiesce] Stopping all listeners");
    ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getListenerStateManager().stopAllListeners(null);

    int passivated = 0;
    // The names are read from the node once, at this moment; a requestor added during the loop is
    // not visited.
    for (String reqId : mNode.getRequestorNames())
    {
      // The requestor that holds the lock goes on; it is passivated at the end of its session
      if (reqId.equals(aRequestor.getId()) || !QuiesceManager.isRequestorTypeQuiescable(reqId))
      {
        // Requestors whose type the quiesce manager reports as not quiescable are also skipped;
        // they stay active and are not counted.
        continue;
      }
      mNode.passivateRequestor(reqId);
      passivated++;
    }
    // The count covers only the requestors passivated in this loop, not the one holding the lock.
    IPRNode.quiesceLog.infoForced("[BeginQuiesce] Immediate drain passivated " + passivated + " requestors");
    return null;
  }
}
