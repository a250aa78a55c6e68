/*
 * Decides which properties of a clipboard page are masked for a read, and masks the value of one
 * property. getSecuredPropertiesInfo asks the policy engine utilities whether the page's class has
 * property security and which policies apply. It evaluates each policy's condition with the page
 * pushed as a stack frame and collects the secured properties of every policy whose condition
 * fails. getMaskedValue runs that collection for the property's page and, when the property is
 * among them, passes its value and masking options to applyMasking. Nothing is cached, so every
 * masked value evaluates all conditions again.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyInfo;
import com.lanritec.belvarex.session.internal.authorization.SecurityPolicyEngineUtils;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Masking of the properties of one page by the Property Read policies of its class: a property
 * that a policy secures is masked when the policy's condition does not hold for the page.
 */
public final class ABACPropertyMaskingAPI
{
  private static final LogHelper oLog = new LogHelper(ABACPropertyMaskingAPI.class);

  private ABACPropertyMaskingAPI()
  {
  }

  /**
   * @param aTools the thread's tools
   * @param aPage the page whose properties are read
   * @param aAction policy action (PropRead)
   * @return the properties to mask on the page with their masking options; an empty map when the
   *         conditions of all policies hold, null when the page's class has no property security
   */
  public static ISecuredPropertiesInfo getSecuredPropertiesInfo(PublicAPI aTools, ClipboardPage aPage, String aAction)
  {
    // A null page and a class without property security both answer null, which getMaskedValue
    // treats as nothing to mask.
    if (aPage == null || !SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(aTools, aPage.getClassName()))
    {
      return null;
    }
    List<SecurityAccessPolicyInfo> policies = (List<SecurityAccessPolicyInfo>) SecurityPolicyEngineUtils
        .getApplicablePolicies(aTools, aPage.getClassName(), aAction);
    // Maps each property name to its page of masking options. It stays empty when no policy
    // applies, so the result is then an empty map rather than null.
    Map<String, ClipboardPage> secured = new HashMap<String, ClipboardPage>();
    if (policies != null && !policies.isEmpty())
    {
      // The cast requires aTools to be an Executable, because the stack frame and the when
      // evaluation are only reached through it.
      Executable tools = (Executable) aTools;
      StringMap policyCondition = new HashStringMap();
      // The conditions are evaluated with the page as the step page, as for row level policies.
      PRStackFrame frame = tools.pushStackFrame(null, aPage, false, true, PRStackFrame.Type.ACCESS_WHEN, null);
      try
      {
        for (SecurityAccessPolicyInfo policy : policies)
        {
          // One map is reused for every policy, and all three keys are written each time, so no
          // value of the previous policy carries over.
          policyCondition.put("pxObjClass", "Rule-Access-PolicyCondition");
          policyCondition.put("pyPurpose", policy.getPolicyConditionName());
          policyCondition.put("pyClassName", policy.getClassName());
          // A policy whose condition holds adds nothing. Later failing policies overwrite earlier
          // ones: if two failing policies both secure .Amount, the masking options of the later
          // one in the list are kept.
          if (!tools.evaluateWhen(policyCondition) && policy.getSecuredProperties() != null)
          {
            secured.putAll(policy.getSecuredProperties());
          }
        }
      }
      finally
      {
        tools.popStackFrame(frame, false);
      }
    }
    SecuredPropertiesInfo info = new SecuredPropertiesInfo();
    info.setSecuredProperties(secured);
    return info;
  }

  /**
   * @param aPage the page holding the property
   * @param aProperty the property
   * @param aAction policy action (PropRead)
   * @param aTools the thread's tools
   * @return the property's value, masked when a policy secures it for this page
   */
  public static String getMaskedValue(ClipboardPage aPage, ClipboardProperty aProperty, String aAction, PublicAPI aTools)
  {
    if (aProperty == null)
    {
      return null;
    }
    String value = aProperty.getStringValue();
    // Without an explicit page, the policies are evaluated on the property's own parent page.
    ClipboardPage page = aPage != null ? aPage : aProperty.getParentPage();
    ISecuredPropertiesInfo info = getSecuredPropertiesInfo(aTools, page, aAction);
    if (info == null || info.getSecuredProperties().isEmpty())
    {
      return value;
    }
    String name = aProperty.getName();
    // The lookup uses the dotted form, so a property named Amount and one named .Amount both look
    // up .Amount.
    name = name.startsWith(".") ? name : "." + name;
    ClipboardPage maskingOptions = info.getSecuredProperties().get(name);
    if (maskingOptions == null)
    {
      return value;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Masking " + name + " of " + page.getClassName());
    }
    return SecurityPolicyEngineUtils.applyMasking(value, maskingOptions, aTools);
  }

  /** The secured properties of one page. */
  private static final class SecuredPropertiesInfo implements ISecuredPropertiesInfo
  {
    /**
     * Set right after construction in getSecuredPropertiesInfo, so an instance handed out never
     * holds null here.
     */
    private Map<String, ClipboardPage> mSecuredProperties;

    public Map<String, ClipboardPage> getSecuredProperties()
    {
      return mSecuredProperties;
    }

    public void setSecuredProperties(Map<String, ClipboardPage> aSecuredProperties)
    {
      mSecuredProperties = aSecuredProperties;
    }
  }
}
