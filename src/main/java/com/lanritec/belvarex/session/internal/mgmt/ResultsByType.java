/*
 * Collects rule list pages, keyed by rule type name, in a sorted map whose get creates what is
 * missing. A lookup of an absent type builds a list page, records the type as pyObjClass and its
 * localized caption as pyLabel, and stores the page. Callers can therefore append results without
 * checking first. For example, the first get("Rule-A") creates and stores a page, and every later
 * get("Rule-A") returns that same page.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.TreeMap;

/**
 * The rules found by Executable.findAllReferencingRules, grouped by rule type: the list page of a
 * type (a Code-Pega-List whose pxResults receive the rules) is made the first time the type is
 * asked for. The types come out in name order.
 */
class ResultsByType extends TreeMap<Object, ClipboardPage>
{
  private static final long serialVersionUID = 1L;

  private final transient PublicAPI mTools;
  private final transient PublicAPI mLocalizer;

  /**
   * @param aTools creates the list pages
   * @param aLocalizer gives the caption of each rule type in the operator's locale
   */
  ResultsByType(PublicAPI aTools, PublicAPI aLocalizer)
  {
    mTools = aTools;
    mLocalizer = aLocalizer;
  }

  @Override
  public ClipboardPage get(Object aRuleType)
  {
    ClipboardPage list = super.get(aRuleType);
    if (list == null)
    {
      list = mTools.createPage("Code-Pega-List", "");
      // Keys must be Strings; any other key fails the cast here.
      list.putString("pyObjClass", (String) aRuleType);
      list.putString("pyLabel", mLocalizer.getLocalizedTextForString("pyCaption", (String) aRuleType));
      put(aRuleType, list);
    }
    return list;
  }
}
