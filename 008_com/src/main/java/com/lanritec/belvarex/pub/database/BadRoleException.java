package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/** Exception thrown when a class contains a role that is either not defined or which is
 * bad.
 */
public class BadRoleException extends DatabaseException
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: BadRoleException.java,v 1.5 2006/04/26 21:06:09 devuser Exp $");

  final static long serialVersionUID = 1605070119251920000l;
  private String mBadRole;

  /** Constructs a BadRoleException.
   * @param aBadRole the invalid role
   * @param aBadRoleDescr the error message
   */
  public BadRoleException(String aBadRole, String aBadRoleDescr)
  {
    // The role is stored only in the field; the description alone becomes the message.
    super(aBadRoleDescr);
    mBadRole = aBadRole;
  }

  /** Constructs a BadRoleException.
   * @param aBadRole the invalid role
   * @param aCause the original exception
   * @param aBadRoleDescr the error message
   */
  public BadRoleException(String aBadRole, Throwable aCause, String aBadRoleDescr)
  {
    super(aCause, aBadRoleDescr);
    mBadRole = aBadRole;
  }

  /** Returns the reported bad role name.
   */
  public String getBadRole()
  {
    return mBadRole;
  }
} // BadRoleException
