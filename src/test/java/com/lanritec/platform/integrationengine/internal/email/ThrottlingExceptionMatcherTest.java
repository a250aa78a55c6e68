/*
 * Stubs the dynamic setting that supplies extra throttling patterns, then checks isMatching on
 * exceptions and getParseBackoffTime on message text for four cases: a setting pattern, a built-in
 * pattern with a number, a built-in pattern without one, and an error that matches nothing.
 */
package com.lanritec.platform.integrationengine.internal.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;

import org.junit.Test;

/**
 * An e-mail server's error is throttling when a pattern of the integration engine's setting
 * matches it, else when a built-in pattern does; the first group of the matching pattern is the
 * backoff time.
 */
public class ThrottlingExceptionMatcherTest {

  @Test
  public void theSettingsPatternsComeBeforeTheBuiltInOnes() {
    SystemSettings settings = mock(SystemSettings.class);
    when(settings.getDynamic("Pega-IntegrationEngine", "email/throttlingPattern"))
        .thenReturn("[(|Retry after (\\d+) ms");
    ThrottlingExceptionMatcher matcher = new ThrottlingExceptionMatcher(settings);

    assertTrue(matcher.isMatching(new Exception("421 Retry after 750 ms")));
    // The 750 comes from the (\d+) group of the setting's "Retry after" pattern.
    assertEquals(750, matcher.getParseBackoffTime("421 Retry after 750 ms"));
    assertEquals(500, matcher.getParseBackoffTime("Backoff Time: 500 millisecond"));
    assertTrue(matcher.isMatching(new Exception("A3 BAD User is authenticated but not connected")));
    // This error counts as throttling, but no number is parsed from it, so the backoff time is -1.
    assertEquals(-1, matcher.getParseBackoffTime("A3 BAD User is authenticated but not connected"));
    assertFalse(matcher.isMatching(new Exception("550 Mailbox unavailable")));
  }
}
