/*
 * A PMD rule that reports compound assignments such as s += t that build strings. visit handles
 * statement expressions with more than two children, expecting the target, an AssignmentOperator
 * node and the assigned expression in that order. It marks the right side as literal through the
 * local isLiteral and, when both prefixes have children, requires both to pass the local hasName.
 * Outside initializer blocks, JavaAnalyzerHelper's flag methods decide, first with the target
 * leading and then with the right side leading.
 */
package com.lanritec.belvarex.exec.internal.util.pmd.rules;

import net.sourceforge.pmd.AbstractRule;
import net.sourceforge.pmd.ast.ASTAssignmentOperator;
import net.sourceforge.pmd.ast.ASTInitializer;
import net.sourceforge.pmd.ast.ASTLiteral;
import net.sourceforge.pmd.ast.ASTName;
import net.sourceforge.pmd.ast.ASTStatementExpression;
import net.sourceforge.pmd.ast.ASTUnaryExpression;
import net.sourceforge.pmd.ast.Node;
import net.sourceforge.pmd.ast.SimpleNode;
import com.lanritec.belvarex.exec.external.util.pmd.JavaAnalyzerHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class UseConcatforCmpdAssignment extends AbstractRule {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: UseConcatforCmpdAssignment.java 0 2019-10-10 14:59:04Z - $");
  private static final LogHelper oLog;
  private static final String ERROR_MSG = "Use of += to concatenate Strings is not recommended. Use StringUtils.concat() instead.";
  private static final String TYPE_ASSIGNMENT = "AssignmentOperator";

  public UseConcatforCmpdAssignment() {
  }

  @Override
  public String getMessage() {
    return "Use of += to concatenate Strings is not recommended. Use StringUtils.concat() instead.";
  }

  private boolean isLiteral(Node n) {
    // This is also true when the node two levels above n is an ASTUnaryExpression, so a right side
    // nested under a unary expression is treated like a literal.
    return n instanceof ASTLiteral || n.jjtGetParent().jjtGetParent() instanceof ASTUnaryExpression;
  }

  private boolean hasName(Node n, String Imagetype) {
    return n.jjtGetNumChildren() > 0 && (n.jjtGetChild(0) instanceof ASTName || n.jjtGetChild(0) instanceof ASTLiteral);
  }

  public Object visit(ASTStatementExpression node, Object data) {
    if (node == null) {
      return data;
    } else if (node.jjtGetNumChildren() > 2) {
      // Child 1 must print as "AssignmentOperator" and be compound, so plain = and other
      // statements return early. A null child 1 skips both checks.
      if (node.jjtGetChild(1) != null) {
        if (!node.jjtGetChild(1).toString().equals("AssignmentOperator")) {
          return data;
        }

        ASTAssignmentOperator operator = (ASTAssignmentOperator) node.jjtGetChild(1);
        if (!operator.isCompound()) {
          return data;
        }
      }

      SimpleNode leftOperand = (SimpleNode) node.jjtGetChild(0);
      // The target is child 0 itself, while the right side is taken from inside child 2, the
      // assigned expression.
      SimpleNode rightOperand = (SimpleNode) node.jjtGetChild(2).jjtGetChild(0);
      boolean isLiteralRightOperand = false;
      SimpleNode leftPrimaryPrefix = null;
      leftPrimaryPrefix = (SimpleNode) leftOperand.jjtGetChild(0);
      SimpleNode rightPrimaryPrefix = null;
      if ((rightPrimaryPrefix = (SimpleNode) rightOperand.jjtGetChild(0)) != null && rightPrimaryPrefix.jjtGetNumChildren() != 0) {
        isLiteralRightOperand = this.isLiteral(rightPrimaryPrefix.jjtGetChild(0));
      }

      // The name check applies only when both prefixes have children; if either has none, the
      // statement goes straight on to the initializer and flag checks.
      if (leftPrimaryPrefix != null && leftPrimaryPrefix.jjtGetNumChildren() != 0 && rightPrimaryPrefix != null && rightPrimaryPrefix.jjtGetNumChildren() != 0) {
        if (!this.hasName(leftPrimaryPrefix, ((SimpleNode) leftPrimaryPrefix.jjtGetChild(0)).getImage()) || !this.hasName(rightPrimaryPrefix, ((SimpleNode) rightPrimaryPrefix.jjtGetChild(0)).getImage())) {
          return data;
        }
      }

      // Compound assignments inside an initializer block are never reported.
      if (!node.getParentsOfType(ASTInitializer.class).isEmpty()) {
        return data;
      } else {
        // This first call passes the right side's literal status. The swapped calls below pass
        // false for the target, and a literal right side is checked with flagLiteralComparisons
        // instead.
        if (JavaAnalyzerHelper.flagVariableComparisons(leftOperand, rightOperand, isLiteralRightOperand)) {
          this.addViolation(data, node);
          return data;
        } else {
          if (isLiteralRightOperand) {
            if (JavaAnalyzerHelper.flagLiteralComparisons(rightOperand, leftOperand, false)) {
              this.addViolation(data, node);
              return data;
            }
          } else if (JavaAnalyzerHelper.flagVariableComparisons(rightOperand, leftOperand, false)) {
            this.addViolation(data, node);
            return data;
          }

          return data;
        }
      }
    } else {
      return data;
    }
  }

  static {
    oLog = new LogHelper(UseConcatforCmpdAssignment.class);
  }
}
