/*
 * Extends DeclarativeRuleInternal with one boolean query, callsBaseRule; every other operation
 * comes from the interfaces it extends.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * A constraint rule
 */

public interface ConstraintRule extends DeclarativeRuleInternal
{
  	static final String VERSION = ModuleVersion.register( "$Id: ConstraintRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );

    boolean callsBaseRule();
    
}
