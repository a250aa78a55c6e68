/*
 * Declares nothing beyond its VERSION constant, so an OnChangeRule offers exactly the
 * DeclarativeRuleInternal operations.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * Simple wrapper for OnChangeRules.
 */

public interface OnChangeRule extends DeclarativeRuleInternal
{
  static final String VERSION = ModuleVersion.register( "$Id: OnChangeRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );
	
}
