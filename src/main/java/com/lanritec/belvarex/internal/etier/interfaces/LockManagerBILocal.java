package com.lanritec.belvarex.internal.etier.interfaces;

import java.util.Map;
import java.util.Set;

/**
 * This interface defines the local EJB interface for the LockManager. It allows locking
 * and unlocking of resources.
 * <pre>
 * <strong>Method Summary</strong>
 * acquireLock      locks an object.
 * checkRequiredLocks    verifies that specified locks are held.
 * unlock           unlocks an object.
 * </pre>
 */
public interface LockManagerBILocal
{
	static final String VERSION = "$Id: LockManagerBILocal.java 0 2024-03-15 20:51:47Z - $";

	/**
	 * Use this method to indicate an intent to lock an object.
	 * @param aLockKey is the object identifier.
	 * @param aIsPessimistic indicates whether the lock is pessimistic.
	 * @param aContext is the lock context.
	 * @return int result of the lock attempt.
	 */
	public int acquireLock (String aLockKey, boolean aIsPessimistic,
		Map aContext) throws Exception;
	/**
	 * Use this method to ensure that the specified locks are held.
	 * @param aRequiredLocks contains Strings for each lock which must be held
	 *
	 * @exception Exception required locks are not held.
	 */
	public void checkRequiredLocks (Set aRequiredLocks) throws Exception;
    /**
     * Used to release locks held by an operator
     * @return number of locks released
     */
    public int unlockAllForOperator() throws Exception;
	/**
	 * Use this method to unlock objects which the requestor has locked.
	 * @return number of locks released
	 */
	public int unlockForRequestor() throws Exception;
	/**
	 * This releases system locks.
	 */
	public void releaseSystemLocks() throws Exception;
	/**
	 * Use this method to unlock objects.
	 */
	public boolean unlock(String aOwner, boolean aIsExclusive, boolean aUseLike) throws Exception;

    /**
     * Checks whether an object is locked or not, but does not
     * acquire a lock. Simply returns true or false depending on whether
     * it's locked or not.
     * @param aObjID is the object identifier.
     * @param aContext is the lock context.
     * @return boolean true or false.
     */
    public boolean isLocked(String aObjID, Map aContext) throws Exception;
}
