/*
 * Turns the many visit overloads into one extension point. Every overload calls the abstract
 * handle method, so a subclass supplies a single default reaction and overrides only the visit
 * overloads for nodes it treats differently. For example, a subclass that overrides visit(ASTIf)
 * gets its own result for ASTIf arguments, while an ASTLoop argument still falls through
 * visit(ASTLoop) to handle. ExceptionThrowingASTNodeVisitor uses this by making handle throw
 * UnexpectedNodeException, so any node type its subclass does not override fails at once.
 */
package com.lanritec.platform.codegeneration.ast.nodes.visitors;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTAssignment;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTCallback;
import com.lanritec.platform.codegeneration.ast.nodes.ASTConstant;
import com.lanritec.platform.codegeneration.ast.nodes.ASTErrorNode;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExitLoop;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExtensionFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldAccess;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldRemove;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIf;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIfElse;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLet;
import com.lanritec.platform.codegeneration.ast.nodes.ASTListConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLocalFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLoop;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNullValue;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPageAccess;
import com.lanritec.platform.codegeneration.ast.nodes.ASTParamPageConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPlatformFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReference;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReturn;
import com.lanritec.platform.codegeneration.ast.nodes.ASTRuleCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTRuleReference;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTernaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTracePoint;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.nodes.ASTWithContextScope;
import com.lanritec.platform.codegeneration.ast.nodes.AbstractASTNode;

public abstract class DefaultActionASTNodeVisitor<V> implements ASTNodeVisitor<V> {

  /**
   * Its register call runs when this class initializes, separately from the interface's own
   * VERSION constant.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Receives every node that no subclass override intercepts; the argument keeps its runtime
   * class, so implementations can still test it with instanceof.
   */
  protected abstract V handle(ASTNode node);

  /**
   * Overriding this overload in a subclass does not redirect the others, because each of them
   * calls handle directly and not visit(ASTNode).
   */
  @Override
  public V visit(ASTNode node) {
    return handle(node);
  }


  @Override
  public V visit(AbstractASTNode node) {
    return handle(node);
  }

  /**
   * Each remaining overload repeats this pattern: the node is passed to handle as an ASTNode and
   * the returned value comes back unchanged.
   */
  @Override
  public V visit(ASTUnit node) {
    return handle(node);
  }

  @Override
  public V visit(ASTStatement node) {
    return handle(node);
  }

  @Override
  public V visit(ASTBlock node) {
    return handle(node);
  }

  @Override
  public V visit(ASTReturn node) {
    return handle(node);
  }

  @Override
  public V visit(ASTExpression node) {
    return handle(node);
  }

  @Override
  public V visit(ASTTranslatableExpression node) {
    return handle(node);
  }

  @Override
  public V visit(ASTBinaryOperation node) {
    return handle(node);
  }

  @Override
  public V visit(ASTUnaryOperation node) {
    return handle(node);
  }

  @Override
  public V visit(ASTRuleCall node) {
    return handle(node);
  }

  @Override
  public V visit(final ASTLet node) {
    return handle(node);
  }

  @Override
  public V visit(ASTBinding node) {
    return handle(node);
  }

  @Override
  public V visit(ASTPlatformFunctionCall node) {
    return handle(node);
  }

  @Override
  public V visit(ASTExtensionFunctionCall node) {
    // The explicit cast to ASTNode selects the same handle call that the other overloads use.
    return handle((ASTNode) node);
  }


  @Override
  public V visit(ASTConstant node) {
    return handle(node);
  }

  @Override
  public V visit(ASTErrorNode node) {
    // Error nodes also go to handle, so under ExceptionThrowingASTNodeVisitor they throw
    // UnexpectedNodeException unless a subclass overrides this overload.
    return handle((ASTNode) node);
  }


  @Override
  public V visit(ASTVariableDeclaration node) {
    return handle(node);
  }

  @Override
  public V visit(ASTParamPageConstructor node) {
    return handle(node);
  }

  @Override
  public V visit(ASTListConstructor node) {
    return handle(node);
  }


  @Override
  public V visit(ASTReference node) {
    return handle(node);
  }

  @Override
  public V visit(ASTRuleReference node) {
    return handle(node);
  }


  @Override
  public V visit(ASTFieldAccess node) {
    return handle(node);
  }

  @Override
  public V visit(ASTPageAccess node) {
    return handle(node);
  }

  @Override
  public V visit(ASTCallback node) {
    return handle(node);
  }

  @Override
  public V visit(ASTIfElse node) {
    return handle(node);
  }

  @Override
  public V visit(ASTIf node) {
    return handle(node);
  }

  @Override
  public V visit(ASTAssignment node) {
    return handle(node);
  }

  @Override
  public V visit(ASTTracePoint node) {
    return handle(node);
  }

  @Override
  public V visit(final ASTNullValue node) {
    return handle(node);
  }

  @Override
  public V visit(ASTTernaryOperation node) {
    return handle(node);
  }

  /**
   * A subclass that needs to look inside a context scope must override this overload; otherwise
   * the whole node, including its logic block, goes to handle as a single unit.
   */
  @Override
  public V visit(ASTWithContextScope node) {
    return handle(node);
  }

  @Override
  public V visit(ASTLocalFunctionCall node) {
    return handle(node);
  }

  @Override
  public V visit(final ASTFieldRemove node) {
    return handle(node);
  }

  /**
   * Loops and exit-loop nodes likewise reach handle unless overridden, so a visitor based on
   * ExceptionThrowingASTNodeVisitor that supports loops needs both overrides.
   */
  @Override
  public V visit(ASTLoop node) {
    return handle(node);
  }

  @Override
  public V visit(final ASTExitLoop node) {
    return handle(node);
  }
}
