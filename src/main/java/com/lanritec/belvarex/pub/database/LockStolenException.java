package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;

/**
 * Thrown when a lock that we previously held is determined to have been
 * taken by another requestor.
 */
public class LockStolenException extends LockFailureException
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: LockStolenException.java 0 2019-10-10 14:59:54Z - $");

  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  static final long serialVersionUID = 1605070119251920000L;

  public static final String sLockHeldByAnother = "Database-LockFailure-LockHeldByAnother";

  private final String mRequestorID;

  public LockStolenException( String aLockName,String aLockingRequestorID,
      Throwable aCause, int aSeverity, String aDescr, String aSQL, String[] aSQLInserts )
  {
    // The message inserts carry only the masked form of the locking requestor's ID, while
    // mRequestorID keeps the raw value that getRequestorID returns.
    super(aCause,
        sLockHeldByAnother,
        new String[] { aLockName, new RequestorIdMasker().mask(aLockingRequestorID) },
        aSeverity,aDescr,aSQL,aSQLInserts);
    mRequestorID = aLockingRequestorID;
  }

  /**
   * Get the requestor ID of the requestor who stole the lock from us.
   */
  public String getRequestorID()
  {
    return mRequestorID;
  }

}
