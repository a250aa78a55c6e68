/*
 * Checks that getHighlightValue escapes the backslash and quote inside a quoted literal again, so
 * the result stays one Java string.
 */
package com.lanritec.belvarex.generation.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The runtime helpers of generated controls.
 */
public class ControlRuntimeUtilitiesImplTest {

  @Test
  public void literalHighlightWithAQuoteStaysOneJavaString() {
    assertEquals("\"a\\\\\\\"b\"", new ControlRuntimeUtilitiesImpl().getHighlightValue("\"a\\\"b\""));
  }
}
