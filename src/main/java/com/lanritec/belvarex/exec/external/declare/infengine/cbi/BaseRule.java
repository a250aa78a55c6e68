/*
 * Combines DeclarativeRule and RuleCandidate into one common rule type: DecisionRule and
 * DeclarativeRuleInternal extend it, and AtomicChangeReference.getRule returns it, so callers read
 * rule-set, class and circumstance details through these accessors.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.DeclarativeRule;

import java.util.List;

/*
 * Base interface that all declarative rules implement
 */

public interface BaseRule extends DeclarativeRule, RuleCandidate
{
  static final String VERSION = ModuleVersion.register( "$Id: BaseRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );

  boolean requiresFullDefinition();

  String getCircumstanceInfo();
  
  String getRuleSetName();
  
  String getRuleSetVersion();
  
  String getAppliesTo();
  
  boolean hasCircumstance();
  
  String getObjClass();
  
  List getRuleReferences(); // Returns List of RuleReference elements (another RuleCandidate)
  
  /**
   * Returns false unless an implementer overrides it.
   */
  default boolean isNewRule() {
    return false;
  }

}
