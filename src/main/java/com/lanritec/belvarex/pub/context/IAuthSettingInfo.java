package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface defines operations for role authorization settings.
 *
 */
public interface IAuthSettingInfo
{
 /**
  * Module version identifier.
  */
 public static final String VERSION =
     ModuleVersion.register(
         "$Id: IAuthSettingInfo.java 0 2019-10-10 14:59:53Z - $");
 /**
  * Gives authorization settings for one named role, or consolidated across several roles.
  */
 public static final String COPYRIGHT =
     "Copyright (c) 2003  Example Vendor Co.";
  /**
   * Returns the authorization setting information for the given role.
   *
   * @return IRoleAuthSettingInfo
   */
  abstract public IRoleAuthSettingInfo getRoleAuthSettingInfo(String roleName);
  /**
   * Returns the authorization setting information consolidated over
   * multiple roles.
   *
   * @return IRoleAuthSettingInfo
   */
  abstract public IRoleAuthSettingInfo getConsolidatedRoleAuthSettingInfo();

}
