/*
 * Checks the two sections of CodeBufferImpl. After mark and focusOnSupport, code goes to the
 * support section, and acceptToMark and restoreFocus leave the primary code as it was before the
 * switch.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The code buffer that assemblers write generated code into.
 */
public class CodeBufferImplTest {

  @Test
  public void supportFocusAcceptedToMarkRestoresThePrimaryCode() {
    CodeBufferImpl buffer = new CodeBufferImpl();
    buffer.addCode("a");
    buffer.mark();
    buffer.addCode("b");
    buffer.focusOnSupport();
    buffer.addCode("s");
    buffer.acceptToMark();
    buffer.restoreFocus();

    assertEquals("ab", buffer.getPrimaryCode().toString());
    // getAndReleaseSupport returns only the text written while support had focus.
    assertEquals("s", buffer.getAndReleaseSupport());
  }
}
