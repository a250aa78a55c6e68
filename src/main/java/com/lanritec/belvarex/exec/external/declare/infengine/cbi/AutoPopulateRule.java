/*
 * Adds no methods of its own, so an AutoPopulateRule offers exactly the operations PropertyRule
 * inherits.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * An AutoPopulate rule. 
 */

public interface AutoPopulateRule extends PropertyRule
{
  static final String VERSION = ModuleVersion.register( "$Id: AutoPopulateRule.java 162559 2015-11-10 09:37:54Z DevOne $" );
}
