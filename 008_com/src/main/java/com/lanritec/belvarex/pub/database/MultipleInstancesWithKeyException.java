package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception that indicates that multiple
 * instances were found when one was expected.
 *
 */
public final class MultipleInstancesWithKeyException
  extends DatabaseException
{
  private static final String VERSION = ModuleVersion.register("$Id: MultipleInstancesWithKeyException.java 31 2009-06-24 13:38:04Z devuser3 $");

  static final long serialVersionUID = 1605070119251920000L;

  /** A Database Exception indicating that multiple instances were found when one was expected. */
  public MultipleInstancesWithKeyException(Throwable aCause, String aMsgID, String[] aMsgInserts,
      int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }
}
