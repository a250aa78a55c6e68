package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception indicating that we tried to insert an instance with a key that already exists.
 */
public class DuplicateKeyException
  extends IntegrityConstraintViolationException
{
  private static final String VERSION = ModuleVersion.register("$Id: DuplicateKeyException.java 105633 2014-09-18 19:08:01Z CaseyDunn $");

  /**
   * A fixed serialVersionUID keeps serialized instances compatible across rebuilds while fields
   * stay unchanged.
   */
  private static final long serialVersionUID = 663296657849100918L;

  /**
   * Each constructor only forwards to the matching IntegrityConstraintViolationException
   * constructor and adds no state of its own.
   */
  public DuplicateKeyException(Throwable aCause, int aSeverity, String aDescr, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aSeverity, aDescr, aSQL, aSQLInserts);
  }

  public DuplicateKeyException(Throwable aCause, String aMsgID, String[] aMsgInserts,
      int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }

/**
* @param aSecCause secondary cause
* @see DatabaseException#DatabaseException(Throwable, Throwable, String, String[], int, String, String[])
*/
  public DuplicateKeyException(Throwable aCause, Throwable aSecCause, String aMsgID, String[] aMsgInserts,
      int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aSecCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }

}
