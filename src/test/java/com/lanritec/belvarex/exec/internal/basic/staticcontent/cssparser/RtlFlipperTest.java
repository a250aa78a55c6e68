/*
 * Checks that RtlFlipper.flip turns a property and its value into one declaration, with the spaces
 * after the commas of a color function removed.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RtlFlipperTest
{
  /** A color function written with spaces after its commas stays whole in the right-to-left style sheet. */
  @Test
  public void colorWithSpacedCommasStaysWhole()
  {
    // The spaced value rgba(0, 0, 0, 0.5) comes back without its spaces and with a closing
    // semicolon.
    assertEquals("border-color:rgba(0,0,0,0.5);", RtlFlipper.flip("border-color", "rgba(0, 0, 0, 0.5)"));
  }
}
