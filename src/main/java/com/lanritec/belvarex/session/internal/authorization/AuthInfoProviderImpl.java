/*
 * One stateless instance answers role lookups from a fixed table of system roles, each tied to a
 * bootstrap access group. For a known role it opens that access group record and returns its
 * default application joined to the group name. Every failure, from an unknown role to a database
 * error, gives null.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.AuthInfoProvider;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default AuthInfoProvider: it names no operator template of its own (the Rule-Access-Role-Name
 * mappings apply) and maps the system roles to the application and access group defining them.
 */
public class AuthInfoProviderImpl implements AuthInfoProvider
{
  private static final LogHelper oLog = new LogHelper(AuthInfoProviderImpl.class);

  private static final AuthInfoProviderImpl gInstance = new AuthInfoProviderImpl();

  /** System role to the access group that defines it. */
  private static final Map<String, String> gSystemRoles = new HashMap<String, String>();
  /**
   * Filled once when the class loads and only read afterwards; keys must match the trimmed role
   * name exactly, case included.
   */
  static
  {
    gSystemRoles.put("BelvaRex", "BelvaRex:Dev:Bootstrap");
    gSystemRoles.put("BelvaRex-Operators", "BelvaRex:Operators:Bootstrap");
    gSystemRoles.put("BelvaRex-Admin", "BelvaRex:Admin:Bootstrap");
    // Two roles can share a group: both admin roles resolve to BelvaRex:Admin:Bootstrap.
    gSystemRoles.put("BelvaRex-SysAdm4", "BelvaRex:Admin:Bootstrap");
    gSystemRoles.put("BelvaRex-Developers", "BelvaRex:Dev:Bootstrap");
    gSystemRoles.put("BelvaRex-UsrnApps", "BelvaRex:Dev:Bootstrap");
  }

  public static AuthInfoProvider getInstance()
  {
    return gInstance;
  }

  /**
   * The default provider has no template of its own: null lets the role name mappings decide.
   */
  public String getAccessControlInfo(PublicAPI tools, List<String> aExternalInfo)
  {
    return null;
  }

  /**
   * @return "application:access group" for a system role, null for any other role
   */
  public String getRolesForGivenAppNameOrAccessGroup(PublicAPI tools, String aRoleName, String aExternalInfo)
  {
    // Surrounding spaces are ignored, so " BelvaRex-Admin " finds its group.
    String accessGroup = aRoleName == null ? null : gSystemRoles.get(aRoleName.trim());
    if (accessGroup == null)
    {
      return null;
    }
    HashStringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
    keys.putString("pyAccessGroup", accessGroup);
    try
    {
      // The access group is looked up by class and name on the database of the caller's PublicAPI.
      ClipboardPage agPage = tools.getDatabase().open(keys, false);
      if (agPage == null || StringUtils.isBlank(agPage.getString("pyDefaultAppName")))
      {
        oLog.warn("Access group " + accessGroup + " of system role " + aRoleName + " was not found or names no application");
        return null;
      }
      // With pyDefaultAppName MyApp, role BelvaRex-Admin gives "MyApp:BelvaRex:Admin:Bootstrap";
      // the group itself holds colons, so only the first separates the application.
      return agPage.getString("pyDefaultAppName") + ":" + accessGroup;
    }
    catch (DatabaseException ex)
    {
      oLog.error("Unable to open access group " + accessGroup + " of system role " + aRoleName, ex);
      return null;
    }
  }
}
