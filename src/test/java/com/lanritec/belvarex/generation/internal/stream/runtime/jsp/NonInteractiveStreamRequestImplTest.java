/*
 * Exercises NonInteractiveStreamRequestImpl directly, with PegaAPI and its thread mocked where
 * initialize needs them.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Enumeration;
import java.util.Locale;

import org.junit.Test;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * The request that a stream run without a browser sees.
 */
public class NonInteractiveStreamRequestImplTest {

  @Test
  public void localesYieldTheDefaultLocaleOnce() {
    // A request made with the default constructor and never initialized still answers getLocales.
    Enumeration locales = new NonInteractiveStreamRequestImpl().getLocales();

    // Exactly one element, the JVM's default locale, and then the enumeration is empty.
    assertTrue(locales.hasMoreElements());
    assertEquals(Locale.getDefault(), locales.nextElement());
    assertFalse(locales.hasMoreElements());
  }

  @Test
  public void creatingTheSessionAfterInitializeKeepsTheStreamAttributes() {
    IPRThread thread = mock(IPRThread.class);
    PegaAPI pega = mock(PegaAPI.class);
    // initialize gets the thread from PegaAPI, so the mock returns an IPRThread whose calls can be
    // counted.
    when(pega.getThread()).thenReturn(thread);
    NonInteractiveStreamRequestImpl request = new NonInteractiveStreamRequestImpl();
    request.initialize(pega);

    // Runs after initialize; if getSession(true) also cleared the thread's stream attributes, the
    // count below would be two.
    request.getSession(true);

    // Cleared once, by initialize only.
    verify(thread, times(1)).clearNonInteractiveStreamAttributes();
  }

  @Test
  public void utf8IsAcceptedInLowerCase() throws Exception {
    // Passes as long as no exception is thrown, so the lower-case name must be accepted as UTF-8.
    new NonInteractiveStreamRequestImpl().setCharacterEncoding("utf-8");
  }
}
