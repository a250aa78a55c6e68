package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception that represents a base class for 
 * various Lock requestor-based failures. 
 * 
 * @see LockGoneException
 * @see LockStolenException
 */
public class LockFailureException
  extends DatabaseException
{
  private static final String VERSION = ModuleVersion.register("$Id: LockFailureException.java 123216 2015-02-05 08:03:28Z EmeryFox $");

  private static final long serialVersionUID = 6245779185470584785L;

  /**
   * @see DatabaseException#DatabaseException(Throwable, String, String[], int, String, String, String[])
   */
  protected LockFailureException(Throwable aCause, String aMsgID, String[] aMsgInserts,
      int aSeverity, String aDescr, String aSql, String[] aSqlInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aDescr, aSql, aSqlInserts);
  }

  /**
   * @see DatabaseException#DatabaseException(int, String)
   */
  protected LockFailureException(int aSeverity, String aDescr)
  {
    super(aSeverity, aDescr);
  }

  /**
   * This is the only public constructors with a fixed shape; the message-ID forms stay protected
   * for subclasses.
   */
  public LockFailureException(Throwable ex, String aDescr)
  {
    super(ex, aDescr);
  }

  public LockFailureException(Throwable aCause, int aSeverity, String aDescr)
  {
    super(aCause, aSeverity, aDescr, null, null);
  }
  
  /**
   * Will create LockStolenException.
   * 
   * @see LockStolenException
   */
  public static LockFailureException createOtherRequestorHasLockException(
		  String aLockName, String aLockingRequestorID, String aActionDescr)
  {
    // Severity 30 is hard-coded here. The holder's ID is masked inside LockStolenException for the
    // message, but kept raw in the exception.
    return new LockStolenException(aLockName, aLockingRequestorID, null,
        30, aActionDescr, null, null);
  }  

  /**
   * Will create LockGoneException.
   * 
   * @see LockGoneException
   */
  public static LockFailureException createLostLockException(String aLockName)
  {
    // The lock name becomes the sole message insert, under the LockLost message ID.
    return new LockGoneException(aLockName, null,
        30, "Cannot commit because a lock has "
            + "been lost", null, null);
  }  
}
