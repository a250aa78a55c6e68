/*
 * Signals, during lock release, that a lock no longer exists. It passes the cause, severity,
 * description and SQL details straight to LockFailureException, always with the lock-lost message
 * ID and the lock name as its only insert.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when it is determined during lock relinquishing that the lock has
 * already gone away.
 */
public class LockGoneException extends LockFailureException
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: LockGoneException.java 0 2019-10-10 14:59:54Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  private static final String sMsgLockGone = "Database-LockFailure-LockLost";

  public LockGoneException( String aLockName, Throwable aCause, int aSeverity, String aDescr, String aSQL, String[] aSQLInserts )
  {
    super(aCause,
        sMsgLockGone,new String[] { aLockName },
        aSeverity,aDescr,aSQL,aSQLInserts);
  }

}
