package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * A trigger rule
 */

public interface TriggerRule extends DeclarativeRuleInternal
{
  /**
   * The action string is returned without changes, so callers must apply any processing
   * themselves.
   */
  static final String VERSION = ModuleVersion.register( "$Id: TriggerRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );


  /**
   * Answer the trigger action, unmodified
   */
  String getTriggerActionUnmodified();

}
