package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Timestamp;
import java.util.Date;

/**
 * <p>
 * Interface to represent Lock information.
 * </p>
 * 
 */
public interface ILockInformation {

  /**
   * Read-only view of one lock record. Each time is offered both as Date and as SQL Timestamp for
   * database use.
   */
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Co.";

  /**
   * Version
   */
  public static final String VERSION =
      ModuleVersion.register("$Id: ILockInformation.java 0 2019-10-10 14:59:53Z - $");

  /**
   * Identifies who locked the resource.
   * 
   * @return Requestor ID
   */
  public String getRequestorID();

  /**
   * Gets the operator ID of the operator who acquired this lock
   * 
   * @return operator ID
   */
  public String getOperatorID();

  /**
   * Gets the operator Name of the operator who acquired this lock
   * 
   * @return Operator name
   */
  public String getOperatorName();

  /**
   * Gets the time when the lock will expire.
   * 
   * @return the time when the lock will expire.
   */
  public Date getExpireTime();

  /**
   * Gets the expiration time as a Timestamp.
   *
   * @return the time when the lock will expire as a SQL Timestamp.
   */
  public Timestamp getExpireTimeAsTimestamp();

  /**
   * Gets the time when the lock was acquired.
   *
   * @return The time the lock was acquired
   */
  public Date getAcquisitionTime();

  /**
   * Gets the creation time of the lock.
   * 
   * @return the creation time of the lock
   */
  public Date getCreateTime();

  /**
   * Gets the last update time of the lock.
   * 
   * @return the last update time of the lock
   */
  public Date getUpdateTime();

  /**
   * Gets the last update time of the lock as a Timestamp.
   *
   * @return the last update time of the lock as a SQL Timestamp.
   */
  public Timestamp getUpdateTimeAsTimestamp();

  /**
   * Gets the Lock Handle
   * 
   * @return The Lock Handle
   */
  public String getLockHandle();

  /**
   * Gets the user host information
   * 
   * @return The user host
   */
  public String getUserHost();

  /**
   * Gets the ID of the system node where the operation creating the lock
   * executed
   *
   * @return ID of the system node
   */
  public String getCreateSystemId();

  /**
   * Gets the ID of the operator who last updated this lock
   *
   * @return Update operator ID.
   */
  public String getUpdateOperatorId();

  /**
   * Gets the name of the operator who last updated this lock
   *
   * @return Update operator name
   */
  public String getUpdateOperatorName();

  /**
   * Gets the system name
   * 
   * @return The system name
   */
  public String getSystemName();

  /**
   * Node name of the node that owns this lock.
   * 
   * @return System node name.
   */
  public String getSystemNode();

  /**
   * Gets the handle
   * 
   * @return The handle
   */
  public String getHandle();

  /**
   * Gets the Tenant ID.
   *
   * @return Tenant ID
   */
  public String getTenantID();

  /**
   * Returns true if this is an active lock - that is, either an acquisition or
   * an update - and not a release of a lock.
   *
   * @return true if active
   */
  public boolean isActive();
}
