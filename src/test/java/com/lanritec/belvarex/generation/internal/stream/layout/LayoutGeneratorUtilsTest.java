/*
 * Checks that pzCSSAddpx adds px to bare numbers in CSS while keeping backslash escapes and $
 * characters exactly as written.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LayoutGeneratorUtilsTest {

  @Test
  public void cssWithBackslashOrDollarIsKeptAsWritten() {
    assertEquals(".x{font: 12px \"\\5B8B\\4F53\";}",
        LayoutGeneratorUtils.pzCSSAddpx(".x{font: 12 \"\\5B8B\\4F53\";}"));
    // Here 4 gains px while 0 stays without a unit.
    assertEquals(".x{background: url(img/$icon.png) 0 4px;}",
        LayoutGeneratorUtils.pzCSSAddpx(".x{background: url(img/$icon.png) 0 4;}"));
  }
}
