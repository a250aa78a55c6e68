package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when more than one instance exists for a key.
 */
public final class MultipleInstancesWithKeyException extends DatabaseException
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: MultipleInstancesWithKeyException.java 0 2019-10-10 14:59:54Z - $");

  static final long serialVersionUID = 1605070119251920000L;

	/**
   * Constructed with an optional nested exception (and describer strings)
   */
  public MultipleInstancesWithKeyException( Throwable aCause, String aMsgID, String[] aMsgInserts,
  int aSeverity, String aSQL, String[] aSQLInserts )
  {
    // No description string is passed, so the six-argument DatabaseException constructor is used.
    // Since the class is final, this is the only way to build one.
    super(aCause,aMsgID,aMsgInserts,aSeverity,aSQL,aSQLInserts);
  }

}
