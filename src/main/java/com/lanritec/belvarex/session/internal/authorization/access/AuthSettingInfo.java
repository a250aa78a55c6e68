/*
 * Holds authorization settings for each role name plus one consolidated answer. Callers fill it
 * through the put methods. Alternatively, the factory fills every role and the consolidated slot
 * with one shared settings object, for an answer that could not be evaluated.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.IAuthSettingInfo;
import com.lanritec.belvarex.pub.context.IRoleAccessRightInfo;
import com.lanritec.belvarex.pub.context.IRoleAuthSettingInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The authorization settings on a class for each of a requestor's roles, and consolidated over
 * all of them.
 */
public class AuthSettingInfo implements IAuthSettingInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<String, IRoleAuthSettingInfo> mByRole = new HashMap<String, IRoleAuthSettingInfo>();
  private IRoleAuthSettingInfo mConsolidated;

  /**
   * Settings that could not be evaluated (bad level, bad arguments): the given result and reason
   * for each of the roles (when given) and consolidated.
   */
  public static AuthSettingInfo createAuthSettingInfo(List aRoles, IRoleAccessRightInfo.AuthorizationInfo aAuthorizationInfo, String aInfo)
  {
    AuthSettingInfo info = new AuthSettingInfo();
    // One instance is shared by all roles and the consolidated slot, so a change to it shows
    // through all of them.
    RoleAuthSettingInfo settings = RoleAuthSettingInfo.createRoleAuthSettingInfo(aAuthorizationInfo, aInfo);
    if (aRoles != null)
    {
      for (Object role : aRoles)
      {
        // Each role entry must be a String, or the cast throws.
        info.putRoleAuthSettingInfo((String) role, settings);
      }
    }
    info.putConsolidatedRoleAuthSettingInfo(settings);
    return info;
  }

  public IRoleAuthSettingInfo getRoleAuthSettingInfo(String aRoleName)
  {
    // Null for a role that was never put.
    return mByRole.get(aRoleName);
  }

  public void putRoleAuthSettingInfo(String aRoleName, RoleAuthSettingInfo aInfo)
  {
    mByRole.put(aRoleName, aInfo);
  }

  public IRoleAuthSettingInfo getConsolidatedRoleAuthSettingInfo()
  {
    // Null until a consolidated answer is put; the factory always puts one.
    return mConsolidated;
  }

  public void putConsolidatedRoleAuthSettingInfo(RoleAuthSettingInfo aInfo)
  {
    mConsolidated = aInfo;
  }
}
