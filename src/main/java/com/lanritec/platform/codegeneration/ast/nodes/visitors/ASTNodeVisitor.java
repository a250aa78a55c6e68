/*
 * Declares one visit overload per AST node type, each returning a value of the visitor's type V,
 * so the same traversal scheme can produce any kind of result. Java chooses between these
 * overloads by the argument's declared type, not its runtime class. Passing a reference typed
 * ASTNode always reaches visit(ASTNode), and a specific overload runs only when the caller's
 * expression has that specific type. DefaultActionASTNodeVisitor implements every method here by
 * forwarding to a single handler.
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

/**
 * The visitor interface.
 *
 * @param <V> The generated value type for the specific visitor.
 */
public interface ASTNodeVisitor<V> {

  /**
   * Interface fields are implicitly public, static and final, so this constant is shared by every
   * implementer; the register call runs when the interface is initialized.
   */
  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Reached for any argument whose static type is ASTNode, whatever node it holds at runtime.
   */
  V visit(ASTNode node);

  V visit(AbstractASTNode node);

  /**
   * ASTUnit values come from ASTUnitBuilder's factories.
   */
  V visit(ASTUnit node);

  V visit(ASTStatement node);

  V visit(ASTBlock node);

  V visit(ASTReturn node);

  V visit(ASTExpression node);

  V visit(ASTTranslatableExpression node);

  V visit(ASTBinaryOperation node);

  V visit(ASTUnaryOperation node);

  V visit(ASTRuleCall node);

  V visit(ASTBinding node);

  V visit(ASTLet node);

  V visit(ASTPlatformFunctionCall node);

  V visit(ASTExtensionFunctionCall node);


  V visit(ASTConstant node);

  V visit(ASTErrorNode node);


  V visit(ASTVariableDeclaration node);

  V visit(ASTParamPageConstructor node);

  V visit(ASTListConstructor node);


  V visit(ASTReference node);

  V visit(ASTRuleReference node);


  V visit(ASTFieldAccess node);

  V visit(ASTPageAccess node);

  V visit(ASTCallback node);

  V visit(ASTIfElse node);

  V visit(ASTIf node);

  V visit(ASTAssignment node);

  V visit(ASTTracePoint node);

  V visit(ASTNullValue node);
  
  /**
   * ASTWithContextScope values come from ASTWithContextScopeBuilder's factories.
   */
  V visit(ASTWithContextScope node);

  V visit(ASTTernaryOperation node);

  V visit(ASTLocalFunctionCall node);

  V visit(ASTFieldRemove node);

  /**
   * Adding a node type means adding an overload here and in DefaultActionASTNodeVisitor; otherwise
   * each concrete visitor must implement it itself.
   */
  V visit(ASTLoop node);

  V visit(ASTExitLoop node);
}
