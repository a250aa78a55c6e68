package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockFailureException;

import java.util.Collection;
import java.util.Date;

/**
 * Interface for locking on current aspects. Is implemented by an association implementation of a lock provider. The associated
 * lock provider will be isntantiated after locking.properties have been environmentalized.
  * <p/>
 * NOTE: We are using ILockInformation as opposed to lock information as the return values. This is done because certain
 * locking techniques will not interoperate unless they can return infromation without going through the data or
 * durable structure. In the future It may be the case that several differnt ILockProvider objects may be associated or 
 * interact with the same ILockInformation objects. Of course, this depends on the paritcular locking implementation.
 */
public interface ILockProvider
{
	/**
	 * Registered when the interface is first initialized.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ILockProvider.java 172958 2016-01-28 08:53:54Z dev08 $");
	/**
	 * Lock Offics should go in the database, e.g. LockInformation instance (the default).
	 */
	public static final String DATABASE = "DB";
	/**
	 * Lock Offices should go in INFO Alternate Record, Deleting the original resource will delete the lock as well. (Applicable for BLOBBED assest)
	 */
	public static final String RESOURCE_NAME = "RESOURCE_NAME";
	
	/**
	 * Lock Offices should use HAZELCAST
	 */
	public static final String HAZELCAST = "HAZELCAST";
	/**
	 * Name of the setting that picks a provider; the values it takes are DB, RESOURCE_NAME or
	 * HAZELCAST above.
	 */
	public static final String LOCK_PROVIDER_NAME = "LOCK_PROVIDER_NAME";


	/**
	 * Attempt to lock. If a lock can be acquired, it is reflected by the return value. Otherwise the value indicates why
	 * the lock could not be acquired (including the object itself). <p/>
	 * @return The lock information regarding the acquired lock or lock attempt.
	 */
	ILockInformation attemptLock( ILockInformation existingLock )  throws LockFailureException ;

	/**
	 * Find an existing lock without trying to recreate it.   Returns a lock that exists even if its been released yet.  Callers must
	 * test if its been released.
	 * 
	 * @param aLockName
	 * @return LockInformation.
	 * @throws LockFailureException
	 */
	ILockInformation findExistingLockInstance( String aLockName )  throws LockFailureException;

	/**
	 * Update a lock this can be used for two things
	 *  1. Unlocking parts of a tree and allowing rest of the tree to keep their locks (a partial release or remove)
	 *  2. Using the lock in a hierarcicaly manner (grand parent, parent, child) and updating the lock at each level as
	 *     the parent lock is relocked.
	 * @param existingLock The lock that exists.
	 * @param newLock The lock object that replaces the existing lock.
	 * @return If the update was successful.
	 * @throws LockFailureException
	 */
	 boolean updateLock( ILockInformation existingLock, ILockInformation newLock ) throws LockFailureException;

	/** LockStatus signifies the status of the lock. */
	enum LockStatus { RELEASED,NOT_RELEASED,ACQUIRED_IN_DIFFERENT_REQUESTOR }

	/**
	 * Release any locks for requestor. This can optionally force release (release locks that other people may have).  If we release all and
	 * the result is NOT_RELEASED, then we know we didn't find the one we are looking for, but we may have removed others in this requestor.
	 * If true, processes associated with the lock will be informed to abandon processing.  It may take some time for actual abandonment to occur.
	 * <p/>
	 * If forceRelease is set, we can either release all locks for the user matching this criteria or release a single lock.
	 * If all is true, the lockHandle is ignored.  All locks are removed singly (for the dbLock case).
	 *
	 * @param requestorID The requestor ID that is attempting to acquire the lock.
	 * @param lockHandle The lock to remove.
	 * @param forceRelease Force a user other than the owner to unlock the object.
	 * @param removeAll Remove all locks for this requestor regardless of the lock handle.
	 * @param checkOtherThreads If other threads exist (thread active) and we are releasing from someone else, post a message about abandoning all work.
	 * @return If the lock was released.
	 * @throws LockFailureException
	 * @throws DatabaseException
	 */
	 LockStatus releaseLock(  String requestorID, String lockHandle, boolean forceRelease, boolean removeAll, boolean checkOtherThreads ) throws LockFailureException, DatabaseException ;

	/**
	 * Remove any locks that might be on the system for this operatorID. This is done at logoff time. If the user cancelled a ton of work
	 * we will find it here. Also return the number of locks released. If we are doing security checking, we will have to find a way to
	 * track the locks by tenant ID/operator ID
	 * @param operatorID
	 * @return
	 * @throws LockFailureException
	 */
	int unlockAllForOperator(String operatorID) throws LockFailureException;
	
