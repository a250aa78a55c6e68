/*
 * Extends BaseRule with scope, purpose, action and activity-key accessors; ConstraintRule,
 * ExpressionRule, IndexRule, OnChangeRule, PropertyRule and TriggerRule build on it.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.DeclarativeAction;
import com.lanritec.belvarex.pub.util.StringMap;

/*
 * Interface for the DeclarativeRule class. 
 */

public interface DeclarativeRuleInternal extends BaseRule
{
  static final String VERSION = ModuleVersion.register( "$Id: DeclarativeRule.java 39494 2012-11-15 19:22:38Z devone $" );

  int getScope();

  String getPurpose();
  
  DeclarativeAction getDeclarativeAction();
    	
  /**
   * The scope argument is an int, the same type getScope returns.
   */
  StringMap getActivityKeys(int scope);
    	
}
