/*
 * Answers whether a rule resolves for the requestor whose thread runs it. One of two constructors
 * fixes the lookup keys and an optional required ruleset, then execute opens the rule and
 * compares. A missing rule or a database failure gives false, never an exception.
 */
package com.lanritec.platform.executor.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executor.internal.IExecuteInAsyncRequestorType;

/**
 * Checks, run on the async requestor's thread, whether a rule resolves under that requestor's
 * ruleset list (the System Runtime Context): the rule is opened through rule resolution by its
 * class and keys. Given as class, name (pyPurpose, the name key of the background processing
 * rules) and ruleset, the resolved rule must also come from that ruleset. The answer is a Boolean.
 */
class RuleResolutionChecker implements IExecuteInAsyncRequestorType {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(RuleResolutionChecker.class);

  private final StringMap keys;

  private final String ruleSet;

  /**
   * A null ruleSet here would make any resolved ruleset acceptable, as with the other constructor.
   */
  RuleResolutionChecker(String className, String ruleID, String ruleSet) {
    this.keys = new HashStringMap();
    this.keys.putString("pxObjClass", className);
    this.keys.putString("pyPurpose", ruleID);
    this.ruleSet = ruleSet;
  }

  /**
   * The caller's keys are copied first and pxObjClass is written after, so className wins over any
   * pxObjClass in ruleKeys; with no ruleset to match, finding the rule is enough.
   */
  RuleResolutionChecker(String className, StringMap ruleKeys) {
    this.keys = new HashStringMap();
    this.keys.putAll(ruleKeys);
    this.keys.putString("pxObjClass", className);
    this.ruleSet = null;
  }

  @Override
  public Object execute(PRThread thread) {
    try {
      ClipboardPage rule = thread.getDatabase().open(keys, false);
      // No rule under these keys counts as not resolved.
      if (rule == null) {
        return Boolean.FALSE;
      }
      // The ruleset comparison is exact and case-sensitive.
      return Boolean.valueOf(ruleSet == null || ruleSet.equals(rule.getString("pyRuleSet")));
    } catch (DatabaseException e) {
      oLog.error("Unable to resolve the rule " + keys + " in the System Runtime Context", e);
      return Boolean.FALSE;
    }
  }
}
