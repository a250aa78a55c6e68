/*
 * Checks, with Mockito alone and no real database, that cancelling a column population job gives
 * its lock back when the job's record cannot be read. The thread hands out a mocked database whose
 * lock manager grants the job's lock and whose open call always fails.
 */
package com.lanritec.belvarex.data.internal.colpopulate;

import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.StringMap;

import org.junit.Test;

/**
 * The jobs of the column population kept in the database, under their per-job lock.
 */
public class ColPopulationJobManagerImplTest {

    @Test
    public void cancelReleasesTheJobLockWhenTheJobCannotBeRead() throws Exception {
        PRThread thread = mock(PRThread.class);
        Database database = mock(Database.class);
        LockManager locks = mock(LockManager.class);
        when(thread.getDatabase()).thenReturn(database);
        when(database.getLockManager()).thenReturn(locks);
        // Granting the lock lets the cancel go on to the read that fails; unlock must then get the
        // same key and flag for the verify to match.
        when(locks.lock("JOB-1", false)).thenReturn(true);
        // Any open call throws, whatever keys and flag it gets, which stands for a lost
        // connection.
        when(database.open(any(StringMap.class), anyBoolean())).thenThrow(new DatabaseException("no connection"));

        // A failed read makes the cancel answer false instead of throwing.
        assertFalse(new ColPopulationJobManagerImpl().cancelJob("JOB-1", thread));
        verify(locks).unlock("JOB-1", false);
    }
}
