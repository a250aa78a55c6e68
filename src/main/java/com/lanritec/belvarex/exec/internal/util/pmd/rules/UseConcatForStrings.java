/*
 * A PMD rule that reports a + expression whose operands look like strings being joined. visit
 * reads each operand's primary prefix and the literal or name beneath it. A null literal on either
 * side is reported at once. Otherwise both sides must pass JavaAnalyzerHelper.hasName, expressions
 * inside initializer blocks are skipped, and flagLiteralComparisons or flagVariableComparisons
 * decides, first with the left operand leading and then with the sides swapped. Data is returned
 * unchanged on every path.
 */
package com.lanritec.belvarex.exec.internal.util.pmd.rules;

import net.sourceforge.pmd.AbstractRule;
import net.sourceforge.pmd.ast.ASTAdditiveExpression;
import net.sourceforge.pmd.ast.ASTInitializer;
import net.sourceforge.pmd.ast.SimpleNode;
import com.lanritec.belvarex.exec.external.util.pmd.JavaAnalyzerHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class UseConcatForStrings extends AbstractRule {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: UseConcatForStrings.java 0 2019-10-10 14:59:04Z - $");
  private static final LogHelper oLog;
  private static final String ERROR_MSG = "Use of + to concatenate Strings is not recommended. Use StringUtils.concat() instead.";

  public UseConcatForStrings() {
  }

  @Override
  public String getMessage() {
    return "Use of + to concatenate Strings is not recommended. Use StringUtils.concat() instead.";
  }

  public Object visit(ASTAdditiveExpression node, Object data) {
    if (node == null) {
      return data;
    } else {
      // Only children 0 and 1 are read, so this visit does not examine operands after the second.
      SimpleNode leftOperand = (SimpleNode) node.jjtGetChild(0);
      SimpleNode rightOperand = (SimpleNode) node.jjtGetChild(1);
      boolean isLiteralLeftOperand = false;
      boolean isLiteralRightOperand = false;
      boolean isNullLiteralLeftOperand = false;
      boolean isNullLiteralRightOperand = false;
      // A prefix such as this or super has no children; such an operand is neither a name nor a
      // literal.
      boolean hasLeftPrefixChild = leftOperand.jjtGetChild(0).jjtGetNumChildren() > 0;
      boolean hasRightPrefixChild = rightOperand.jjtGetChild(0).jjtGetNumChildren() > 0;
      isLiteralLeftOperand = hasLeftPrefixChild && JavaAnalyzerHelper.isLiteral(leftOperand.jjtGetChild(0).jjtGetChild(0));
      isLiteralRightOperand = hasRightPrefixChild && JavaAnalyzerHelper.isLiteral(rightOperand.jjtGetChild(0).jjtGetChild(0));
      // The null check looks one level further down, at the literal's own child. For s + null,
      // that child passes isNullLiteral and the node is reported without any name check.
      if (hasLeftPrefixChild && leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetNumChildren() > 0) {
        isNullLiteralLeftOperand = JavaAnalyzerHelper.isNullLiteral(leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0));
      }

      if (hasRightPrefixChild && rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetNumChildren() > 0) {
        isNullLiteralRightOperand = JavaAnalyzerHelper.isNullLiteral(rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0));
      }

      if (isNullLiteralLeftOperand || isNullLiteralRightOperand) {
        this.addViolation(data, node);
        return data;
      } else if (hasLeftPrefixChild && hasRightPrefixChild && JavaAnalyzerHelper.hasName(leftOperand.jjtGetChild(0), ((SimpleNode) leftOperand.jjtGetChild(0).jjtGetChild(0)).getImage())
          && JavaAnalyzerHelper.hasName(rightOperand.jjtGetChild(0), ((SimpleNode) rightOperand.jjtGetChild(0).jjtGetChild(0)).getImage())) {
        // Reaching here needs both operands to have a prefix child and to pass hasName with the
        // image of that child. Additions anywhere inside an initializer block are then never
        // reported.
        if (!node.getParentsOfType(ASTInitializer.class).isEmpty()) {
          return data;
        } else {
          // The left operand leads first: a literal left side goes to flagLiteralComparisons and
          // any other to flagVariableComparisons, each told whether the other side is a literal.
          // The first positive result reports the node and returns.
          if (isLiteralLeftOperand) {
            if (JavaAnalyzerHelper.flagLiteralComparisons(leftOperand, rightOperand, isLiteralRightOperand)) {
              this.addViolation(data, node);
              return data;
            }
          } else if (JavaAnalyzerHelper.flagVariableComparisons(leftOperand, rightOperand, isLiteralRightOperand)) {
            this.addViolation(data, node);
            return data;
          }

          // The same test is then run with the sides swapped, so a pair is reported if either
          // ordering is flagged.
          if (isLiteralRightOperand) {
            if (JavaAnalyzerHelper.flagLiteralComparisons(rightOperand, leftOperand, isLiteralLeftOperand)) {
              this.addViolation(data, node);
              return data;
            }
          } else if (JavaAnalyzerHelper.flagVariableComparisons(rightOperand, leftOperand, isLiteralLeftOperand)) {
            this.addViolation(data, node);
            return data;
          }

          return data;
        }
      } else {
        return data;
      }
    }
  }

  static {
    oLog = new LogHelper(UseConcatForStrings.class);
  }
}
