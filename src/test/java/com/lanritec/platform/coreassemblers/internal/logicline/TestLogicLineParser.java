/*
 * Checks the logic line of a when rule. LogicLineParserImpl reads a line into a result holding its
 * labels, upper-cased in order of first appearance, and refuses malformed lines with
 * UnsupportedOperationException. RecursiveDescentLogicLineParser then maps each label to its
 * condition and builds a tree. The text helper prints that tree with every operation in
 * parentheses, so the tests can check precedence and grouping.
 */
package com.lanritec.platform.coreassemblers.internal.logicline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnaryOperation;
import com.lanritec.platform.coreassemblers.when.LogicLineResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The logic line of a when rule: the labels it names, the lines it refuses, and the condition tree the when
 * rule's parser builds from it.
 */
public class TestLogicLineParser {

  @Test
  public void labelsOfALogicLine() {
    // Lower-case labels come back upper-cased, and the mixed label B2 is kept whole.
    LogicLineResult result = new LogicLineParserImpl().parseExpression("(a and B2) or not c");
    assertEquals(Arrays.asList("A", "B2", "C"), result.getLabels());
  }

  @Test
  public void malformedLinesAreRefused() {
    // The cases are two labels with no operator, an operator with no right side, and an unclosed
    // parenthesis.
    for (String line : new String[] {"A B", "A AND", "(A OR B"}) {
      try {
        new LogicLineParserImpl().parseExpression(line);
        fail(line);
      } catch (UnsupportedOperationException expected) {
      }
    }
  }

  @Test
  public void oneParserReadsSeveralLines() {
    LogicLineParserImpl parser = new LogicLineParserImpl();
    parser.parseExpression("A AND B");
    // The second parse must not carry labels over from the first, so a parser can be reused line
    // by line.
    assertEquals(Arrays.asList("C"), parser.parseExpression("c").getLabels());
  }

  /** The tree as text: each label's condition, operators by name, every operation in parentheses. */
  private static String text(ASTExpression aNode) {
    if (aNode instanceof ASTBinaryOperation) {
      ASTBinaryOperation op = (ASTBinaryOperation) aNode;
      return "(" + text(op.getLeftExpression()) + " " + op.getOperator() + " " + text(op.getRightExpression()) + ")";
    }
    if (aNode instanceof ASTUnaryOperation) {
      ASTUnaryOperation op = (ASTUnaryOperation) aNode;
      return "(" + op.getOperator() + " " + text(op.getExpression()) + ")";
    }
    // Anything that is neither a binary nor a unary operation must be a leaf holding a condition's
    // text; any other node type fails the cast.
    return ((ASTTranslatableExpression) aNode).getExpression();
  }

  private static String tree(String aLine) {
    Map<String, String> conditions = new HashMap<String, String>();
    conditions.put("A", ".a > 1");
    conditions.put("B", ".b == 2");
    conditions.put("C", ".c");
    // Labels are replaced by the conditions in the map, so "A" prints as ".a > 1"; the third
    // argument is left null.
    return text(new RecursiveDescentLogicLineParser(new LogicLineParserImpl().parseExpression(aLine), conditions, null).build());
  }

  @Test
  public void theConditionTreeKeepsPrecedenceAndGrouping() {
    // AND binds tighter than OR and NOT tighter than AND, so this reads as A OR (B AND (NOT C)).
    assertEquals("(.a > 1 OR (.b == 2 AND (NOT .c)))", tree("A or B and not C"));
    // The symbols || and && are read as OR and AND, and parentheses override precedence.
    assertEquals("((.a > 1 OR .b == 2) AND .c)", tree("(a || b) && c"));
    // Operators of equal rank group from the left, so A AND B AND C nests as ((A AND B) AND C)
    // before the OR.
    assertEquals("(((.a > 1 AND .b == 2) AND .c) OR .a > 1)", tree("A AND B AND C OR A"));
    assertEquals("(NOT (NOT .a > 1))", tree("NOT NOT A"));
  }
}
