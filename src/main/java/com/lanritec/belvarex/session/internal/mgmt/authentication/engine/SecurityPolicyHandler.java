/*
 * Builds, once per authentication service page, an ordered list of the security policies the
 * service names, and runs them phase by phase. The constructor maps each name, ignoring case, to a
 * SecurityPolicyType and creates the implementation where one exists. It links the implemented
 * policies through setNextPolicy and sets aside names that match no type. execute fails first on
 * any unknown name, then runs only the entries whose type belongs to the requested phase.
 * ContainsPolicy answers from the same two lists.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication.engine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.CAPTCHAPolicy;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.LockoutPolicy;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.PasswordPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The security policy handler of one authentication service: the chain of the security policies
 * the service lists (.pySecurityPolicies, by .pyPolicyName), run phase by phase (pre-
 * authentication, authentication, post-authentication). A policy the service lists and this
 * engine has no implementation of fails its phase, so a configured check is never skipped.
 */
public class SecurityPolicyHandler
{
  private static final LogHelper oLog = new LogHelper(SecurityPolicyHandler.class);

  /** One link of the chain: the configured type and its implementation (null when there is none). */
  private static final class Entry
  {
    final ISecurityPolicy.SecurityPolicyType mType;
    final ISecurityPolicy mPolicy;

    Entry(ISecurityPolicy.SecurityPolicyType aType, ISecurityPolicy aPolicy)
    {
      mType = aType;
      mPolicy = aPolicy;
    }
  }

  /**
   * Kept in listing order, including entries whose policy is null.
   */
  private final List<Entry> mChain = new ArrayList<Entry>();
  /**
   * Names that matched no type, kept exactly as written, null included.
   */
  private final List<String> mUnknownPolicies = new ArrayList<String>();

  /**
   * @param aAuthServicePage the authentication service, or null for none (no policies)
   */
  public SecurityPolicyHandler(ClipboardPage aAuthServicePage)
  {
    if (aAuthServicePage == null)
    {
      // With no service page, or no .pySecurityPolicies, both lists stay empty and execute returns
      // SUCCESS for every phase.
      return;
    }
    ClipboardProperty policies = aAuthServicePage.getIfPresent(".pySecurityPolicies");
    if (policies == null)
    {
      return;
    }
    ISecurityPolicy previous = null;
    for (Iterator<ClipboardProperty> it = policies.iterator(); it.hasNext();)
    {
      // A null name matches no type and lands among the unknown policies.
      String name = it.next().getPageValue().getString("pyPolicyName");
      ISecurityPolicy.SecurityPolicyType type = typeOf(name);
      if (type == null)
      {
        oLog.error("Unknown security policy " + name + " in authentication service " + aAuthServicePage.getString("pyName"));
        mUnknownPolicies.add(name);
        // Unknown names stay out of the chain, but they still make execute fail later.
        continue;
      }
      ISecurityPolicy policy = create(type);
      if (policy != null)
      {
        // Only implemented policies are linked, skipping types without one. For CAPTCHA, then an
        // unimplemented type, then Lockout, CAPTCHA's next policy is Lockout.
        if (previous != null)
        {
          previous.setNextPolicy(policy);
        }
        previous = policy;
      }
      // Types without an implementation are still added, so execute can fail their phase.
      mChain.add(new Entry(type, policy));
    }
  }

  private static ISecurityPolicy.SecurityPolicyType typeOf(String aName)
  {
    for (ISecurityPolicy.SecurityPolicyType type : ISecurityPolicy.SecurityPolicyType.values())
    {
      if (type.getSecurityPolicyName().equalsIgnoreCase(aName))
      {
        return type;
      }
    }
    return null;
  }

  private static ISecurityPolicy create(ISecurityPolicy.SecurityPolicyType aType)
  {
    switch (aType)
    {
      case CAPTCHA:
        return new CAPTCHAPolicy();
      case Lockout:
        return new LockoutPolicy();
      case Password:
        return new PasswordPolicy();
      // Types other than these three get no implementation.
      default:
        return null;
    }
  }

  /**
   * @param aPolicyName a security policy name (as SecurityPolicyType names it)
   * @return true when the authentication service lists that policy
   */
  public boolean ContainsPolicy(String aPolicyName)
  {
    for (Entry entry : mChain)
    {
      if (entry.mType.getSecurityPolicyName().equalsIgnoreCase(aPolicyName))
      {
        return true;
      }
    }
    // Known names match ignoring case, unknown ones only as listed, because List.contains uses
    // equals. A listed unknown "foo" gives false for "FOO".
    return mUnknownPolicies.contains(aPolicyName);
  }

  /**
   * Runs, in the order the service lists them, the policies of one phase.
   *
   * @return FAIL at the first failing policy (or a listed policy without implementation, or one the
   *         engine does not know), IN_PROGRESS when a policy waits for the user, SUCCESS otherwise
   */
  public ISecurityPolicy.PolicyState execute(ISecurityPolicy.AuthType aPhase, IAuthentication aAuthentication, ClipboardPage aAuthServicePage,
      IAuthenticationInterface aHttpAuthHandler)
  {
    // Checked before the phase filter, so one unknown name fails every phase, even phases it would
    // not belong to.
    if (!mUnknownPolicies.isEmpty())
    {
      aAuthentication.noteAuthenticationFailure("The authentication service is not configured correctly.");
      return ISecurityPolicy.PolicyState.FAIL;
    }
    for (Entry entry : mChain)
    {
      // The phase matches when the type's auth type string equals the phase constant's name, case
      // included.
      if (!entry.mType.getAuthType().equals(aPhase.name()))
      {
        continue;
      }
      if (entry.mPolicy == null)
      {
        oLog.error("Security policy " + entry.mType.getSecurityPolicyName() + " has no implementation; the " + aPhase.name() + " phase fails");
        aAuthentication.noteAuthenticationFailure("The authentication service is not configured correctly.");
        return ISecurityPolicy.PolicyState.FAIL;
      }
      ISecurityPolicy.PolicyState state = entry.mPolicy.execute(aAuthentication, aAuthServicePage, aHttpAuthHandler);
      // START and IN_PROGRESS both stop the walk and come back as IN_PROGRESS; any other state
      // moves on to the next entry.
      if (state == ISecurityPolicy.PolicyState.FAIL || state == ISecurityPolicy.PolicyState.IN_PROGRESS
          || state == ISecurityPolicy.PolicyState.START)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Security policy " + entry.mType.getSecurityPolicyName() + " ended the " + aPhase.name() + " phase with " + state);
        }
        return state == ISecurityPolicy.PolicyState.FAIL ? state : ISecurityPolicy.PolicyState.IN_PROGRESS;
      }
    }
    // Reached when every policy of the phase passed, or when the phase has none.
    return ISecurityPolicy.PolicyState.SUCCESS;
  }
}
