/*
 * Checks that pzGetHexfromHSLValue reads an hsla string with percent signs: hue 120, full
 * saturation and half lightness give pure green.
 */
package com.lanritec.belvarex.generation.internal.skin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Colour conversions used by the skin generators.
 */
public class SkinUtilitiesTest {

  @Test
  public void hslaColourWithPercentagesConvertsToHex() {
    assertEquals("#00FF00", SkinUtilities.pzGetHexfromHSLValue("hsla(120, 100%, 50%, 1)"));
  }
}
