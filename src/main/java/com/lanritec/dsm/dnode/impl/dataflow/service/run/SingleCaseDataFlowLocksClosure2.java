/*
 * Takes this node's metrics lock for a single case run inside the guard lock, unless the run-wide
 * lock that SingleCaseDataFlowLocksClosure takes is already held, and reports the outcome in an
 * AtomicBoolean.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.dsm.dnode.util.OperationWithLock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Under the guard lock: takes this node's metrics lock of the run unless the entire run is locked,
 * and tells in the result whether it got it.
 */
final class SingleCaseDataFlowLocksClosure2 implements OperationWithLock.LockedOperation {

  private final SingleCaseDataFlowLocks locks;
  private final SingleCaseDFKey key;
  /**
   * Written only when the run lock is free, so when the run is locked it keeps the value the
   * caller gave it.
   */
  private final AtomicBoolean result;

  SingleCaseDataFlowLocksClosure2(SingleCaseDataFlowLocks locks, SingleCaseDFKey key, AtomicBoolean result) {
    this.locks = locks;
    this.key = key;
    this.result = result;
  }

  @Override
  public void execute(PublicAPI tools) throws Exception {
    LockManager lockManager = tools.getDatabase().getLockManager();
    // The check and the take happen under the same guard lock as the run-wide locking, so no run
    // lock can be taken between the check and the take.
    if (!SingleCaseDataFlowLocks.access$400(lockManager, SingleCaseDataFlowLocks.access$200(key))) {
      result.set(SingleCaseDataFlowLocks.access$300(locks, SingleCaseDataFlowLocks.access$500(key), lockManager));
    }
  }
}
