/*
 * Parses source text with new Stream(source, false) and inspects getParsed and getDiagnostics.
 */
package com.lanritec.belvarex.generation.internal.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Parsing of stream source into its directives.
 */
public class StreamTest
{
  /**
   * The timeout turns a parse that never ends on unterminated input into a failure instead of a
   * hang. The open lookup is still the first parsed item, and a diagnostic is reported.
   */
  @Test(timeout = 10000)
  public void aLookupLeftOpenAtTheEndOfTheSourceEndsTheParse() {
    Stream stream = new Stream("{lookup Name in Codes", false);
    assertTrue(stream.getParsed().get(0) instanceof Stream.Lookup);
    assertTrue(stream.getDiagnostics().length > 0);
  }

  @Test
  public void aUrlWithALeadingOptionHasThatOptionAndNoAction() {
    // The only word after url is frame, so it sets mOptions and leaves mAction null.
    Stream.URL url = (Stream.URL) new Stream("{url frame}", false).getParsed().get(0);
    assertEquals(Stream.URL_FRAME, url.mOptions);
    assertNull(url.mAction);
  }
}
