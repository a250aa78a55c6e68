package com.lanritec.platform.executionengine.runtime;

/**
 * {@code Aspect} is used to select the special type of code that's needed for the rule.
 */

public enum Aspect {

  /**
   * Constant names are matched against rule assembly; the aspect used to invoke a rule needs to
   * match the one used to assemble it.
   */
  Action,
  Alias,
  Collection,
  Input,
  Model,
  Stream,
  Validate,
  When,
  ParamAction,

  Decision
}
