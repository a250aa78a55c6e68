/*
 * Maps access type descriptions to one role's access right on a class. It also holds a fallback
 * right for every type and the role's access privileges. The factory sets only the fallback, so
 * every lookup on such an instance answers the same stored result and reason.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.IRoleAccessRightInfo;
import com.lanritec.belvarex.pub.context.IRoleAuthSettingInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authorization settings of a role on a class: one access right an access type (by its
 * description, "Open", "Modify", "History", ...) and the privileges of the access settings.
 */
public class RoleAuthSettingInfo implements IRoleAuthSettingInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Keyed by the exact description, so the lookup is case-sensitive.
   */
  private final Map<String, IRoleAccessRightInfo> mAccessRights = new HashMap<String, IRoleAccessRightInfo>();
  /**
   * Null until setAccessPrivileges is called; the getter hands out the stored map itself.
   */
  private ConcurrentHashMap<Object, Object> mAccessPrivileges;
  // Answer for every access type when the settings could not be evaluated
  private IRoleAccessRightInfo mForAllAccessTypes;

  /**
   * Settings that could not be evaluated: every access type answers with the given result and
   * reason.
   */
  public static RoleAuthSettingInfo createRoleAuthSettingInfo(IRoleAccessRightInfo.AuthorizationInfo aAuthorizationInfo, String aInfo)
  {
    RoleAuthSettingInfo info = new RoleAuthSettingInfo();
    info.mForAllAccessTypes = RoleAccessRightInfo.createRoleAccessRightInfo(aAuthorizationInfo, aInfo);
    return info;
  }

  public IRoleAccessRightInfo getRoleAccessRightInfo(String aAccessType)
  {
    IRoleAccessRightInfo info = mAccessRights.get(aAccessType);
    // A type without an entry answers the fallback, which stays null unless the factory built this
    // instance.
    return (info == null) ? mForAllAccessTypes : info;
  }

  public void putRoleAccessRightInfo(String aAccessType, RoleAccessRightInfo aInfo)
  {
    mAccessRights.put(aAccessType, aInfo);
  }

  public ConcurrentHashMap<Object, Object> getAccessPrivileges()
  {
    return mAccessPrivileges;
  }

  public void setAccessPrivileges(ConcurrentHashMap<Object, Object> aAccessPrivileges)
  {
    mAccessPrivileges = aAccessPrivileges;
  }
}
