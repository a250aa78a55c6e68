package com.lanritec.platform.codegeneration.ast.nodes.visitors;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.UnexpectedNodeException;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;

/**
 * Default implementation of the visitor - every visit invocation throws an exception.
 *
 * @param <V> The return value the visitor is expected to produce.
 */

public abstract class ExceptionThrowingASTNodeVisitor<V> extends
    DefaultActionASTNodeVisitor<V> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Every node type this class does not override throws, so a node type a subclass did not expect
   * is reported instead of being silently ignored.
   */
  @Override
  protected V handle(final ASTNode node) {
    // The exception carries the node that caused it.
    throw new UnexpectedNodeException(node);
  }

}
