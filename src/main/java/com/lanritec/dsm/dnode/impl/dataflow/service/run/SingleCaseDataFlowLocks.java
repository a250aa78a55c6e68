/*
 * Manages database locks for a single case data flow key: one lock over the whole run config, and
 * one per node for that node's metrics. Both acquire methods run their operation through
 * OperationWithLock under the same per-key lock name, while the release methods unlock directly
 * through the LockManager. Waiting is done by executeWithRetries, which polls an operation at a
 * fixed interval until it succeeds, hits a database error, is interrupted or runs out of attempts.
 * The lock operation classes reach the private helpers through the static pass-through methods at
 * the end.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.collect.Collections2;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockFailureException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class SingleCaseDataFlowLocks {

  /**
   * The defaults give 60,000 / 100 = 600 retries after the first attempt.
   */
  private static final long DEFAULT_WAIT_FOR_LOCK_TIME = 60_000L;
  private static final long DEFAULT_RETRY_INTERVAL = 100L;

  private final long waitForLockTime;
  private final long retryInterval;

  public SingleCaseDataFlowLocks() {
    this(DEFAULT_WAIT_FOR_LOCK_TIME, DEFAULT_RETRY_INTERVAL);
  }

  SingleCaseDataFlowLocks(long waitForLockTime, long retryInterval) {
    this.waitForLockTime = waitForLockTime;
    this.retryInterval = retryInterval;
  }

  public void lockEntireRunConfig(final PublicAPI tools, final SingleCaseDFKey key) {
    OperationWithLock.doWithLock(tools, new SingleCaseDataFlowLocksClosure(this, key), lockNameForAcquiringLock(key));
  }

  public void releaseLockForEntireRunConfig(final PublicAPI tools, final SingleCaseDFKey key) {
    try {
      LockManager lockManager = tools.getDatabase().getLockManager();
      // Uses the name the lock operations build for the key, so the key must equal the one used to
      // lock; a DatabaseException is rethrown unchecked as PRRuntimeException.
      lockManager.unlock(lockNameForEntireDFRun(key), false);
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    }
  }

  public boolean lockMetricsOfThisNode(final PublicAPI tools, final SingleCaseDFKey key) {
    // Starts false, so the method reports failure unless the operation sets it to true.
    AtomicBoolean result = new AtomicBoolean(false);
    OperationWithLock.doWithLock(tools, new SingleCaseDataFlowLocksClosure2(this, key, result),
        lockNameForAcquiringLock(key));
    return result.get();
  }

  public void releaseLockForMetricsOfThisNode(final PublicAPI tools, final SingleCaseDFKey key) {
    try {
      LockManager lockManager = tools.getDatabase().getLockManager();
      // The name is built from the current node's id, so only this node's metrics lock is
      // released.
      lockManager.unlock(lockNameForMetricsOfThisNode(key), false);
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    }
  }

  private static String lockNameForMetricsOfThisNode(final SingleCaseDFKey key) {
    return lockNameForMetricsOfThisNode(ServiceHelper.getPrpcNodeId(), key);
  }

  private static String lockNameForMetricsOfThisNode(final String nodeId, final SingleCaseDFKey key) {
    // Node N1 and lock string R_01_C_DF give SC_Metrics_N1_R_01_C_DF.
    return String.format("SC_Metrics_%s_%s", nodeId, key.getLockString());
  }

  private static String lockNameForEntireDFRun(final SingleCaseDFKey key) {
    return String.format("SC_Run_%s", key.getLockString());
  }

  private static String lockNameForAcquiringLock(final SingleCaseDFKey key) {
    return String.format("Locking_SC_Run_%s", key.getLockString());
  }

  private boolean executeWithRetries(final RetryingLockOperation operation) {
    // With a retryInterval of zero, this division throws ArithmeticException.
    long retries = waitForLockTime / retryInterval;

    // The body runs retries + 1 times: with the defaults that is 601 attempts, each failure
    // followed by a sleep, about 60.1 seconds before giving up.
    do {
      try {
        if (operation.execute()) {
          return true;
        }
      } catch (DatabaseException e) {
        // A database error ends the wait at once with false rather than retrying.
        return false;
      }

      try {
        Thread.sleep(retryInterval);
      } catch (InterruptedException e) {
        //Clear an interrupt in a safe way
        Thread.interrupted();
        //Stop waiting and do not retry
        return false;
      }
    } while (retries-- > 0);

    return false;
  }

  private boolean waitForLocksToBeReleased(Collection<String> locks, final LockManager lockManager) {
    // Copying fixes the lock names at this point; Guava's transformed view from locksForMetrics
    // would reapply its function on every iteration.
    final Collection<String> locksToBeReleased = new ArrayList<>(locks);
    return executeWithRetries(new SingleCaseDataFlowLocksClosure3(this, locksToBeReleased, lockManager));
  }

  private boolean lock(final String lockName, final LockManager lockManager) {
    return executeWithRetries(new SingleCaseDataFlowLocksClosure4(this, lockManager, lockName));
  }

  interface RetryingLockOperation {
    boolean execute() throws DatabaseException;
  }

  private static Collection<String> locksForMetrics(SingleCaseDFKey key) {
    // Members are looked up in service discovery under a fixed service name; only the active ones
    // are kept below.
    Collection<Member> nodes = ServiceHelper.getServiceDiscovery().getMembersByServiceName("pega");

    // just in case make sure we won't get 2 calculations for the same node
    nodes = nodes.stream().filter(node -> node.isActive()).collect(Collectors.toCollection(HashSet::new));

    // The result is a lazy view that maps each node to a lock name whenever it is iterated.
    return Collections2.transform(nodes, new SingleCaseDataFlowLocksClosure5(key));
  }

  private static boolean isLocked(final LockManager lockManager, final String lockName) throws LockFailureException {
    return lockManager.lockExists(lockName, new HashStringMap()) != 2;
  }

  // Accessors used by the lock operation classes
  static Collection<String> access$000(SingleCaseDFKey key) {
    return locksForMetrics(key);
  }

  static boolean access$100(SingleCaseDataFlowLocks locks, Collection<String> lockNames, LockManager lockManager) {
    return locks.waitForLocksToBeReleased(lockNames, lockManager);
  }

  static String access$200(SingleCaseDFKey key) {
    return lockNameForEntireDFRun(key);
  }

  static boolean access$300(SingleCaseDataFlowLocks locks, String lockName, LockManager lockManager) {
    return locks.lock(lockName, lockManager);
  }

  static boolean access$400(LockManager lockManager, String lockName) throws LockFailureException {
    return isLocked(lockManager, lockName);
  }

  static String access$500(SingleCaseDFKey key) {
    return lockNameForMetricsOfThisNode(key);
  }

  static String access$600(String nodeId, SingleCaseDFKey key) {
    return lockNameForMetricsOfThisNode(nodeId, key);
  }
}
