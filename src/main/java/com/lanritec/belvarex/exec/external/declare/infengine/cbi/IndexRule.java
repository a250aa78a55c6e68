/*
 * Declares no methods of its own, so an IndexRule offers exactly the DeclarativeRuleInternal
 * operations.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * An index rule. 
 */

public interface IndexRule extends DeclarativeRuleInternal
{

  static final String VERSION = ModuleVersion.register( "$Id: IndexRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );
  
}
