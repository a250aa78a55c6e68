/*
 * Checks locale formatting with and without grouping, rounding set for a single call, and
 * localized parsing.
 */
package com.lanritec.belvarex.pub.util;

import static org.junit.Assert.assertEquals;

import java.math.RoundingMode;

import org.junit.Test;

public class PRNumberFormatTest
{
  @Test
  public void decimalsAreGroupedAndRoundedToTheDigitsAsked() {
    assertEquals("1,234.50", PRNumberFormat.format("en_US", PRNumberFormat.DEFAULT_DECIMAL, true, null, 2, 1234.5));
    assertEquals("1234.50", PRNumberFormat.format("en_US", PRNumberFormat.DEFAULT_DECIMAL, false, null, 2, 1234.5));
    // Rounding 2.5 to zero digits: HALF_UP gives 3, while HALF_EVEN gives the even neighbour 2.
    assertEquals("3", PRNumberFormat.format("en_US", PRNumberFormat.DEFAULT_DECIMAL, true, null, 0, 2.5, RoundingMode.HALF_UP));
    assertEquals("2", PRNumberFormat.format("en_US", PRNumberFormat.DEFAULT_DECIMAL, true, null, 0, 2.5, RoundingMode.HALF_EVEN));
  }

  @Test
  public void aRoundingModeHoldsForItsOwnCallOnly() {
    assertEquals("3", PRNumberFormat.format("en_US", PRNumberFormat.DEFAULT_DECIMAL, true, null, 0, 2.5, RoundingMode.HALF_UP));
    // Right after a HALF_UP call, the call without a mode gives 2, so the mode did not carry over.
    assertEquals("2", PRNumberFormat.format("en_US", PRNumberFormat.DEFAULT_DECIMAL, true, null, 0, 2.5));
  }

  @Test
  public void localizedNumbersAreParsedWithTheLocaleSeparators() {
    assertEquals(1234.5, PRNumberFormat.parseLocalizedAsDouble("en_US", "1,234.5"), 0);
    // The German locale swaps the separators: '.' groups digits and ',' marks decimals.
    assertEquals(1234.5, PRNumberFormat.parseLocalizedAsDouble("de_DE", "1.234,5"), 0);
    assertEquals(1234, PRNumberFormat.parseLocalizedAsInteger("en_US", "1,234"));
    // An empty string parses as 0 rather than throwing.
    assertEquals(0, PRNumberFormat.parseLocalizedAsInteger("en_US", ""));
  }
}
