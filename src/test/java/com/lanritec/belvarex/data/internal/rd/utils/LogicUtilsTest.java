/*
 * Makes one call to the static removal method on a logic string with a negated operand.
 */
package com.lanritec.belvarex.data.internal.rd.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The filter logic of a report after one of its filters is taken out. */
public class LogicUtilsTest
{
  @Test
  public void removingANegatedFilterLeavesNoDanglingOperator()
  {
    // Removing B also takes away the AND NOT in front of it, and the leading space stays in the
    // expected result.
    assertEquals(" A", LogicUtils.removeTokenFromExpression("A AND NOT B", "B"));
  }
}
