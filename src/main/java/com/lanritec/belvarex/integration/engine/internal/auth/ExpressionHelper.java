/*
 * Singleton entry point for evaluating an expression kept in a property of a clipboard page. The
 * one instance comes from getInstance. parseAndEvaluateExpressionFromProperty always throws
 * UnsupportedOperationException, quoting the property name and the page's current string value for
 * it.
 */
package com.lanritec.belvarex.integration.engine.internal.auth;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Evaluation of the rule utility function expressions an authentication service configuration
 * holds in place of a password (pyOriginalSignaturePasswordRUF, pyOriginalDecryptionPasswordRUF).
 * Parsing such an expression into its function call and running it needs the engine's expression
 * evaluator for configuration properties, which no part of this version holds; so evaluation
 * fails naming it, and the configuration step reports the property as failed.
 */
public final class ExpressionHelper
{
  /**
   * Created once when the class loads, and the constructor is private, so getInstance always
   * returns this same object.
   */
  private static final ExpressionHelper gInstance = new ExpressionHelper();

  private ExpressionHelper()
  {
  }

  public static ExpressionHelper getInstance()
  {
    return gInstance;
  }

  public Object parseAndEvaluateExpressionFromProperty(PublicAPI aTools, ClipboardPage aPage, String aPropertyName)
  {
    throw new UnsupportedOperationException("Evaluating the expression of " + aPropertyName + " (" + aPage.getString(aPropertyName)
        + "): the expression evaluator for authentication service properties is held by no part of this version");
  }
}
