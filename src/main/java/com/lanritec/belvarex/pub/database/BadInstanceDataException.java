package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when the contents of an instance are incorrect
 */
public class BadInstanceDataException extends DatabaseException
{

  /**
   * Create a very simple exception, when there is not a better one available
   */
  public BadInstanceDataException(String aMsg)
  {
    // Carries only a message, with no message ID or inserts.
    super(aMsg);
  }
  
  /**
   * Create a very simple exception with an underlying cause, when there is not a better one available
   */
  public BadInstanceDataException(Throwable aCause, String aMsg)
  {
    super(aCause, aMsg);
  }
  /**
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadInstanceDataException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
  
}
