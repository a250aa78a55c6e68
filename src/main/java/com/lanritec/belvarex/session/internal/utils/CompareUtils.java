/*
 * Parses the trimmed operator text into an FUAUtil.C2VOp and passes both operands with it to
 * FUAUtil.compareTwoValues, boxing the answer into a Boolean.
 */
package com.lanritec.belvarex.session.internal.utils;

import com.lanritec.belvarex.priv.FUAUtil;

/**
 * Comparison of two values as the text of a UI condition gives them (an action's when
 * expression, say), with the operators of the rules ("==", "!=", "<", "IS GREATER THAN", ...).
 */
public final class CompareUtils
{
  private CompareUtils()
  {
  }

  /**
   * Compares as the generated rules do: as dates or times, numbers or text, whichever both values
   * read as.
   * @throws IllegalArgumentException for an operator that is not one of the comparison operators
   */
  public static Boolean compareValues(String aLeftOperand, String aOperator, String aRightOperand)
  {
    FUAUtil.C2VOp op = FUAUtil.C2VOp.getOperatorFor(aOperator.trim());
    // An operator text that getOperatorFor does not know comes back as null and is rejected here.
    // A null aOperator fails earlier, at trim.
    if (op == null)
    {
      throw new IllegalArgumentException("Unknown comparison operator: " + aOperator);
    }
    return Boolean.valueOf(FUAUtil.compareTwoValues(aLeftOperand, op, aRightOperand));
  }
}
