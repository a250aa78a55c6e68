/*
 * Checks that ConfigFinder.decode turns the percent-encoded UTF-8 bytes of a path into a single
 * character.
 */
package com.lanritec.belvarex.priv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigFinderTest
{
  @Test
  public void decodesAMultiByteCharacterFromItsEncodedBytes() {
    assertEquals("/opt/caf\u00e9/prconfig.xml", ConfigFinder.decode("/opt/caf%C3%A9/prconfig.xml", "UTF-8"));
  }
}