	/**
	 * This is called if we have a timeout on the locks provider.   If we release locks, then we want to go ahead and release their
	 * cluster locks.
	 * 
	 * @param requestorId
	 * @return Number of locks released.
	 * @throws LockFailureException
	 */
	int unlockForRequestor(String requestorId) throws LockFailureException;

	/**
	 * This is used to notify the locking provider that its node is going down so that any locks it was handling should be handed off to
	 * other systems as this agent is not coming up. Locks should be distributed to any other active agents.
	 * @throws LockFailureException
	 */

	int releaseSystemLocks() throws LockFailureException ;

	/**
	 * Expire all the locks of a particular person. The requestor ID is passed in but all of the locks are affected. If a user does a
	 * Ctl-Cancel, we want to force their locks to expire without them actually dismissing their workview locks. This will force them to
	 * leave the system. Active locks are those that are not released. <p/>WorkObject locks are not released if other locks exist, so work
	 * objects are sort of a command to say 'keep these locks active until I release the work object'. Therefore if Bruce and Mary make
	 * up an CW thread, they have the same requestor ID while they are doing the work. But if Mary loses her connection, and her partner
	 * Bruce is dismissed, Mary is left with an active requestor and no partner who is working on the CW with her. Mary will eventually
	 * get a timeout on waiting too long for Bruce to reconnect. This will force Mary to release all active locks (other than the work
	 * object). The only difference is that Mary would really like to finish the work object. In that case she should log out.
	 * @param requestorID
	 * @return
	 * @throws LockFailureException
	 */
	public Collection<ILockInformation > expireRequestorLocks(String requestorID) throws LockFailureException;
	
	/**
	 * Get the collection of locks and returns its instances
	 *@return a preview collection of locks
	 * @throws LockFailureException
	 */
	public Collection<ILockInformation > getLocksInformation() throws LockFailureException ;

	
	/**
	 * Create a lock information object of my lock provider type.
	 * 
	 * @param requestorID
	 * @param operatorID
	 * @param aOperatorName
	 * @param tsExpire
	 * @param tsAcquired
	 * @param lockKeyHandle
	 * @param tsCreate
	 * @param tsUpdate
	 * @param aUserHost
	 * @param aTenantID
	 */
	public ILockInformation createLockInformation( String requestorID, String operatorID, String aOperatorName, Date tsExpire, Date tsAcquired, String lockKeyHandle, Date tsCreate, Date tsUpdate, String aUserHost, String aTenantID );
	
	/**
	 * Create a lock with all new values.
	 * 
	 * @param requestorID
	 * @param operatorID
	 * @param operatorName
	 * @param tsExpire
	 * @param tsAcquired
	 * @param lockKeyHandle
	 * @param tsCreate
	 * @param tsUpdate
	 * @param userHost
	 * @param aCreateSystemId
	 * @param aSystemName
	 * @param aSystemNode
	 * @param aPzInsKey
	 * @param aUpdateOperatorId
	 * @param aUpdateOperatorName
	 * @param tenantID
	 * @return
	 */
	ILockInformation createLockInformation(String requestorID, String operatorID, String operatorName, Date tsExpire, Date tsAcquired,
			String lockKeyHandle, Date tsCreate, Date tsUpdate, String userHost, String aCreateSystemId, String aSystemName, String aSystemNode, String aPzInsKey,
			String aUpdateOperatorId, String aUpdateOperatorName, String tenantID);
	
	
	/**
	 * Sets the new expiration times.  This does that the lock information object as well (its been updated).
	 * 
	 * @param lockInfo The lock with the expiration times.
	 * @param expirationTime
	 * @param aNewDBExpirationTime
	 * @param nowUpdateDateTime
	 * @param aTenantID
	 */
	public ILockInformation withNewExpiration( ILockInformation lockInfo, Date expirationTime, Date aNewDBExpirationTime, Date nowUpdateDateTime, String aTenantID );
	
	
	/**
	 * Return the type of this lock provider.   Always the same type so it always matches.
	 * @return
	 */
	String getType();
	

	/**
	 * Removes all the locks from the system and returns whether it succeeded
	 * @throws LockFailureException
	 */

	public boolean removeAllLocks() throws LockFailureException;

	
	

	/**
	 * Returns every lock this provider holds.
	 */
	public Collection<ILockInformation> getAllLocks() throws LockFailureException;
	
	/**
	 * Gets the lock information for one requestor ID.
	 */
	ILockInformation getRequestorLockInformation(String requestorID) throws LockFailureException;
	
}
