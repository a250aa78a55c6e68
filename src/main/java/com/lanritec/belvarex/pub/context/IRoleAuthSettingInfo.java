package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This interface defines operations for role authorization settings.
 *
 */
public interface IRoleAuthSettingInfo
{
  /**
   * Module version identifier.
   */
  public static final String VERSION =
      ModuleVersion.register(
          "$Id: IRoleAuthSettingInfo.java 0 2019-10-10 14:59:53Z - $");
  /**
   * Gives access rights for each role plus the privilege map.
   */
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Co.";

  /**
   * Returns the access right information for the given role.
   *
   * @return IRoleAccessRightInfo
   */
  abstract public IRoleAccessRightInfo getRoleAccessRightInfo(String roleName);

  /**
  * Returns the map of access privileges.
  *
  * @return the privileges map
  */
  abstract public ConcurrentHashMap<Object,Object> getAccessPrivileges();
  
}
