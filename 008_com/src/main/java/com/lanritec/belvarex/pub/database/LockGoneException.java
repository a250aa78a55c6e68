package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception that indicates that a Lock has been lost.
 *
 * <p>Developers should not create instances of this exception; it is created by
 *  the logging/alerts-handling system.
 *
 *
 * @see LockManager
 */
public class LockGoneException
  extends LockFailureException
{
  private static final String VERSION = ModuleVersion.register("$Id: LockGoneException.java 31 2009-06-24 13:38:04Z devuser3 $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * The message ID resolves the text; the lock name is passed as insert 0.
   */
  private static final String sMsgLockGone = "Database-LockFailure-LockLost";

  public LockGoneException(String aLockName, Throwable aCause, int aSeverity, String aDescr,
          String aSQL, String[] aSQLInserts)
    {
      super(aCause, sMsgLockGone, new String[] {aLockName}, aSeverity, aDescr, aSQL, aSQLInserts);
    }

}
