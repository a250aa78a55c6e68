package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Locale;

import org.junit.Test;

/**
 * The request that a stream run without a browser sees.
 */
public class NonInteractiveStreamRequestImplTest {

  @Test
  public void localesYieldTheDefaultLocaleOnce() {
    Enumeration locales = new NonInteractiveStreamRequestImpl().getLocales();

    assertTrue(locales.hasMoreElements());
    assertEquals(Locale.getDefault(), locales.nextElement());
    assertFalse(locales.hasMoreElements());
  }
}
