/*
 * Flags == and != comparisons whose operands the helper checks judge to be Strings. visit first
 * strips parentheses from each operand, then from each operand's prefix, and decides whether each
 * side is a literal. It then skips comparisons rejected by PRJavaAnalyzerHelper.hasName or found
 * inside initializer blocks. Finally it hands each side in turn to PRJavaAnalyzerHelper's literal
 * or variable check, and the first check that fires adds a violation on the equality node.
 */
package com.lanritec.belvarex.exec.internal.util.pmd.rules;

import net.sourceforge.pmd.AbstractRule;
import net.sourceforge.pmd.ast.ASTEqualityExpression;
import net.sourceforge.pmd.ast.ASTExpression;
import net.sourceforge.pmd.ast.ASTInitializer;
import net.sourceforge.pmd.ast.ASTLiteral;
import net.sourceforge.pmd.ast.ASTPrimaryExpression;
import net.sourceforge.pmd.ast.ASTUnaryExpression;
import net.sourceforge.pmd.ast.Node;
import net.sourceforge.pmd.ast.SimpleNode;
import com.lanritec.belvarex.exec.external.util.pmd.PRJavaAnalyzerHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This rule flags equality comparisons of Strings that should use String.equals() instead.
 * 
 */
public class CompareStringsWithEquals extends AbstractRule
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: CompareStringsWithEquals.java 0 2019-10-10 14:59:04Z - $");

  private static final LogHelper  oLog = new LogHelper(CompareStringsWithEquals.class);

  private static final String ERROR_MSG = "Use String.equals() to compare Strings.";

  /**
   * Returns the same fixed text for every violation this rule adds.
   */
  public String getMessage()
  {
    return ERROR_MSG;
  }

  private boolean isLiteral(Node n)
  {
    // An operand inside a unary expression, such as -1, is also treated as literal; the node needs
    // at least two parent levels.
    return (n instanceof ASTLiteral) || (n.jjtGetParent().jjtGetParent() instanceof ASTUnaryExpression);
  }
  
  public static boolean isExpression(Node n)
  {
    return (n instanceof ASTExpression);
  }

  public static boolean isPrimaryExpression(Node n)
  {
    return (n instanceof ASTPrimaryExpression);
  }
  
  /**
   * Operands are read as the node's first two children, so only the first two operands of the
   * expression are inspected.
   */
  public Object visit(ASTEqualityExpression node, Object data)
  {
    // Like every later return, this one ends the visit without calling super.visit.
    if(node == null)
    {
      return data;
    }
    
    SimpleNode leftOperand = null;
    SimpleNode rightOperand = null;
    
    // first remove unnessesary "SubExpression" nodes
    leftOperand = (SimpleNode)node.jjtGetChild(0);
    // Steps through parentheses around the operand until a primary expression is reached, so ((s))
    // == t is compared as s == t.
    while(leftOperand.jjtGetChild(0).jjtGetNumChildren() > 0 && isExpression(leftOperand.jjtGetChild(0).jjtGetChild(0)))
    {
      // If the inner expression's first child is not a primary expression, the operand first moves
      // down one level, so the three-step descent below starts one node deeper.
      if(!isPrimaryExpression(leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0)))
      {
        leftOperand = (SimpleNode)leftOperand.jjtGetChild(0);
      }
      leftOperand = (SimpleNode)leftOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0); 
    }
    
    rightOperand = (SimpleNode)node.jjtGetChild(1);
    // Mirrors the left-operand loop, so both sides reach the same depth before the prefixes are
    // read.
    while(rightOperand.jjtGetChild(0).jjtGetNumChildren() > 0 && isExpression(rightOperand.jjtGetChild(0).jjtGetChild(0)))
    {
      if(!isPrimaryExpression(rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0)))
      {
        rightOperand = (SimpleNode)rightOperand.jjtGetChild(0);
      }
      rightOperand = (SimpleNode)rightOperand.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0); 
    }
    
    boolean isLiteralLeftOperand = false;
    boolean isLiteralRightOperand = false;
    SimpleNode leftPrimaryPrefix = null;
    
    // A prefix with no children skips this block, leaving the literal flag false and the prefix as
    // found.
    if((leftPrimaryPrefix = (SimpleNode)leftOperand.jjtGetChild(0)) != null &&
        leftPrimaryPrefix.jjtGetNumChildren() != 0)
    {
      // A second unwrapping at the prefix level catches parentheses that the operand loop did not
      // remove, using the same one-level step rule.
      while(isExpression(leftPrimaryPrefix.jjtGetChild(0)))
      {
        if(!isPrimaryExpression(leftPrimaryPrefix.jjtGetChild(0).jjtGetChild(0)))
        {
          leftPrimaryPrefix = (SimpleNode)leftPrimaryPrefix.jjtGetChild(0);
        }
        leftPrimaryPrefix = (SimpleNode)leftPrimaryPrefix.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0); 
      }
      // Only the prefix's first child decides literal-ness, so "a" + b counts as literal only if
      // that child passes isLiteral.
      isLiteralLeftOperand = isLiteral(leftPrimaryPrefix.jjtGetChild(0));
    }
    
    SimpleNode rightPrimaryPrefix = null;
    
    if((rightPrimaryPrefix = (SimpleNode)rightOperand.jjtGetChild(0)) != null &&
        rightPrimaryPrefix.jjtGetNumChildren() != 0)
    {
      while(isExpression(rightPrimaryPrefix.jjtGetChild(0)))
      {
        if(!isPrimaryExpression(rightPrimaryPrefix.jjtGetChild(0).jjtGetChild(0)))
        {
          rightPrimaryPrefix = (SimpleNode)rightPrimaryPrefix.jjtGetChild(0);
        }
        rightPrimaryPrefix = (SimpleNode)rightPrimaryPrefix.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0); 
      }
      isLiteralRightOperand = isLiteral(rightPrimaryPrefix.jjtGetChild(0));
    }
   
    // When both sides have a name, the comparison is skipped unless PRJavaAnalyzerHelper.hasName
    // accepts each side.
    if(leftPrimaryPrefix != null && leftPrimaryPrefix.jjtGetNumChildren() != 0 &&
       rightPrimaryPrefix != null && rightPrimaryPrefix.jjtGetNumChildren() != 0)
    {
      // The name handed to hasName is the image of the prefix's first child, which may be null for
      // nodes without an image.
      if(!PRJavaAnalyzerHelper.hasName(leftPrimaryPrefix,(((SimpleNode) leftPrimaryPrefix.jjtGetChild(0)).getImage())) ||
         !PRJavaAnalyzerHelper.hasName(rightPrimaryPrefix,(((SimpleNode) rightPrimaryPrefix.jjtGetChild(0)).getImage())))
      {
        return data;
      }
    }
    
    // Comparisons inside initializer blocks are never flagged.
    if(!node.getParentsOfType(ASTInitializer.class).isEmpty())
    {
        return data;
    }
    // Each side is checked as the first operand, then the other, and the first check that fires
    // adds one violation and returns, so a comparison is reported at most once.
    if(isLiteralLeftOperand)
    {
      // With a literal on the left, the literal check gets the literal side first, the other side
      // second, and whether that other side is also a literal.
      if(PRJavaAnalyzerHelper.flagLiteralComparisons(leftOperand,rightOperand,isLiteralRightOperand))
      {
        addViolation(data,node);
        return data;
      }
    }
    else
    {
      if(PRJavaAnalyzerHelper.flagVariableComparisons(leftOperand,rightOperand,isLiteralRightOperand))
      {
        addViolation(data,node);
        return data;
      }
    }
    // This second pass runs only when the first check did not fire, so a comparison such as s ==
    // "x" can still be caught from the right-hand literal.
    if(isLiteralRightOperand)
    {
      if(PRJavaAnalyzerHelper.flagLiteralComparisons(rightOperand,leftOperand,isLiteralLeftOperand))
      {
        addViolation(data,node);
        return data;
      }
    }
    else
    {
      if(PRJavaAnalyzerHelper.flagVariableComparisons(rightOperand,leftOperand,isLiteralLeftOperand))
      {
        addViolation(data,node);
        return data;
      }
    }
    // Neither pass fired, so the comparison is left unreported.
    return data;
  }
}
