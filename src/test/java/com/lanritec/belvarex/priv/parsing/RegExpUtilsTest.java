/*
 * Escapes regular expression metacharacters in place in a StringBuilder and compiles the result.
 * The original text must match, and a string differing only where the dot was must not.
 */
package com.lanritec.belvarex.priv.parsing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Text escaped for a regular expression matches itself and nothing else.
 */
public class RegExpUtilsTest
{
  @Test
  public void escapedTextWithADotAndALineBreakMatchesOnlyItself() {
    StringBuilder text = new StringBuilder("1.5 kg\nnet");
    RegExpUtils.escapeRegExpCharacters(text);
    Pattern pattern = Pattern.compile(text.toString());

    assertTrue(pattern.matcher("1.5 kg\nnet").matches());
    // "115" would match if the dot were left as a wildcard.
    assertFalse(pattern.matcher("115 kg\nnet").matches());
  }
}
