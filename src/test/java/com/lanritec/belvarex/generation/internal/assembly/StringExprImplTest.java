/*
 * Checks that text appended to a freshly made, empty expression becomes one quoted Java literal
 * with its inner quotes escaped.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * String expressions that the code generator builds.
 */
public class StringExprImplTest {

  @Test
  public void textAppendedToAnEmptyExpressionBecomesItsLiteral() {
    StringExprImpl expression = new StringExprImpl(null);
    expression.makeExpression();

    expression.appendString("say \"hi\"");

    assertEquals("\"say \\\"hi\\\"\"", expression.getExpression());
  }
}
