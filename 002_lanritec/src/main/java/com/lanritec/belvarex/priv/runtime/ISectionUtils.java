/*
 * Declares helpers that check for circular rule references among sections, test whether a rule
 * references another rule, and find rule pages and cell paths from a ClipboardPage.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Utility class with functions available only to internal engine
 */
public interface ISectionUtils
{
  public final static String VERSION = ModuleVersion.register("$Id: ISectionUtils.java 0 2019-10-10 14:59:49Z - $");

  /**
   * The caller passes in the StringMap of already visited entries, so the same map can be handed
   * across calls. All three circular-reference checks declare PRException, while
   * doesRuleContainRuleReference declares none.
   */
  public boolean checkForCircularReference(ClipboardPage page, StringMap alreadyVisited) throws PRException;
  
  public boolean checkForCircularReference(StringMap alreadyVisitedRules, StringMap sectionPagesMade) throws PRException;

  public boolean checkForCircularReferenceRuntime(ClipboardPage page, StringMap sections) throws PRException;

  public boolean doesRuleContainRuleReference(PublicAPI pubapi, StringMap alreadyVisited, String name, String section);
  public void upgradeRuntimeEditOptionForAutoGenSection(ClipboardPage contentPage);

  public ClipboardPage findRulePageFromCurrentPage(ClipboardPage page);

  public String findFullCellPath(ClipboardPage passedPage, String cellToLookFor);

}
