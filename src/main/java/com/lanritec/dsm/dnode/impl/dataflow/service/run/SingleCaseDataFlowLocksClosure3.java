/*
 * Checks a shrinking set of lock names once per attempt: each name no longer held is removed from
 * the caller's collection, and the attempt succeeds once the collection is empty.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * One attempt of waiting for locks: forgets the locks released since the last attempt and succeeds
 * once none is left.
 */
final class SingleCaseDataFlowLocksClosure3 implements SingleCaseDataFlowLocks.RetryingLockOperation {

  private final SingleCaseDataFlowLocks locks;
  /**
   * The caller's collection, changed in place; it must support removal through its iterator, and
   * it keeps the still-held names between attempts.
   */
  private final Collection<String> locksToBeReleased;
  private final LockManager lockManager;

  SingleCaseDataFlowLocksClosure3(SingleCaseDataFlowLocks locks, Collection<String> locksToBeReleased, LockManager lockManager) {
    this.locks = locks;
    this.locksToBeReleased = locksToBeReleased;
    this.lockManager = lockManager;
  }

  @Override
  public boolean execute() throws DatabaseException {
    for (Iterator<String> lockNames = locksToBeReleased.iterator(); lockNames.hasNext(); ) {
      if (!SingleCaseDataFlowLocks.access$400(lockManager, lockNames.next())) {
        // Removed through the iterator, since removing from the collection itself while iterating
        // would throw ConcurrentModificationException.
        lockNames.remove();
      }
    }
    // With 3 names of which 2 are released, 1 stays and the attempt reports false; an empty
    // collection succeeds at once.
    return locksToBeReleased.isEmpty();
  }
}
