/*
 * Represents an evaluator for one property on a clipboard page. It takes the page, the leaf
 * property name and a Scalar. Three shared forms are provided: a no-op, a factory for an evaluator
 * that always throws, and one that writes the page's list index.
 */
package com.lanritec.belvarex.exec.external.declare.autochain;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.property.Scalar;

/**
 * An ExpressionEvaluator is a functional interface that represents a lambda to evaluate an expression/ref on a property.
 */
public interface ExpressionEvaluator {

  String NOT_SUPPORTED_REF_AUTOCHAIN = "Property '%s' at '%s' could be a target of a declare expression with rule key(s) - %s. " +
    "Since you are running this expression on a lightweight clipboard we can't evaluate this expression yet.";
  public static final LogHelper oLog = new LogHelper(ExpressionEvaluator.class);

  /**
   * Ignores all its arguments, so it fits where nothing needs evaluating.
   */
  ExpressionEvaluator EMPTY = (aPage, leafPropName, scalar) -> {
  };

  static ExpressionEvaluator unsupported(final String ruleKey) {
    return (aPage, leafPropName, scalar) -> {
      // With a null page, both the reference and the class name become empty strings, so the
      // message still formats and the throw still happens.
      String absRef = aPage!=null ? aPage.getProperty(leafPropName).getAbsoluteReference() : "";
      String className = aPage!=null ? aPage.getClassName() : "";
      // The format fills its three placeholders with the reference, the class name and the rule
      // key, in that order. The exception also keeps the absolute reference as a separate
      // argument.
      throw new StacklessUnsupportedOperationException(
        String.format(NOT_SUPPORTED_REF_AUTOCHAIN, absRef, className, ruleKey),
        absRef
      );
    };
  }

  void evaluate(ClipboardPage aPage, String leafPropName, Scalar scalar);

  /**
   * Sets the property to the index of the page within its parent list property.
   */
  ExpressionEvaluator PXLISTSUBSCRIPT = (aPage, leafPropName, scalar) -> {
    // The cast below needs a page that implements ClipboardPageAPI, or it throws
    // ClassCastException. The index is stored as a string, so index 3 becomes "3".
    String index = Integer.toString(aPage.getParentProperty().indexOf());
    ((ClipboardPageAPI)aPage).putStringOverride(leafPropName, index, true, true, false,
      false, true);
  };


}
