package com.lanritec.belvarex.pub.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is the result of samePasswordAndUpgradeIfRequired. When the passwords differ, getPassword
 * is null, so callers should test isSamePassword first.
 */
public interface IPasswordResult
{
  static final String VERSION = ModuleVersion.register("$Id: IPasswordResult.java 95622 2014-06-27 10:39:48Z DevBravo $");

  /**
   * Indicates whether the passwords are the same password entry.
   *
   * @return true if they are the same.
   */
  boolean isSamePassword();

  /**
   * The new value of the encrypted password.  If the passwords are not the same
   * then the return value will be null
   *
   * @return the string of the password at the most up to date encryption level
   */
  String getPassword();
}
