package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

/**
 * Interface public APIs for the Lock Manager 
 */
public interface LockManager
{
  static final String VERSION = ModuleVersion.register("$Id: LockManager.java 194124 2016-05-24 05:27:37Z FinleyGray $");

  /** Indicates that the given lock request was acquired */
  public static final int LOCK_ACQUIRED = 1;

  /** Indicates that the given lock request was unsuccessful 
   * because another requestor already holds the lock */
  public static final int LOCK_HELD_BY_ANOTHER = -1;

  /** Indicates that the requestor already  holds the requested 
   * lock, probably because it requested the same lock twice 
   * This means that the lock state stays in the Locked state. */
  public static final int LOCK_ALREADY_HELD = 0;

  /** Indicates that the lock is not held by anyone, and that 
   * this lock request did NOT acquire a lock. */
  public static final int LOCK_HELD_BY_NOBODY = 2;


  public boolean lock(StringMap aLockNames, boolean aWait)
      throws DatabaseException;

  public boolean lock(StringMap aLockNames, boolean aWait, StringMap aOptions)
      throws DatabaseException;

  public boolean lock(String aLockName, boolean aWait)
    throws DatabaseException;

  public boolean lock(String aLockName, boolean aWait, StringMap aOptions)
    throws DatabaseException;


  /**
   * The int-returning form reports which of the LOCK_* outcomes happened, while the lock overloads
   * return only a boolean.
   */
  public int acquireLock(String aLockName, boolean aWait, StringMap aOptions)
      throws DatabaseException;

  public int expireRequestorLocks() throws DatabaseException;

  public void checkRequiredLocks(Set aRequiredLocks) 
      throws DatabaseException;

  public boolean unlock(StringMap aLockNames, boolean aWait)
    throws DatabaseException;

  public boolean unlock(String aLockName, boolean aWait)
    throws DatabaseException;

  public int unlockAllForOperator() throws DatabaseException;

  /**
  * To unlock all for a Requestor Id.
  * @return int
  */
  public int unlockForRequestor()
             throws DatabaseException;

  public int unlockForSession()
    throws LockFailureException;
  
  public String getLockHandle(StringMap aLockNames)
    throws DatabaseException;


  // non-exception-throwing API
  public boolean lockOnNode(String aLockName);

  public boolean lockOnNode(String aLockName, StringMap aOptions);

  public boolean unlockOnNode(String aLockName, boolean aWait);

  public int unlockOnNodeForRequestor();


  /**
   * To determine whether the lock specified by the supplied lockID is
   * available (locked) at the current time.
   * @param aLockName
   * @return boolean whether or not the lock is available.
   * @throws BadClassDefinitionException if the class is not in the repository
   *         (implied to also mean that there is no Data-Lock instance for that class)
   */
  public boolean isLockable(String aLockName)
      throws BadClassDefinitionException;


  /**
   * To determine whether the locks specified by the supplied stringmap of namedsteps are
   * available (locked) at the current time.
   * @param aLockNames
   * @param aOptions
   * @return boolean whether or not the lock is available.
   * @throws DatabaseException if there is a problem querying the lock table.
   */
  public boolean isLocked(StringMap aLockNames, StringMap aOptions)
    throws DatabaseException;


  /**
   * To determine whether the lock specified by the supplied lockName is
   * available (locked) at the current time.
   * @param aLockName
   * @param aOptions
   * @return boolean whether or not the lock is available.
   * @throws DatabaseException if there is a problem querying the lock table.
   */
  public boolean isLocked(String aLockName, StringMap aOptions)
    throws DatabaseException;

  public int lockExists(String aLockName, StringMap aLockOptions)
           throws LockFailureException;

  public void changeDBLocksToHazelCastLocks(Database aCallingDB);
  
  public int removeExpiredLocks(int aMaxLocks);


}
