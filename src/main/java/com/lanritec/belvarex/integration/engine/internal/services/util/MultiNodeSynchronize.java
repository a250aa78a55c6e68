/*
 * Wraps a named lock of the current thread's database LockManager in a bounded retry. acquireLock
 * polls lock every half second until it succeeds or the wait runs out, and releaseLock unlocks
 * only what this instance took.
 */
package com.lanritec.belvarex.integration.engine.internal.services.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;

/**
 * A lock that one node of the cluster at a time holds, under a name (a listener's, say): the
 * database lock of that name, tried again and again until it is had or the wait allowed (in
 * seconds; 0 tries once) has passed.
 */
public class MultiNodeSynchronize {

    private static final LogHelper oLog = new LogHelper(MultiNodeSynchronize.class);

    private static final long RETRY_INTERVAL_MILLIS = 500L;

    private final String mLockName;
    private final int mMaxWaitSeconds;
    /**
     * Records the outcome of the last lock attempt, which releaseLock relies on, so the same
     * object that acquired the lock must release it.
     */
    private boolean mLocked = false;

    public MultiNodeSynchronize(String aLockName, int aMaxWaitSeconds) {
        mLockName = aLockName;
        mMaxWaitSeconds = aMaxWaitSeconds;
    }

    /**
     * @return true once the lock is held, false when the wait has passed without it
     */
    public boolean acquireLock() throws DatabaseException, InterruptedException {
        LockManager lockManager = ThreadContainer.get().getDatabase().getLockManager();
        // The 1000L factor keeps the product in long arithmetic. With 2 seconds, tries fall near
        // 0, 500, 1000, 1500 and 2000 ms, and the last one fails at the deadline. A value of 0 or
        // less gives one try.
        long deadline = System.currentTimeMillis() + mMaxWaitSeconds * 1000L;
        while (!(mLocked = lockManager.lock(mLockName, false))) {
            if (System.currentTimeMillis() >= deadline) {
                oLog.warn("Lock " + mLockName + " not acquired within " + mMaxWaitSeconds + " seconds");
                return false;
            }
            Thread.sleep(RETRY_INTERVAL_MILLIS);
        }
        return true;
    }

    /**
     * Releases the lock if this instance holds it.
     */
    public void releaseLock() throws DatabaseException {
        if (!mLocked) {
            return;
        }
        try {
            ThreadContainer.get().getDatabase().getLockManager().unlock(mLockName, true);
        } finally {
            // The flag is cleared even when unlock throws, so a repeated releaseLock does nothing
            // rather than unlock again.
            mLocked = false;
        }
    }
}
