/*
 * action tries the lock once and hands a locked requestor to lockedAction, always releasing the
 * lock afterwards. A busy or interrupted attempt goes to failedLockAction, and the requestor is
 * then left untouched.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * Runs an operation on a requestor only while holding its lock, attempted without waiting; a
 * requestor in use goes to the operation's failed-lock action. For
 * NodeRequestorMgt.RequestorIterator.doWithAttemptLock; an interrupted attempt counts as failed.
 */
final class NodeRequestorMgtRequestorIteratorClosure2 implements NodeRequestorMgt.RequestorOperation
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final NodeRequestorMgt.RequestorIterator mIterator;
  private final NodeRequestorMgt.AttemptLockRequestorOperation mOp;

  NodeRequestorMgtRequestorIteratorClosure2(NodeRequestorMgt.RequestorIterator aIterator, NodeRequestorMgt.AttemptLockRequestorOperation aOp)
  {
    mIterator = aIterator;
    mOp = aOp;
  }

  public void action(String requestorId, IPRRequestor requestor)
  {
    try {
      // A zero timeout returns at once rather than waiting for a busy requestor.
      if (!requestor.lockAttempt(0L)) {
        mOp.failedLockAction(requestorId);
        return;
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored so code further up still sees the interrupt.
      Thread.currentThread().interrupt();
      mOp.failedLockAction(requestorId);
      return;
    }
    try {
      mOp.lockedAction(requestor);
    } finally {
      // Reached only after a successful attempt, and runs even if lockedAction throws.
      requestor.lockRelease();
    }
  }
}
