/*
 * Declares a utility contract built from ruleset names, access strings, threads and clipboard
 * pages. One method returns a page for a ruleset name and version, two give boolean answers for a
 * rule name and access value within a thread, two flush by a single name, and two overloads fill a
 * supplied page by category.
 */
package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface ProcessEngineUtils {

  /**
   * Interface fields are implicitly public static final, so the register call runs when the
   * interface is initialized.
   */
  public String VERSION = ModuleVersion.register("$Id: ProcessEngineUtils.java 0 2019-10-10 14:59:48Z - $");


  public ClipboardPage getStartingFlows(String ruleSetName, String ruleSetVersion, String access);

  public boolean isCustomLockingModeSet(String modeRuleName, String access, PRThread prthread);

  public boolean isCustomLockTimeOutSet(String lockTimeRule, String access, PRThread prthread);

  public void flushConclusion(String propertyName) ;

  public void flushConclusionsByWorkPool(String workPoolName) ;

  public void getClassesByCategory(PublicAPI api , ClipboardPage strProp , boolean bIncludeInherited);

  public void getClassesByCategory(PublicAPI api , ClipboardPage strProp , boolean bIncludeInherited , boolean bIncludeAbstract);
}
