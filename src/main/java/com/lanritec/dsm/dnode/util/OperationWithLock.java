/*
 * Runs a caller-supplied operation while holding a named cluster-wide lock from the engine's lock
 * manager, retrying acquisition with a growing, jittered wait. Each doWithLock overload ends in a
 * fresh LockingOperation, which loops on acquireLock until it succeeds, the retry count or time
 * budget runs out, or the operation's waitingForLock hook declines. On every fifth failed attempt
 * it looks up the lock's row in the System-Locks table and deletes it if the owning node is no
 * longer in the service registry. The lock is released in a finally block once the operation ends.
 * removeAllLocksForNode deletes lock rows by node ID.
 */
package com.lanritec.dsm.dnode.util;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.DeleteByKeysOperation;
import com.lanritec.dsm.dnode.impl.dataset.database.DatabaseBrowseByKeysOperation;
import com.lanritec.dsm.dnode.impl.dataset.database.DatabaseDeleteByKeysOperation;
import com.lanritec.dsm.dnode.impl.dataset.database.features.DatabaseNativeSQLFeature;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationWithLock {

	private static final Logger log = LoggerFactory.getLogger(OperationWithLock.class);
	/**
	 * Used both as the default lock expiration passed to the lock manager and, converted to
	 * milliseconds, as the total time the retry loop may spend waiting.
	 */
	private static final long LOCK_TIMEOUT_MINUTES = 1;
	/**
	 * With -1 the loop decrements retries to -2, so the retries >= 0 check fails and only the
	 * initial acquisition attempt is made; passing 0 gives the same single attempt.
	 */
	public static final int NO_RETRIES = -1;
	public static final long WAIT_TIME = 100;
	/**
	 * Upper bound in milliseconds on a single backoff step before the random jitter is added.
	 */
	static final long MAX_TIME_TO_WAIT_THRESHOLD = 10000;
    /**
     * 60000 ms / 100 ms = 600 retries; because the wait doubles, the total time budget normally
     * ends the loop long before 600 attempts.
     */
    public static final int DEFAULT_RETRIES = (int)(TimeUnit.MINUTES.toMillis(LOCK_TIMEOUT_MINUTES) / WAIT_TIME);

	private static final String LOCK_HANDLE = "pxLockHandle";
	private static final String SYSTEM_NODE_ID = "pxSystemNode";
	private static final String SYSTEM_LOCKS = "System-Locks";
	/**
	 * Reads a System-Locks row by its lock handle; used only by tryToUnlock to find which node
	 * holds a contested lock.
	 */
	private static final DatabaseBrowseByKeysOperation BROWSE_LOCK_OPERATION = new DatabaseBrowseByKeysOperation(SYSTEM_LOCKS, 
				Collections.singletonList(LOCK_HANDLE), SYSTEM_NODE_ID);
	/**
	 * Shared delete used both for removing a stale lock row by handle and for removing all rows of
	 * a node.
	 */
	private static final DeleteByKeysOperation DELETE_LOCK_OPERATION = new DatabaseDeleteByKeysOperation(SYSTEM_LOCKS,
	        Collections.singletonList(LOCK_HANDLE))
	        .withFeatures(new DatabaseNativeSQLFeature(SYSTEM_LOCKS, true));


	/**
	 * Package-private and non-final so the sleeping behaviour can be replaced; the default
	 * implementation sleeps on the calling thread.
	 */
	static LongFunction<Optional<InterruptedException>> waitTimeHandler = new WaitTimeHandler();

	/**
	 * Deletes every System-Locks row whose pxSystemNode equals the given node ID, regardless of
	 * lock name.
	 */
	public static void removeAllLocksForNode(PublicAPI tools, String currentNodeId) {
	    LookupKeys keys = LookupKeys.newBuilder().with(SYSTEM_NODE_ID, currentNodeId).build();
		DELETE_LOCK_OPERATION.deleteByKeys(keys).await(tools);
	}

	/**
	 *
	 * @param tools engine reference
	 * @param operation operation to be performed within the lock
	 * @param lockName cluster wide unique lock name
	 * @return true if locked acquired, false otherwise
	 */
	public static boolean doWithLock(PublicAPI tools, LockedOperation operation, String lockName) {
		return doWithLock(tools, operation, lockName, DEFAULT_RETRIES, LOCK_TIMEOUT_MINUTES);
	}

    /**
     *
     * @param tools engine reference
     * @param operation operation to be performed within the lock
     * @param lockName cluster wide unique lock name
     * @param retries number of times to try to acquire the lock
     * @return true if locked acquired, false otherwise
     */
	public static boolean doWithLock(PublicAPI tools, LockedOperation operation, String lockName, int retries) {
		return doWithLock(tools, operation, lockName, retries, LOCK_TIMEOUT_MINUTES);
	}

    /**
     *
     * @param tools engine reference
     * @param operation operation to be performed within the lock
     * @param lockName cluster wide unique lock name
     * @param numberOfRetries number of times to try to acquire the lock
     * @param expirationTimeMinutes <b>number of minutes</b> after which the lock will expire.
	 *                              If operation takes longer then the actual time this lock is available for will be shorter.
     * @return true if locked acquired, false otherwise
     */
	public static boolean doWithLock(PublicAPI tools, LockedOperation operation, String lockName, int numberOfRetries, long expirationTimeMinutes) {
		// A plain LockedOperation is wrapped so the retry loop can always call waitingForLock,
		// whose default returns true and so never stops the retries.
		return doWithLock(tools,
				operation instanceof LockedOperationWithProgress
						? (LockedOperationWithProgress)operation
						: new LockedOperationWithProgress() {
                            @Override
                            public void execute(PublicAPI tools) throws Exception {
                                operation.execute(tools);
                            }
                        },
				lockName,
				numberOfRetries,
				expirationTimeMinutes);
	}

	private static boolean doWithLock(PublicAPI tools, LockedOperationWithProgress operation, String lockName, int numberOfRetries, long expirationTimeMinutes) {
		// A new LockingOperation per call means the backoff state and Random are never shared
		// between concurrent callers.
		return new LockingOperation(tools, lockName, numberOfRetries, expirationTimeMinutes).performLockOperation(tools, operation);
	}


    /**
     * Provides a way to execute operation that requires locking.
     */
	public interface LockedOperation {
		void execute(PublicAPI tools) throws Exception;
	}

    /**
     * Same as {@link LockedOperation} but allows to be notified about lock being checked.
     */
	public static abstract class LockedOperationWithProgress implements LockedOperation {
		/**
		 * Called before each wait with the 1-based attempt number; returning false ends the retry
		 * loop and doWithLock returns false without running the operation.
		 */
		public boolean waitingForLock(int retryAttempt) { return true; }
	}


	/**
	 * Holds the parameters and lock-manager handle for a single acquisition; built and used once
	 * per doWithLock call.
	 */
	private static class LockingOperation {
		private final LockManager lockManager;
		private final StringMap lockInfo;
		private final String lockName;
		private final int maxNumberOfRetries;
		private final long expirationTimeMinutes;
		private final long maxTotalTimeToWait;
		private final Random random;

		private LockingOperation(PublicAPI tools, String lockName, int maxNumberOfRetries, long expirationTimeMinutes) {
			this.lockName = lockName;
			this.expirationTimeMinutes = expirationTimeMinutes;
			this.maxNumberOfRetries = maxNumberOfRetries;
			this.lockManager = tools.getDatabase().getLockManager();
			this.lockInfo = initLockInfo(expirationTimeMinutes);

			// The waiting budget equals the lock expiration, e.g. 1 minute gives 60000 ms.
			maxTotalTimeToWait = TimeUnit.MINUTES.toMillis(expirationTimeMinutes);
			random = new Random();
		}

		private StringMap initLockInfo(long expirationTimeMinutes) {
			StringMap lockInfo = new HashStringMap ();
			// Defines length of time after which global lock expires.
			lockInfo.putString ("TimeOut_ClassLevel", Long.toString(expirationTimeMinutes));
			return lockInfo;
		}

		private boolean performLockOperation(PublicAPI tools, LockedOperationWithProgress operation) {
			long currentTimeToWait = WAIT_TIME;
			long totalTimeWaited = 0;
			try {
				log.debug("Trying to acquire lock [{}] with max waiting time [{}] minutes", lockName, expirationTimeMinutes);
				// The result is an int code and only 1 counts as acquired; any other value sends
				// control into the retry loop.
				int lock = lockManager.acquireLock(lockName, false, lockInfo);
				int retries = maxNumberOfRetries;
				while (lock != 1) {
					retries--;
					// attempt counts failed tries from 1, e.g. 600 retries gives retries 599 and
					// attempt 1 on the first pass.
					int attempt = maxNumberOfRetries - retries;
					// Attempts 5, 10, 15 and so on check whether the lock is held by an
					// unreachable node and remove it, so a crashed holder does not block until
					// expiration.
					if (attempt > 0 && attempt % 5 == 0) {
						tryToUnlock(tools);
					}

					if (shouldPerformNextAttempt(operation, retries, attempt, totalTimeWaited)) {
						wait(currentTimeToWait, totalTimeWaited);
						log.debug("Could not acquire lock [{}]. Trying again...", lockName);
						lock = lockManager.acquireLock(lockName, false, lockInfo);
						// Only the planned sleep is counted; time spent inside acquireLock or
						// tryToUnlock does not use up the budget.
						totalTimeWaited += currentTimeToWait;
						currentTimeToWait = calculateNextTimeToWait(currentTimeToWait, totalTimeWaited);
					} else {
						break;
					}
				}

				// Reached both on success and after a break; couldAcquireLock decides from the
				// lock code whether to run the operation.
				return couldAcquireLock(tools, operation, lock, totalTimeWaited);

			} catch (InterruptedException e) {
				log.error("Was interrupted while trying to obtain lock [{}]", lockName, e);
				// Restores the interrupt flag so callers further up can still see it, and reports
				// the lock as not acquired.
				Thread.currentThread().interrupt();
				return false;
			} catch (DatabaseException e) {
				// Covers failures from acquireLock and from unlock in couldAcquireLock, both
				// surfaced unchecked.
				throw new IllegalStateException("Unable to obtain lock " + lockName, e);
			}
		}

		private boolean shouldPerformNextAttempt(LockedOperationWithProgress operation, int retries, int attempt,
												 long totalTimeWaited) {
			// Stops once retries fall below zero, once the counted wait reaches the expiration
			// budget, or when the operation asks to stop.
			return retries >= 0 && totalTimeWaited < maxTotalTimeToWait && operation.waitingForLock(attempt);
		}

		private void wait(long timeToWait, long totalTimeWaited) throws InterruptedException {
			log.debug("Lock [{}] - waiting with time out [{}] ms - [{}/{}] ms",
					lockName, timeToWait, totalTimeWaited + timeToWait, maxTotalTimeToWait);
			// The handler returns the interruption rather than throwing it because LongFunction
			// cannot declare checked exceptions; rethrowing here lets performLockOperation's catch
			// handle it.
			Optional<InterruptedException> exceptionOpt = waitTimeHandler.apply(timeToWait);
			if (exceptionOpt.isPresent()) {
				throw exceptionOpt.get();
			}
		}

		//increase by factor of 2 but only up to certain limit or up to the maximum time left to wait
		private long calculateNextTimeToWait(long currentWaitTimeMillis, long totalTimeWaitedMillis) {
			// With the defaults, after the first 100 ms wait the next is min(200, 60000 - 100) =
			// 200 ms, then jitter is added; later steps are capped at 10000 ms and at the budget
			// left.
			currentWaitTimeMillis = Math.min(currentWaitTimeMillis * 2, maxTotalTimeToWait - totalTimeWaitedMillis);
			currentWaitTimeMillis = Math.min(currentWaitTimeMillis, MAX_TIME_TO_WAIT_THRESHOLD);
			// Adds 0 to 999 ms so nodes contending for the same lock do not retry in step.
			int randomMillis = random.nextInt(1000);
			return currentWaitTimeMillis + randomMillis;
		}

		private boolean couldAcquireLock(PublicAPI tools, LockedOperationWithProgress operation, int lock,
										 long timeWaited) throws DatabaseException {
			if (lock == 1) {
				log.debug("Acquired lock [{}] in [{}] ms", lockName, timeWaited);
				try {
					// A checked exception from the operation is rethrown wrapped as unchecked and
					// a runtime exception as is, so true is returned only when the operation
					// completes.
					operation.execute(tools);
				} catch (Exception e) {
					Throwables.propagate(e);
				} finally {
					// Runs whether or not the operation throws, so the lock is never kept after
					// the operation ends.
					lockManager.unlock(lockName, false);
					log.debug("Released lock [{}]", lockName);
				}
				return true;
			}

			log.debug("Did not acquire lock [{}]", lockName);
			return false;
		}

		private void tryToUnlock(PublicAPI tools) {
			try {
				LookupKeys keys = LookupKeys.newBuilder().with(LOCK_HANDLE, lockName).build();
				List<ClipboardPage> results = BROWSE_LOCK_OPERATION.readByKeys(keys).await(tools);
				// Acts only when exactly one row matches the handle; zero or several rows leave
				// the lock untouched.
				if (results.size() == 1) {
					ClipboardPage lock = results.get(0);
					String systemNode = lock.getStringIfPresent(SYSTEM_NODE_ID);
					// A row without a node ID is never deleted.
					if (systemNode != null && !isSystemNodeReachable(systemNode)) {
						log.debug("Lock [{}] was held by an unreachable node. Releasing it", lockName);
						DELETE_LOCK_OPERATION.deleteByKeys(keys).await(tools);
					}
				}
			} catch (Exception e) {
				// Any failure, including a registry error from isSystemNodeReachable, is logged at
				// debug only so the retry loop carries on.
				log.debug("Error during unlock attempt", e);
			}
		}

		private boolean isSystemNodeReachable(String systemNode) {
			try {
				ImmutableList<ServiceDefinition> pega = PRModulesProvider.get().getServiceRegistry()
						.getServicesByName("pega");
				// A node counts as reachable only if a service under the fixed service name is
				// registered with exactly that node ID.
				return pega.stream().anyMatch(service -> systemNode.equals(service.getNodeId()));
			} catch (RegistryException e) {
				throw Throwables.propagate(e);
			}
		}
	}



	/**
	 * Default sleep strategy; on interruption it restores the thread's interrupt flag before
	 * returning the exception.
	 */
	private static class WaitTimeHandler implements LongFunction<Optional<InterruptedException>> {

        @Override
        public Optional<InterruptedException> apply(long currentWaitTimeMillis) {
            try {
                Thread.sleep(currentWaitTimeMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Optional.of(e);
            }
            return Optional.empty();
        }
    }

}
