/*
 * Builds report pages about attribute based access policies for inspection. Each public method
 * gets the policies from SecurityPolicyEngineUtils.getApplicablePolicies and turns each into a row
 * with describe; fetchPoliciesByClassAndAction may first switch the requestor to another access
 * group and always switches back in its finally block, while debugABACPolicies also runs each
 * policy through the ABAC engine against a page and combines the outcomes. switchAccessGroup
 * reports any failure to switch as a PRSecurityException.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ABACPolicyManager;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyBaseInfo;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyInfo;
import com.lanritec.belvarex.session.internal.authorization.SecurityPolicyEngineUtils;

import java.util.List;
import java.util.Map;

/**
 * Tools for inspecting the attribute based access policies: the policies that apply to a class and
 * action (optionally as seen from another access group), the outcome of each for a page, and the
 * trace of the policies that decide a user's access.  Each policy is listed as a page of
 * pyPolicyName, pyClassName, pyPolicyConditionName, pyParentOverride, pySecuredProperties and, when
 * evaluated, pyResult.
 */
public class ABACPolicyManagerImpl implements ABACPolicyManager
{
  private static final String VERSION = ModuleVersion.register("$Id: ABACPolicyManagerImpl.java $");
  private static final LogHelper oLog = new LogHelper(ABACPolicyManagerImpl.class);

  private static final ABACPolicyManagerImpl gInstance = new ABACPolicyManagerImpl();

  public static ABACPolicyManager getABACPolicyManagerInstance()
  {
    return gInstance;
  }

  /**
   * Lists, in pxResults of the step page, the policies of the class and action; with an access
   * group given they are the ones that group sees (the requestor switches to it and back).
   */
  @Override
  public void fetchPoliciesByClassAndAction(PublicAPI tools, String className, String action, String applicationName, String accessGroup, String ruleSet)
  {
    IAuthorization authorization = (IAuthorization) tools.getAuthorizationHandle();
    String currentAccessGroup = authorization.getCurrentAccessGroup();
    // The switch happens only for a non-blank group that differs from the current one ignoring
    // case, so "HR:Users" while in "hr:users" switches nothing.
    boolean switchGroup = StringUtils.isNotBlank(accessGroup) && !accessGroup.equalsIgnoreCase(currentAccessGroup);
    ClipboardPage target = tools.getStepPage();
    ClipboardProperty results = target.getProperty("pxResults");
    // Earlier rows of the step page are cleared, so each call lists only this lookup's policies.
    results.clearValue();
    try
    {
      if (switchGroup)
      {
        // Inside the try so that the finally block restores the original group even when switching
        // or the lookup throws, leaving the requestor in the group it started in.
        switchAccessGroup(tools, authorization, accessGroup);
      }
      List<? extends SecurityAccessPolicyBaseInfo> policies = SecurityPolicyEngineUtils.getApplicablePolicies(tools, className, action);
      if (policies != null)
      {
        for (SecurityAccessPolicyBaseInfo policy : policies)
        {
          ClipboardPage row = describe(tools, policy);
          // Each row names the group whose view it shows.
          row.putString("pyAccessGroup", switchGroup ? accessGroup : currentAccessGroup);
          row.putString("pyApplicationName", applicationName);
          row.putString("pyRuleSet", ruleSet);
          results.add(row);
        }
      }
    }
    finally
    {
      if (switchGroup)
      {
        // If restoring fails too, its PRSecurityException replaces any exception thrown in the
        // try.
        switchAccessGroup(tools, authorization, currentAccessGroup);
      }
    }
  }

