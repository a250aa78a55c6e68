package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

/**
 * An object in charge of locking a database object against changes made by
 * other threads.
 */
public interface LockManager
{
	/**
	 * The lock state codes below are distinct but not ordered by meaning: LOCK_HELD_BY_NOBODY is 2
	 * while LOCK_ACQUIRED is 1, and only LOCK_HELD_BY_ANOTHER is negative. Callers of acquireLock
	 * should therefore compare against the named constants rather than test sign or size. The
	 * boolean lock overloads report only whether the lock was acquired; acquireLock returns the
	 * finer state.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/**
	 * VERSION calls ModuleVersion.register, so it is not a compile-time constant. The call runs
	 * only when this interface itself is initialized, for example on the first read of VERSION.
	 * Loading an implementing class does not run it on its own.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: LockManager.java 0 2019-10-10 14:59:54Z - $");

  /**
   * Lock was acquired by the requestor.
   */
  public static final int LOCK_ACQUIRED = 1;

  /**
   * Lock held by requestor.
   */
  public static final int LOCK_ALREADY_HELD = 0;

  /**
   * Lock held by another requestor.
   */
  public static final int LOCK_HELD_BY_ANOTHER = -1;

  /**
   * Lock not held by anyone.
   */
  public static final int LOCK_HELD_BY_NOBODY = 2;

  /**
   * Settings used by unit tests.
   */
  public static interface Junit {
    /**
     * Kept as a String, so any numeric use needs a parse. As a compile-time constant it is inlined
     * into callers, so a change here needs those callers recompiled.
     */
    public static final String DEFAULT_TIMEOUT = "1";
  }

  /**
   * Obtain a lock for the provided object.
   * @param aAttemptSteal true if we should try to steal the lock if held
   *     by another operator.
   * @return true if lock acquired.
   */
  public abstract boolean lock( StringMap aNamespaceInfo, boolean aAttemptSteal ) throws DatabaseException;

  /**
   * Obtain a lock for the provided object.
   * @param aAttemptSteal true if we should try to steal the lock if held
   *     by another operator.
   * @return true if lock acquired.
   */
  public abstract boolean lock( StringMap aNamespaceInfo, boolean aAttemptSteal, StringMap aLockForThisPartition )
    throws DatabaseException;

  /**
   * Obtain a lock for the provided lock name.
   * @param aAttemptSteal true if we should try to steal the lock if held
   *     by another operator.
   * @return true if lock acquired.
   */
  public abstract boolean lock( String aLockName, boolean aAttemptSteal ) throws DatabaseException;

  /**
   * Obtain a lock for the provided lock name.
   * @param aAttemptSteal true if we should try to steal the lock if held
   *     by another operator.
   * @return true if lock acquired.
   */
  public abstract boolean lock( String aLockName, boolean aAttemptSteal, StringMap aLockForThisPartition )
    throws DatabaseException;

  /**
   * Obtain a lock for the provided lock name.
   * @param aAttemptSteal true if we should try to steal the lock if held
   *     by another operator.
   * @return one of the LOCK_* settings, the lock state.
   */
  public abstract int acquireLock( String aLockName, boolean aAttemptSteal, StringMap aLockForThisPartition )
    throws DatabaseException;

  /**
   * Clear any existing locks for this requestor as expired.
   * @return number of locks deleted.
   */
  public abstract int expireRequestorLocks() throws DatabaseException;

  /**
   * Check that the given locks are still held.
   * @param aRequiredLocks a set of lock names.
   */
  public abstract void checkRequiredLocks( Set aRequiredLocks ) throws DatabaseException;

  /**
   * Release the lock identified by its StringMap.
   */
  public abstract boolean unlock( StringMap aNamespaceInfo, boolean aIgnoreLossOfLock ) throws DatabaseException;

  /**
   * Release the lock identified by its name.
   */
  public abstract boolean unlock( String aLockName, boolean aIgnoreLossOfLock ) throws DatabaseException;

  /**
   * Remove all locks held by the current operator.
   * @return count of locks removed.
   */
  public abstract int unlockAllForOperator() throws DatabaseException;

  /**
   * Release all locks held by the current requestor.
   * @return count of locks removed.
   */
  public abstract int unlockForRequestor() throws DatabaseException;

  /**
   * Get lock handle.
   */
  public abstract String getLockHandle( StringMap aNamespace ) throws DatabaseException;

  /**
   * Make a request for a node lock.
   * @return if lock granted
   */
  public abstract boolean lockOnNode( String aLockToken );

  /**
   * Make a request for a node lock.
   * @return if lock granted
   */
  public abstract boolean lockOnNode( String aLockToken, StringMap aLockForThisPartition );

  /**
   * Release a node lock.
   * @return if lock cleared
   */
  public abstract boolean unlockOnNode( String aLockToken, boolean aIgnoreLossOfLock );

  /**
   * Release node locks for the current requestor.
   * @return count of locks cleared
   */
  public abstract int unlockOnNodeForRequestor( );

  /**
   * Check if named lock is able to be granted.
   */
  public abstract boolean isLockable( String yLockName ) throws BadClassDefinitionException;

  /**
   * Check if a record is locked or not.
   * @return true if locked
   */
  public abstract boolean isLocked( StringMap aNamespaceInfo, StringMap aOutputProperties ) throws DatabaseException;

  /**
   * Check if a record is locked or not.
   * @return true if locked
   */
  public abstract boolean isLocked( String aLockID, StringMap aOutputProperties ) throws DatabaseException;

  /**
   * @see LockManager#isLocked(StringMap, StringMap)
   */
  public abstract int lockExists( String aLockName, StringMap aLockForThisPartition ) throws LockFailureException;

  /**
   * Convert database locks to Hazelcast locks.
   */
  public abstract void changeDBLocksToHazelCastLocks( Database aDatabase );

  /**
   * Remove expired locks, limited to the given count.
   * @return Number of purged locks
   */
  public abstract int removeExpiredLocks(int lockCount);
}
