/*
 * lockedAction is reached only while the requestor's lock is held, through the attempt-lock
 * wrapper of RequestorIterator. failedLockAction receives the ID of a requestor that was busy.
 * Failures are logged to the quiesce log and never stop the iteration.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;

/**
 * Passivates each locked requestor at once when a quiesce drains immediately, except the
 * requestor that began the quiesce, whose thread is the passivation thread; for
 * NodeRequestorMgt.immediatelyPassivateRequestors.
 */
final class NodeRequestorMgtClosure4 implements NodeRequestorMgt.AttemptLockRequestorOperation
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final NodeRequestorMgt mMgt;
  private final IPRRequestor mBeginQuiesceRequestor;

  NodeRequestorMgtClosure4(NodeRequestorMgt aMgt, IPRRequestor aBeginQuiesceRequestor)
  {
    mMgt = aMgt;
    mBeginQuiesceRequestor = aBeginQuiesceRequestor;
  }

  public void lockedAction(IPRRequestor requestor)
  {
    // Compared by identity, so only that same requestor object is skipped.
    if (requestor == mBeginQuiesceRequestor) {
      return;
    }
    try {
      mMgt.passivateRequestor(requestor, (IPRThread) ThreadContainer.get());
    } catch (PassivationException e) {
      // The masked ID and the exception go to the quiesce log; the failure is not rethrown.
      IPRNode.quiesceLog.error("Unable to passivate requestor " + NodeRequestorMgt.mRequestorIdMasker.mask(requestor.getId()) + " for quiesce", e);
    }
  }

  public void failedLockAction(String requestorId)
  {
    // A busy requestor is only logged at info level and is not retried here.
    IPRNode.quiesceLog.info("Requestor " + NodeRequestorMgt.mRequestorIdMasker.mask(requestorId) + " is in use and was not passivated for quiesce");
  }
}
