package com.lanritec.belvarex.exec.external.declare.autochain;

/**
 * Supplies the expression evaluator for a property of a given class.
 */
public interface DeclarativeCache
{
  /**
   * Returns the evaluator for one property of one class.
   */
  ExpressionEvaluator getExpressionEvaluator(String appliesToClass, String property);
}
