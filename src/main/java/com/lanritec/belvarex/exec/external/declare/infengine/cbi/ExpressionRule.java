package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;

/*
 * An expression rule
 */

public interface ExpressionRule extends DeclarativeRuleInternal
{
  /**
   * The target reference depends on the change reference passed in, so the same expression can
   * point at different targets in different contexts.
   */
  static final String VERSION = ModuleVersion.register( "$Id: ExpressionRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );


  /**
   * Answer the behavior upon page change as a value.
   */
  String getContextBehavior();

  /**
   * Answer the target of the expression.
   * @param hookToThis the change reference we are working on
   * @return tracking pointer to target of expression
   */
  ITrackableReference getTargetReference(AtomicChangeReference hookToThis);
  
  /**
   * Answer the context in which the expression needs to live.
   */
  String getPageContext();

  /**
   * Answer the invocation mode of the expression.
   */
  String getInvocationMode();

  /**
   * Name of target property. Generally simple property name, but not guaranteed to be.
   */
  String getTargetProperty();
  
}
