/*
 * Makes one attempt to take a named lock through the LockManager, for use as a retried lock
 * operation.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;

/**
 * One attempt to take the named lock, without stealing it from another holder.
 */
final class SingleCaseDataFlowLocksClosure4 implements SingleCaseDataFlowLocks.RetryingLockOperation {

  private final SingleCaseDataFlowLocks locks;
  private final LockManager lockManager;
  private final String lockName;

  SingleCaseDataFlowLocksClosure4(SingleCaseDataFlowLocks locks, LockManager lockManager, String lockName) {
    this.locks = locks;
    this.lockManager = lockManager;
    this.lockName = lockName;
  }

  @Override
  public boolean execute() throws DatabaseException {
    // The false argument makes the attempt fail instead of taking the lock from its holder; a
    // false result leaves retrying to the caller.
    return lockManager.lock(lockName, false);
  }
}
