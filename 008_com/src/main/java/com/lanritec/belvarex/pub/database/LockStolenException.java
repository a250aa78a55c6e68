package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;

/**
 * A Database Exception that indicates that a Lock has been 
 * stolen from a different requestor.
 *
 * <p>Developers should not create instances of this exception; it 
 * is created by the logging/alerts-handling system.
 *
 * @see LockManager
 */
public class LockStolenException
  extends LockFailureException
{
  private static final String VERSION = ModuleVersion.register("$Id: LockStolenException.java 31 2009-06-24 13:38:04Z devuser3 $");

  static final long serialVersionUID = 1605070119251920000L;

  public static final String sLockHeldByAnother = "Database-LockFailure-LockHeldByAnother";

  private final String mRequestorID;

  public LockStolenException(String aLockName, String aLockingRequestorID, Throwable aCause, 
      int aSeverity, String aDescr, String aSQL, String[] aSQLInserts)
  {
    super( aCause, 
        sLockHeldByAnother, 
        new String[] {aLockName, new RequestorIdMasker().mask(aLockingRequestorID)},
        aSeverity,
        aDescr,
        aSQL,
        aSQLInserts);
    
    mRequestorID = aLockingRequestorID;
  }  

  /**
   * Return the RequestorID that holds the lock that was stolen.
   */
  public String getRequestorID() 
  {
    return mRequestorID;
  }

}
