package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An interface that instantiates a handle to identify a rule
 */
public interface RuleHandleFactory {
  /** Version */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Constructs a rule handle
   * @param className class
   * @param ruleName name of rule
   * @return Rule handle
   */
  public RuleHandle create(final String className, final String ruleName);

  /**
   * Constructs a typed rule handle
   * @param className class
   * @param ruleName name of rule
   * @param allowListIndex additional qualifier of the rule
   * @return Rule handle
   */
  public RuleHandle create(final String className, final String ruleName, String allowListIndex);
}
