package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * A decision rule
 */

public interface DecisionRule extends BaseRule
{
  /**
   * This extends BaseRule directly, not DeclarativeRuleInternal, so a decision rule has no scope,
   * declarative action or activity keys.
   */
  static final String VERSION = ModuleVersion.register( "$Id: DecisionRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );


  /**
   * Answer back the purpose of this decision rule.
   */
  String getPurpose();
  
}
