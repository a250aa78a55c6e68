/*
 * Builds a new FilterManager on every call from the three values given. Nothing is cached or
 * checked, so null values are passed on as they are.
 */
package com.lanritec.belvarex.generation.internal.filter;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Hands out the filter that validates one rule's data for one tenant.
 */
public final class FilterManagerFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: FilterManagerFactory.java $");

  private FilterManagerFactory()
  {
  }

  /**
   * @param aRuleKey the rule's instance key (or class plus key name)
   * @param aRuleClass the rule's class (pxObjClass)
   * @param aTenantID the tenant the rule belongs to
   */
  public static FilterManager getFilterManager(String aRuleKey, String aRuleClass, String aTenantID)
  {
    return new FilterManager(aRuleKey, aRuleClass, aTenantID);
  }
}
