package com.lanritec.platform.executor.systemruntimecontext;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Adds rule resolution checks and thread setup on top of the System Runtime Context condition
 * checks.
 */
public interface SystemRuntimeContextRulesResolveManager extends SystemRuntimeContextConditionManager 
{

  /**
   * Verifies if the rule is resolvable in System Runtime Context. Should be used to check conditions against 
   * specific keys (class and 3 part name) or when all keys are already captured (class and StringMap).
   *
   * @param ruleClass persist class
   * @param ruleName rule name
   * @param ruleSetName ruleset name
   * @return true if rule is resolvable in runtime context, false otherwise
   */
  boolean isRuleResolvableInSysRuntimeContext(String ruleClass, String ruleName, String ruleSetName);

  /**
   * Verifies if the rule is resolvable in System Runtime Context. Should be used to check conditions against 
   * specific keys (class and 3 part name) or when all keys are already captured (class and StringMap).
   *
   * @param ruleClass persist class
   * @param keys A StringMap containing the keys of a rule
   * @return true if rule is resolvable in runtime context, false otherwise
   */
  boolean isRuleResolvableInSysRuntimeContext(String ruleClass, StringMap keys);

  /**
   * Prepares tools context supplied in thread
   *
   * @param thread processor context
   */
  void setContextInThread(PRThread thread);

  /**
   * Get application from current system runtime context
   * 
   * @return application page
   * @throws DatabaseException
   */
  ClipboardPage getSystemRuntimeContextAsApplication() throws DatabaseException;
}
