/*
 * Adds no methods to DeclarativeRuleInternal; AutoPopulateRule extends it, so both offer the same
 * operations.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * A property field rule.
 */

public interface PropertyRule extends DeclarativeRuleInternal
{
  static final String VERSION = ModuleVersion.register( "$Id: PropertyRule.java 162559 2015-11-10 09:37:54Z DevOne $" );
}
