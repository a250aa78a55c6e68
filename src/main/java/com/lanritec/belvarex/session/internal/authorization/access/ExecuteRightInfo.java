/*
 * Holds a rule's execute right for each role name plus a consolidated right. Both factories build
 * one RoleAccessRightInfo, with or without an unknown-or-error reason. forRoles then puts that
 * same object under every role and as the consolidated right.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.IExecuteRightInfo;
import com.lanritec.belvarex.pub.context.IRoleAccessRightInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The right to execute a rule (or hold a privilege) for each of a requestor's roles, and
 * consolidated over all of them.
 */
public class ExecuteRightInfo implements IExecuteRightInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<String, IRoleAccessRightInfo> mByRole = new HashMap<String, IRoleAccessRightInfo>();
  private IRoleAccessRightInfo mConsolidated;

  /**
   * A right that could not be evaluated as usual: the given result and reason for each of the
   * roles (when given) and consolidated.
   */
  public static ExecuteRightInfo createExecuteRightInfo(List aRoles, IRoleAccessRightInfo.AuthorizationInfo aAuthorizationInfo, String aInfo)
  {
    return forRoles(aRoles, RoleAccessRightInfo.createRoleAccessRightInfo(aAuthorizationInfo, aInfo));
  }

  /**
   * The same result for each of the roles and consolidated, with no reason to give (full access
   * of a rule that names no privilege, say).
   */
  public static ExecuteRightInfo createExecuteRightInfo(List aRoles, IRoleAccessRightInfo.AuthorizationInfo aAuthorizationInfo)
  {
    // Starts with no reasons of any kind; only the result is set.
    RoleAccessRightInfo right = new RoleAccessRightInfo();
    right.setAuthorizationInfo(aAuthorizationInfo);
    return forRoles(aRoles, right);
  }

  /**
   * A null role list yields only the consolidated right, so getRoleExecuteRightInfo then answers
   * null for any role. The right is shared, not copied, so all roles see one object.
   */
  private static ExecuteRightInfo forRoles(List aRoles, RoleAccessRightInfo aRight)
  {
    ExecuteRightInfo info = new ExecuteRightInfo();
    if (aRoles != null)
    {
      for (Object role : aRoles)
      {
        // Role entries must be Strings, or the cast throws.
        info.putRoleExecuteRightInfo((String) role, aRight);
      }
    }
    info.putConsolidatedRoleExecuteRightInfo(aRight);
    return info;
  }

  public IRoleAccessRightInfo getRoleExecuteRightInfo(String aRoleName)
  {
    return mByRole.get(aRoleName);
  }

  public void putRoleExecuteRightInfo(String aRoleName, RoleAccessRightInfo aInfo)
  {
    mByRole.put(aRoleName, aInfo);
  }

  public IRoleAccessRightInfo getConsolidatedRoleExecuteRightInfo()
  {
    // Null until a consolidated right is put; both factories always put one.
    return mConsolidated;
  }

  public void putConsolidatedRoleExecuteRightInfo(RoleAccessRightInfo aInfo)
  {
    mConsolidated = aInfo;
  }
}