  /**
   * Evaluates each policy of the class (ClassName) and action (Action, default Read) of the
   * parameters on the page named by PageName (default the primary page).
   * @return a page whose pxResults are the policies with their pyResult, and whose pyResult tells whether access is granted
   */
  @Override
  public ClipboardPage debugABACPolicies(PublicAPI tools, ParameterPage context)
  {
    String className = context.getString("ClassName");
    String action = StringUtils.isBlank(context.getString("Action")) ? "Read" : context.getString("Action");
    String pageName = context.getString("PageName");
    // When page ends up null the class stays as given, and the checks below leave the policies
    // unevaluated.
    ClipboardPage page = StringUtils.isBlank(pageName) ? tools.getPrimaryPage() : tools.findPage(pageName);
    if (StringUtils.isBlank(className) && page != null)
    {
      className = page.getClassName();
    }
    ClipboardPage report = tools.createPage("Code-Pega-List", "");
    report.putString("pyClassName", className);
    report.putString("pyActionName", action);
    ClipboardProperty results = report.getProperty("pxResults");
    // Access is granted only if every policy passes: one false result makes pyResult false, and
    // with no policies at all it stays true.
    boolean granted = true;
    List<? extends SecurityAccessPolicyBaseInfo> policies = SecurityPolicyEngineUtils.getApplicablePolicies(tools, className, action);
    if (policies != null && page != null)
    {
      ABACSecurityPolicyEngineImpl engine = (ABACSecurityPolicyEngineImpl) ABACSecurityPolicyEngineImpl.getInstance();
      for (SecurityAccessPolicyBaseInfo policy : policies)
      {
        ClipboardPage row = describe(tools, policy);
        boolean result = engine.evaluateSecurityPolicy(policy.getClassName(), action, page, tools, page);
        row.putString("pyResult", String.valueOf(result));
        granted &= result;
        results.add(row);
      }
    }
    else if (policies != null && !policies.isEmpty())
    {
      // Policies that cannot be evaluated for want of a page count as denied; an empty list keeps
      // access granted.
      granted = false;
    }
    report.putString("pyResult", String.valueOf(granted));
    return report;
  }

  /**
   * Adds to the trace root (pyTrace) the policies of its class and action (pyClassName,
   * pyActionName) that secure the property given, with the policy that decides.
   */
  @Override
  public void traceAccessPoliciesForUser(PublicAPI tools, ClipboardPage traceRoot, String propertyValue)
  {
    String className = traceRoot.getString("pyClassName");
    // Defaults to the Property Read action, unlike debugABACPolicies, which defaults to Read.
    String action = StringUtils.isBlank(traceRoot.getString("pyActionName")) ? "PropRead" : traceRoot.getString("pyActionName");
    ClipboardProperty trace = traceRoot.getProperty("pyTrace");
    List<? extends SecurityAccessPolicyBaseInfo> policies = SecurityPolicyEngineUtils.getApplicablePolicies(tools, className, action);
    if (policies == null)
    {
      return;
    }
    // ".Name" and "Name" are treated alike; a blank value leaves the property null and every
    // policy is traced.
    String property = StringUtils.isBlank(propertyValue) ? null : (propertyValue.startsWith(".") ? propertyValue : "." + propertyValue);
    for (SecurityAccessPolicyBaseInfo policy : policies)
    {
      // Only policies that carry secured properties are filtered; others are always traced. The
      // name is matched as given, with any list subscripts kept.
      if (property != null && policy instanceof SecurityAccessPolicyInfo
          && !((SecurityAccessPolicyInfo) policy).getSecuredProperties().containsKey(property))
      {
        continue;
      }
      ClipboardPage row = describe(tools, policy);
      row.putString("pyPropertyName", property == null ? "" : property);
      row.putString("pyUserIdentifier", tools.getRequestor().getRequestorPage().getString("pyUserIdentifier"));
      trace.add(row);
    }
  }

  private static ClipboardPage describe(PublicAPI tools, SecurityAccessPolicyBaseInfo aPolicy)
  {
    ClipboardPage row = tools.createPage("Embed-AccessPolicy", "");
    row.putString("pyPolicyName", aPolicy.getPolicyName());
    row.putString("pyClassName", aPolicy.getClassName());
    row.putString("pyPolicyConditionName", aPolicy.getPolicyConditionName());
    // Stored as the text "true" or "false".
    row.putString("pyParentOverride", String.valueOf(aPolicy.isParentOverride()));
    if (aPolicy instanceof SecurityAccessPolicyInfo)
    {
      ClipboardProperty secured = row.getProperty("pySecuredProperties");
      // Secured properties are added by name only, in the map's iteration order; their masking
      // pages are not copied.
      for (Map.Entry<String, ClipboardPage> entry : ((SecurityAccessPolicyInfo) aPolicy).getSecuredProperties().entrySet())
      {
        secured.add(entry.getKey());
      }
    }
    return row;
  }

  private static void switchAccessGroup(PublicAPI tools, IAuthorization aAuthorization, String aAccessGroup)
  {
    try
    {
      // A false return means the operator may not use that group and becomes the same exception
      // type as any other failure.
      if (!aAuthorization.setActiveAccessGroup(tools.getThread(), aAccessGroup))
      {
        throw new PRSecurityException("Access group " + aAccessGroup + " is not available to the operator");
      }
    }
    catch (PRSecurityException e)
    {
      // Rethrown as is so the catch-all below does not wrap it a second time; any other exception
      // is wrapped with the group's name.
      throw e;
    }
    catch (Exception e)
    {
      throw new PRSecurityException("Error switching to access group : " + aAccessGroup, e);
    }
  }
}
