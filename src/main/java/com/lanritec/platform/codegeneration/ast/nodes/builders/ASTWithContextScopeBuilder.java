/*
 * Creates ASTWithContextScope nodes from a current-page expression, a context expression and a
 * logic block. Overloads optionally add a value location and a flag for skipping the source page,
 * and each passes its arguments straight to an ASTWithContextScope constructor.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTWithContextScope;

final public class ASTWithContextScopeBuilder {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static ASTWithContextScope withContextScope(final ASTExpression currentPageExpression, final ASTExpression contextExpression,
      final ASTBlock logic) {
    // The cast gives the null the type ValueLocation, so overload resolution picks the constructor
    // whose last parameter is a ValueLocation.
    return new ASTWithContextScope(currentPageExpression, contextExpression, logic, (ValueLocation)null);
  }

  public static ASTWithContextScope withContextScope(final ASTExpression currentPageExpression, final ASTExpression contextExpression,
      final ASTBlock logic, final ValueLocation valueLoc) {
    return new ASTWithContextScope(currentPageExpression, contextExpression, logic, valueLoc);
  }

  public static ASTWithContextScope withContextScope(final ASTExpression currentPageExpression, final ASTExpression contextExpression,
      final ASTBlock logic, final boolean skipCreatingSourcePage, final ValueLocation valueLoc) {
    return new ASTWithContextScope(currentPageExpression, contextExpression, logic, skipCreatingSourcePage, valueLoc);
  }

  /**
   * Private: only the static factories are meant to be used.
   */
  private ASTWithContextScopeBuilder() {
    // ignore
  }
}
