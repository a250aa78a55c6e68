/*
 * Locks a whole single case run for one caller: inside the guard lock, it waits until the per-node
 * metrics locks of the run are released, then takes the run-wide lock. Failing either step throws,
 * and the run lock is not attempted while metrics locks are still held.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.dsm.dnode.util.OperationWithLock;

/**
 * Under the guard lock: waits until no node holds the metrics lock of the run any more, then takes
 * the lock of the entire run; fails when either does not happen in time.
 */
final class SingleCaseDataFlowLocksClosure implements OperationWithLock.LockedOperation {

  private final SingleCaseDataFlowLocks locks;
  private final SingleCaseDFKey key;

  SingleCaseDataFlowLocksClosure(SingleCaseDataFlowLocks locks, SingleCaseDFKey key) {
    this.locks = locks;
    this.key = key;
  }

  @Override
  public void execute(PublicAPI tools) throws Exception {
    LockManager lockManager = tools.getDatabase().getLockManager();
    // Waits on the run's metrics lock names through the lock manager; false means some were still
    // held when waiting ended.
    if (!SingleCaseDataFlowLocks.access$100(locks, SingleCaseDataFlowLocks.access$000(key), lockManager)) {
      throw new IllegalStateException("The nodes did not release the metrics locks of single case run " + key.getLockString());
    }
    // Reached only after all metrics locks are gone; the same lock name is checked by
    // SingleCaseDataFlowLocksClosure2 before it takes a metrics lock.
    if (!SingleCaseDataFlowLocks.access$300(locks, SingleCaseDataFlowLocks.access$200(key), lockManager)) {
      throw new IllegalStateException("Could not lock single case run " + key.getLockString());
    }
  }
}
