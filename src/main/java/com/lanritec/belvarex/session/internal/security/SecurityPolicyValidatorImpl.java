/*
 * Singleton that checks an access policy, or a policy condition, for filters that refer to
 * encrypted properties. The class comes from the rule's pyClassName. For a policy, the condition
 * is first opened from the database by class, condition class and pyPolicyCondition. Then
 * pyContent.pyFilters.pyFilter is walked, and each filter name or value starting with a dot is
 * checked with the row-level security cache. Any missing step yields false, so only a found
 * encrypted reference adds the message.
 */
package com.lanritec.belvarex.session.internal.security;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.SecurityPolicyValidator;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.ISecurityPolicyCache;

import java.util.Iterator;

/**
 * Keeps encrypted properties out of access policy conditions: a condition filters rows in SQL,
 * where an encrypted value cannot be compared.
 */
public class SecurityPolicyValidatorImpl implements SecurityPolicyValidator
{
  private static final LogHelper oLog = new LogHelper(SecurityPolicyValidatorImpl.class);

  private static final SecurityPolicyValidatorImpl gInstance = new SecurityPolicyValidatorImpl();

  /**
   * Compared case-insensitively with pxObjClass to tell a condition from a policy, and used as the
   * class key when opening a condition.
   */
  static final String POLICY_CONDITION_CLASS = "Rule-Access-PolicyCondition";

  public static SecurityPolicyValidator getInstance()
  {
    return gInstance;
  }

  /**
   * Adds a message to the rule (an access policy or a policy condition) when one of its
   * conditions uses an encrypted property.
   */
  public void validatePropertyEncryptPolicy(PublicAPI publicApi, ClipboardPage rule)
  {
    // A null rule adds nothing.
    if (rule != null && checkForEncryptedPropertyInPolicyConditions(rule, publicApi))
    {
      rule.addMessage("Encrypted properties cannot be used in the conditions of an access policy");
    }
  }

  /**
   * @param policy an access policy (its condition is opened) or a policy condition
   * @return true when a filter of the condition names an encrypted property of the policy's class
   */
  public boolean checkForEncryptedPropertyInPolicyConditions(ClipboardPage policy, PublicAPI publicApi)
  {
    if (policy == null)
    {
      return false;
    }
    // Taken from the rule passed in even when a condition is opened, so the condition is looked up
    // and checked against the policy's class.
    String className = policy.getString("pyClassName");
    ClipboardPage condition = policy;
    if (!POLICY_CONDITION_CLASS.equalsIgnoreCase(policy.getString("pxObjClass")))
    {
      String conditionName = policy.getString("pyPolicyCondition");
      if (StringUtils.isBlank(conditionName))
      {
        return false;
      }
      HashStringMap keys = new HashStringMap();
      keys.putString("pxObjClass", POLICY_CONDITION_CLASS);
      keys.putString("pyClassName", className);
      keys.putString("pyPurpose", conditionName);
      try
      {
        // The false argument is passed as given; a DatabaseException or a null result both end the
        // check with false.
        condition = publicApi.getDatabase().open(keys, false);
      }
      catch (DatabaseException ex)
      {
        oLog.error("Cannot open policy condition " + conditionName + " of " + className, ex);
        return false;
      }
      if (condition == null)
      {
        return false;
      }
    }
    ClipboardProperty content = condition.getIfPresent("pyContent");
    if (content == null)
    {
      return false;
    }
    ClipboardProperty filters = content.getPageValue().getIfPresent("pyFilters");
    if (filters == null)
    {
      return false;
    }
    ClipboardProperty filterList = filters.getPageValue().getIfPresent("pyFilter");
    if (filterList == null)
    {
      return false;
    }
    // Fetched once, before the loop, and used for every filter.
    ISecurityPolicyCache cache = PREngineProvider.getExec().getSecurityCacheProvider().getRowLevelSecurityCache();
    for (Iterator<ClipboardProperty> it = filterList.iterator(); it.hasNext();)
    {
      ClipboardPage filter = it.next().getPageValue();
      String name = filter.getString("pyFilterName");
      String value = filter.getString("pyFilterValue");
      // Only dotted references count: a filter named .Salary with value .Bonus checks both with
      // the cache, while a literal value such as 100 is never looked up.
      if ((name.startsWith(".") && cache.isPropertyEncrypted(publicApi, className, name))
          || (value.startsWith(".") && cache.isPropertyEncrypted(publicApi, className, value)))
      {
        return true;
      }
    }
    return false;
  }
}
