package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when a SQL statement fails because a table is missing.
 */
public final class NonexistentTableException extends ConfigurationException
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: NonexistentTableException.java 0 2019-10-10 14:59:54Z - $");

  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  static final long serialVersionUID = 160507011920000L;

	/**
   * Constructed with an optional nested exception (and describer strings)
   */
  public NonexistentTableException( Throwable aCause, String aMsgID, String[] aMsgInserts,
  int aSeverity, String aSQL, String[] aSQLInserts )
  {
    // Arguments pass through unchanged to ConfigurationException.
    super(aCause,aMsgID,aMsgInserts,aSeverity,aSQL,aSQLInserts);
  }

}
