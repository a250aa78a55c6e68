/*
 * Walks a rule's clipboard page recursively and hands each non-empty text value to the session's
 * JavaInjectionHandler. Each value goes with the page's ruleset version and applies-to class and
 * with this manager's rule key and class. validatePage reads that context once; validateProperties
 * and validateProperty then call each other to descend through lists, groups and embedded pages.
 */
package com.lanritec.belvarex.generation.internal.filter;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;

import java.util.Iterator;

/**
 * Filters a tenant's rule data before it is assembled: every text value of the rule's page, its
 * embedded pages included, goes through the engine's Java injection check, which rejects the rule
 * (or raises a security alert, as the mitigation setting says) when a value carries Java code the
 * tenant may not run.
 */
public class FilterManager
{
  private static final String VERSION = ModuleVersion.register("$Id: FilterManager.java $");

  private static final LogHelper oLog = new LogHelper(FilterManager.class);

  private final String mRuleKey;
  private final String mRuleClass;
  /**
   * Fixed at creation. The tenant appears only in the debug line.
   */
  private final String mTenantID;

  FilterManager(String aRuleKey, String aRuleClass, String aTenantID)
  {
    mRuleKey = aRuleKey;
    mRuleClass = aRuleClass;
    mTenantID = aTenantID;
  }

  /**
   * Checks the rule's page; throws when the injection check rejects one of its values.
   */
  public void validatePage(ClipboardPage aRuleDefinition)
  {
    // A null page passes with no check at all.
    if (aRuleDefinition == null)
      return;
    if (oLog.isDebugEnabled())
      oLog.debug("Filtering rule data of " + mRuleKey + " for tenant " + mTenantID);
    JavaInjectionHandler handler = PREngineProvider.getSession().getJavaInjectionHandler();
    // Both values are read from the top-level page only and passed unchanged to the checks of
    // every embedded page.
    String rulesetVersion = aRuleDefinition.getString("pyRuleSetVersion");
    String appliesTo = aRuleDefinition.getString("pyClassName");
    validateProperties(handler, aRuleDefinition, rulesetVersion, appliesTo);
  }

  private void validateProperties(JavaInjectionHandler aHandler, ClipboardPage aPage, String aRulesetVersion, String aAppliesTo)
  {
    Iterator it = aPage.values().iterator();
    while (it.hasNext())
    {
      validateProperty(aHandler, (ClipboardProperty) it.next(), aRulesetVersion, aAppliesTo);
    }
  }

  private void validateProperty(JavaInjectionHandler aHandler, ClipboardProperty aProperty, String aRulesetVersion, String aAppliesTo)
  {
    // Groups and lists are walked element by element. A page value recurses through
    // validateProperties, so nesting depth is limited only by the stack.
    if (aProperty.isGroup() || aProperty.isList())
    {
      Iterator it = aProperty.iterator();
      while (it.hasNext())
        validateProperty(aHandler, (ClipboardProperty) it.next(), aRulesetVersion, aAppliesTo);
    }
    else if (aProperty.isPage())
    {
      validateProperties(aHandler, aProperty.getPageValue(), aRulesetVersion, aAppliesTo);
    }
    else
    {
      String value = aProperty.getStringValue();
      // Null and empty values are skipped; any other value, even whitespace, is checked. A check
      // that throws stops the walk, and later values go unchecked.
      if (value != null && value.length() > 0)
        aHandler.checkForJavaCodeInjection(value, aRulesetVersion, aAppliesTo, mRuleKey, mRuleClass);
    }
  }
}
