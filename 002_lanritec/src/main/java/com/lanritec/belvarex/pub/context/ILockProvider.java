package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockFailureException;

import java.util.Collection;
import java.util.Date;

/**
 * <p>
 * Lock Provider interface. This will be implemented by DB and Hazelcast Lock
 * Providers.
 * </p>
 * 
 */
public interface ILockProvider {

  /**
   * Back end for lock storage. getType reports which kind, either DATABASE or HAZELCAST.
   */
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Co.";

  public static final String VERSION = ModuleVersion
      .register("$Id: ILockProvider.java 0 2019-10-10 14:59:53Z - $");

  /**
   * Value of getType for the database-backed provider.
   */
  String DATABASE = "DB";

  /**
   * Parameter keys, presumably used in the map passed to ILockProviderService.getLockProvider.
   */
  String RESOURCE_NAME = "RESOURCE_NAME";

  String HAZELCAST = "HAZELCAST";

  String LOCK_PROVIDER_NAME = "LOCK_PROVIDER_NAME";

  /**
   * Return value from calls to release the lock
   */
  public enum LockStatus {
    /**
     * Lock release succeeded
     */
    RELEASED,
    /**
     * Lock release did not succeed
     */
    NOT_RELEASED,
    /**
     * Lock release would have succeeded but it was being held by another node
     */
    ACQUIRED_IN_DIFFERENT_REQUESTOR
  };

  /**
   * Attempt to acquire a lock given the lock information
   * 
   * @param lock
   *          the ILockInformation to attempt
   * @return the new Lock information or null if the lock was not acquired
   * 
   * @throws LockFailureException
   */
  public ILockInformation attemptLock(ILockInformation lock) throws LockFailureException;

  /**
   * Returns the lock for the given handle
   * 
   * @param handle
   *          the that uniquely identifies the lock.
   * @return null if it's not locked
   * @throws LockFailureException
   */
  public ILockInformation findExistingLockInstance(String handle) throws LockFailureException;

  /**
   * Updates a lock
   * 
   * @param soLock
   *          the old version lock information
   * @param lock
   *          the new version lock information
   * @return true if updated, false if it was not updated
   * @throws LockFailureException
   */
  public boolean updateLock(ILockInformation soLock, ILockInformation lock)
      throws LockFailureException;

  /**
   * Releases the locks held by the given requestor
   * 
   * @param requestorID
   *          the requestor id
   * @param handle
   *          the handle to release, or empty to release all
   * @param usePreservedId
   *          whether or not to use a preserved ID to release the lock
   * @return the status of the release
   * @throws LockFailureException
   * @throws DatabaseException
   */
  public LockStatus releaseLock(String requestorID, String handle, boolean usePreservedId, boolean fromAssignmentCleanup, boolean includeLeases)
      throws LockFailureException, DatabaseException;

  /**
   * Unlock all locks held by an operator
   * 
   * @param operatorId
   *          The operator ID
   * @return Number of locks released
   * @throws LockFailureException
   */
  public int unlockAllForOperator(String operatorId) throws LockFailureException;

  /**
   * Unlock all locks held by a requestor
   * 
   * @param requestorId
   *          The requestor ID
   * @return Number of locks released
   * @throws LockFailureException
   */
  public int unlockForRequestor(String requestorId) throws LockFailureException;

  /**
   * Unlock all locks held by a system
   * 
   * @return Number of locks released
   * @throws LockFailureException
   */
  public int releaseSystemLocks() throws LockFailureException;

  /**
   * Expires the locks for a requestor
   * 
   * @param requestorId
   *          The requestor ID
   * @return The collection of locks expired
   * @throws LockFailureException
   */
  public Collection<ILockInformation> expireRequestorLocks(String requestorId)
      throws LockFailureException;

  /**
   * Get a collection of locks information
   *
   * @return The collection of locks
   * @throws LockFailureException
   */
  public Collection<ILockInformation> getLocksInformation() throws LockFailureException;

  /**
   * Creates a lock information with the given parameters
   * 
   * @param requestorID
   * @param operatorID
   * @param operatorName
   * @param expireTime
   * @param acquisitionTime
   * @param lockHandle
   *          Can be a virtual handle if there is no actual tuple row
   * @param createTime
   * @param updateTime
   * @param userHost
   * @param systemName
   * @return the new lock information
   */
  public ILockInformation createLockInformation(String requestorID, String operatorID, String operatorName,
      Date expireTime, Date acquisitionTime, String lockHandle, Date createTime, Date updateTime, String userHost, String systemName);

 
  /**
   * Creates a lock information with the given parameters
   * 
   * @param requestorID
   * @param operatorID
   * @param operatorName
   * @param expireTime
   * @param acquisitionTime
   * @param lockHandle
   *          Can be a virtual handle if there is no actual tuple row
   * @param createTime
   * @param updateTime
   * @param userHost
   * @param systemName
   * @param systemNode
   * @param updateOperatorID
   * @param updateOperatorName
   * @param createSystemId
   * @param handle
   * @param tenantID
   * @return the new lock information
   */
  public ILockInformation createLockInformation(String requestorID, String operatorID, String operatorName,
      Date expireTime, Date acquisitionTime, String lockHandle, Date createTime, Date updateTime, String userHost, String systemName,
      String systemNode, String updateOperatorID, String updateOperatorName, String createSystemId, String handle, String tenantID);
  
  /**
   * Copies the given lock information and sets a new expiration time
   * 
   * @param lockInfo
   * @param expireTime
   * @param acquisitionTime
   * @param updateTime
   * @param systemName
   * @return the copied lock information
   */
  public ILockInformation withNewExpiration(ILockInformation lockInfo, Date expireTime, Date acquisitionTime, Date updateTime, String systemName);

  /**
   * Returns DATABASE or HAZELCAST.
   */
  public String getType();

  public boolean removeAllLocks() throws LockFailureException;
  
  public Collection<ILockInformation> getAllLocks() throws LockFailureException;
  
  /**
   * Returns the lock held by a given requestor.
   */
  ILockInformation getRequestorLockInformation(String requestor) throws LockFailureException;
}
