package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * This interface defines operations for role access rights.
 *
 */
public interface IRoleAccessRightInfo
{
 /**
  * Module version identifier.
  */
 public static final String VERSION =
     ModuleVersion.register(
         "$Id: IRoleAccessRightInfo.java 0 2019-10-10 14:59:53Z - $");
 public static final String COPYRIGHT =
     "Copyright (c) 2003  Example Vendor Co.";
 /**
  * Reasons access is denied. Read together with getAuthorizationInfo, these apply when the result
  * is NONE.
  */
 public enum UnAuthorizationReason  {
   RARO_SETTING,  
   RAD_SETTING,
   NO_PRIVILEGE
 }
 
 /**
  * Reasons access is conditional. These apply when the result is CONDITIONAL.
  */
 public enum  ConditionalReason {
   RARO_SETTING,
   RAD_SETTING,
   PRIVILEGE_SETTING
 }
 
 /**
  * UNKNOWN and ERROR carry detail strings in getUnknownOrErrorInfo.
  */
 public enum AuthorizationInfo {
   FULL,
   NONE,
   CONDITIONAL,
   UNKNOWN,
   ERROR 
 }
 
  /**
   *  Returns the information about whether operator has access or not
   *
   * @return AuthorizationInfo
   */
  abstract public AuthorizationInfo getAuthorizationInfo();

  /**
   *  Returns the reasons for authorization denial.
   *
   * @return List
   */
  abstract public List<UnAuthorizationReason> getUnAuthorizationReason();

   /**
   *  Returns the reasons for conditional authorization.
   *
   * @return List
   */
  abstract public List<ConditionalReason> getConditionalReason();
 
  /**
   * Returns the unknown or error details.
   * 
   * @return List
   */
  abstract public List<String> getUnknownOrErrorInfo();
 
   /**
   * Returns the RARO Setting "When" values for the role
   *
   * @return List
   */
  abstract public List<String> getRaroSettingWhens();

  /**
   * Returns the Rule Access Deny "When" values for the role
   *
   * @return List
   */
  abstract public List<String> getRuleAccessDenyWhens();
  
  /**
   * Returns the RARO Privilege "When" values for the role
   *
   * @return List
   */
  abstract public List<String> getRaroPrivilegeWhens();
  
  /**
   * Returns the List of privileges name for the role
   *
   * @return List
   */  
  abstract public List<String> getPrivilegesHeld();

}
