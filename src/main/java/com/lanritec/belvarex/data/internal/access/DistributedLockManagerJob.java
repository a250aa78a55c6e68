/*
 * A job run for a requestor id that removes every lock the requestor holds in the current thread's
 * database lock manager and returns how many were removed. A null id returns 0 without touching
 * any locks.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.lock.LockManagerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class DistributedLockManagerJob implements Job<String, Integer> {

    private static final LogHelper oLog = new LogHelper(DistributedLockManagerJob.class);
    private static final String VERSION = ModuleVersion.register("$Id: DistributedLockManagerJob.java 172958 2016-01-28 08:53:54Z DevCharlie $");

    @Override
    public Integer execute(String aRequestorId) {
        if (aRequestorId == null) {
            return 0;
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Executing remote job for deleting locks for requestorId= " + aRequestorId);
        }

        // Get current thread
        IPRThread aThread = (IPRThread) ThreadContainer.get();

        // Get lock manager
        LockManagerImpl lm = (LockManagerImpl) aThread.getDatabase().getLockManager();
        int lockCount;

        // Remove all the locks corresponding to requestor id and return total no. of locks removed 
        try {
            // The removal is done by the lock manager obtained from the thread's database.
            lockCount = lm.unlockForLocalRequestor(aRequestorId);
        } catch (DatabaseException e) {
            // execute declares no checked exceptions, so the DatabaseException is wrapped in a
            // runtime exception.
            throw new PRRuntimeException(e);
        }
        return lockCount;
    }

}
