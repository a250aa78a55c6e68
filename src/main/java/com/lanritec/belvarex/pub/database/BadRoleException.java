package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when a Role is defined, but can't be resolved into a set of rule sets.
 */
public class BadRoleException extends DatabaseException
{

  /**
   *  Internal copy of the bad role
   */
  private String mBadRole;

  /**
   * Create a very simple exception, when there is not a better one available
   */
  public BadRoleException(String aBadRole, String aMsg)
  {
    // The role is kept only in the field and is not added to the message text.
    super(aMsg);
    mBadRole = aBadRole;
  }

  /**
   * Create a very simple exception, with a definition of a root cause
   */
  public BadRoleException(String aBadRole, Throwable aCause, String aMsg)
  {
    // Same as above, but also keeps the underlying cause.
    super(aCause, aMsg);
    mBadRole = aBadRole;
  }

  /**
   * Return the bad role specified in the thrown exception.
   */
  public String getBadRole()
  {
    return mBadRole;
  }

  /**
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadRoleException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
}
