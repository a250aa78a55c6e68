package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;

/**
 * Lock manager that adds unlocking by id and by requestor, and releasing the system locks.
 */
public interface ILockManager extends LockManager
{
    /**
     * Registers this file's revision string with ModuleVersion.
     */
    public final static String VERSION = ModuleVersion.register("$Id: ILockManager.java 172958 2016-01-28 08:53:54Z RobinHale $");

    /**
     * Unlocks the lock requested
     * @param id
     * @param unlockAll
     * @param unlockRecursive
     * @throws DatabaseException
     */
    boolean unlock( String id, boolean unlockAll, boolean unlockRecursive ) throws DatabaseException;

    /**
    * Releases the system locks.
    * @throws DatabaseException
    */
    void releaseSystemLocks() throws DatabaseException;

    /**
     * Releases the locks held by a requestor
     * @param insKey
     * @throws DatabaseException
     */
    int unlockForRequestor( String insKey ) throws DatabaseException;
}
