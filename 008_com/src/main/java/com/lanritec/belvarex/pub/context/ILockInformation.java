package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Timestamp;
import java.util.Date;

/**
 * This provides an interface to lock information
 */
public interface ILockInformation 
{
		
	/**
	 * Registered when the interface is first initialized.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ILockInformation.java 123216 2015-02-05 08:03:28Z dev07 $");

	/**
	 * Get the requestor ID
	 * @return The requestor ID that owns the lock
	 */
	String getRequestorID();

	/**
	 * Get the operator ID
	 * @return The operator ID that owns the lock
	 */
	String getOperatorID();

	/**
	 * Get name of user who owns the lock
	 * @return The name of the operator who owns the lock
	 */
	String getOperatorName();

	/**
	 * Get the expire time
	 * @return The time the lock expires and can be released
	 */
	Date getExpireTime();
	/**
	 * Get the expire time
	 * @return The time the lock expires and can be released
	 */
	public Timestamp getExpireTimeAsTimestamp();


	/**
	 * Get the acquisition time
	 * @return The time when the lock was originally acquired by a requestor
	 */
	Date getAcquisitionTime();

	/**
	 * Get the create time
	 * @return Time lock was created
	 */
	Date getCreateTime();

	/**
	 * Get the update time
	 * @return Time lock was updated
	 */
	Date getUpdateTime();

	/**
	 * Get the update time
	 * @return Time lock was updated
	 */
	public Timestamp getUpdateTimeAsTimestamp();

	/**
	 * Get the lock handle
	 * @return Lock handle for uniquely identifying lock
	 */
	String getLockHandle();

	/**
	 * Get the host that generated the lock
	 * @return Host for generating the lock
	 */
	String getUserHost();


	/**
	 * Get the ID of the system that created the lock
	 * @return System ID that created the lock
	 */
	String getCreateSystemId();

	
	/**
	 * Get the update operator ID who stole the lock from someone else.
	 * @return  Update operator ID
	 */
	String getUpdateOperatorId();

	/**
	 * Get the update operator name who stole the lock from someone else.
	 * @return  Update operator Name
	 */
	String getUpdateOperatorName();

	/**
	 * Get the system name as which this was created and may have been updated.
	 * @return System Name
	 */
	String getSystemName();
	/**
	 * Get the system node as which this was created and may have been updated.
	 * @return System Node
	 */
	String getSystemNode();
	
	/**
	 * Get the supplied handle
	 * @return handle if supplied
	 */
	String getHandle();


	/**
	 * Get the tenant ID.
	 * @return Tenant ID
	 */
	String getTenantID();

	
	
	/**
	 * Return if this lock info is still active and really has not expired yet.   It could be released but its expiration date has not passed.
	 * 
	 * @return If the lock is active.
	 */
	boolean isActive();

}
