package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface defines operations for role execute rights.
 *
 */
public interface IExecuteRightInfo
{
 /**
  * Module version identifier.
  */
 public static final String VERSION =
     ModuleVersion.register(
         "$Id: IExecuteRightInfo.java 0 2019-10-10 14:59:53Z - $");
 /**
  * Gives execute rights for one named role, or consolidated across several roles.
  */
 public static final String COPYRIGHT =
     "Copyright (c) 2003  Example Vendor Co.";
  /**
   * Returns the information about execute rights for the given role.
   *
   * @return IRoleAccessRightInfo
   */
  abstract public IRoleAccessRightInfo getRoleExecuteRightInfo(String roleName);
  /**
   * Returns the information about execute rights consolidated over
   * multiple roles.
   *
   * @return IRoleAccessRightInfo
   */
  abstract public IRoleAccessRightInfo getConsolidatedRoleExecuteRightInfo();


}
