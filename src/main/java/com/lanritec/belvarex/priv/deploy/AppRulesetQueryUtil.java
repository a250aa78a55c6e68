package com.lanritec.belvarex.priv.deploy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

/**
 * Utility for App Ruleset (pyRulesetDef) query
 */
public interface AppRulesetQueryUtil {

  /** The Constant COPYRIGHT. */
  String COPYRIGHT = "Copyright (c) 2019" + "  Example Corp.";

  /** The Constant VERSION. */
  String VERSION = ModuleVersion.register("$Id: AppRulesetQueryUtil.java 0 2019-10-10 14:59:43Z - $");

  /**
   * Returns whether the search results page contains the ruleset version named by the target
   * specification.
   */
  boolean containsRuleSetVersion(ClipboardPage pxSearchResults, RuleSetSpecification targetRuleSet);
}
