/*
 * Mutable record of one role's access result and the reasons behind it, filled step by step
 * through its add and set methods. The result starts as FULL and changes only through
 * setAuthorizationInfo; the reason lists start empty and only grow. The getters hand out the live
 * lists, so a caller that changes a returned list changes this record.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.IRoleAccessRightInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether a role may do one kind of access (open, modify, execute, ...), and why: full access
 * until a deny setting (RAD), an access-of-role-to-object setting (RARO) or a missing privilege
 * narrows it, with the when rules that make it conditional, the privileges held, and what could
 * not be evaluated.
 */
public class RoleAccessRightInfo implements IRoleAccessRightInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * FULL until set, so a record with no setting reads as full access.
   */
  private AuthorizationInfo mAuthorizationInfo = AuthorizationInfo.FULL;
  private final List<UnAuthorizationReason> mUnAuthorizationReasons = new ArrayList<UnAuthorizationReason>();
  private final List<ConditionalReason> mConditionalReasons = new ArrayList<ConditionalReason>();
  private final List<String> mUnknownOrErrorInfo = new ArrayList<String>();
  /**
   * Unlike the other lists, this one can be replaced wholesale by setRaroSettingWhens, which
   * stores the given list itself. Any list fetched before that no longer belongs to this record.
   */
  private List<String> mRaroSettingWhens = new ArrayList<String>();
  private final List<String> mRuleAccessDenyWhens = new ArrayList<String>();
  private final List<String> mRaroPrivilegeWhens = new ArrayList<String>();
  private final List<String> mPrivilegesHeld = new ArrayList<String>();

  /**
   * An access right that could not be evaluated as usual: the given result and the reason.
   */
  public static RoleAccessRightInfo createRoleAccessRightInfo(AuthorizationInfo aAuthorizationInfo, String aInfo)
  {
    RoleAccessRightInfo info = new RoleAccessRightInfo();
    info.setAuthorizationInfo(aAuthorizationInfo);
    // The given text becomes the only unknown-or-error entry, whatever its value.
    info.addUnknownOrErrorInfo(aInfo);
    return info;
  }

  public AuthorizationInfo getAuthorizationInfo()
  {
    return mAuthorizationInfo;
  }

  public void setAuthorizationInfo(AuthorizationInfo aAuthorizationInfo)
  {
    mAuthorizationInfo = aAuthorizationInfo;
  }

  public List<UnAuthorizationReason> getUnAuthorizationReason()
  {
    return mUnAuthorizationReasons;
  }

  public void addUnAuthorizationReason(UnAuthorizationReason aReason)
  {
    // Entries keep the order of the calls, and nothing removes them.
    mUnAuthorizationReasons.add(aReason);
  }

  public List<ConditionalReason> getConditionalReason()
  {
    return mConditionalReasons;
  }

  public void addConditionalReason(ConditionalReason aReason)
  {
    mConditionalReasons.add(aReason);
  }

  public List<String> getUnknownOrErrorInfo()
  {
    return mUnknownOrErrorInfo;
  }

  public void addUnknownOrErrorInfo(String aInfo)
  {
    mUnknownOrErrorInfo.add(aInfo);
  }

  public List<String> getRaroSettingWhens()
  {
    return mRaroSettingWhens;
  }

  public void setRaroSettingWhens(List<String> aWhens)
  {
    // A null list is stored as given, after which getRaroSettingWhens answers null.
    mRaroSettingWhens = aWhens;
  }

  public List<String> getRuleAccessDenyWhens()
  {
    return mRuleAccessDenyWhens;
  }

  public void addRuleAccessDenyWhen(String aWhen)
  {
    mRuleAccessDenyWhens.add(aWhen);
  }

  public List<String> getRaroPrivilegeWhens()
  {
    return mRaroPrivilegeWhens;
  }

  public void addRaroPrivilegeWhens(String aWhen)
  {
    mRaroPrivilegeWhens.add(aWhen);
  }

  public List<String> getPrivilegesHeld()
  {
    return mPrivilegesHeld;
  }

  /**
   * Appends, so adding the same privilege twice keeps both entries.
   */
  public void addPrivilegesHeld(String aPrivilege)
  {
    mPrivilegesHeld.add(aPrivilege);
  }
}
