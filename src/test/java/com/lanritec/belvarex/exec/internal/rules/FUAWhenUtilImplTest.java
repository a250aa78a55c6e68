/*
 * Checks that FUAWhenUtilImpl.breakUpComparison splits a comparison that ends at its operator into
 * the left side, the operator and an empty right side.
 */
package com.lanritec.belvarex.exec.internal.rules;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FUAWhenUtilImplTest
{
  /** A comparison that ends at its "=" or "<" is split with an empty right side. */
  @Test
  public void comparisonEndingAtItsOperatorHasAnEmptyRightSide()
  {
    FUAWhenUtilImpl util = FUAWhenUtilImpl.getInstance();
    assertArrayEquals(new String[] { "a", "=", "" }, util.breakUpComparison("a="));
    // The space before "<" is not part of the left side, which comes back as "a".
    assertArrayEquals(new String[] { "a", "<", "" }, util.breakUpComparison("a <"));
  }
}
