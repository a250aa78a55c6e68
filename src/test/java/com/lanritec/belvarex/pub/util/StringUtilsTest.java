/*
 * Checks the string helpers for booleans, quoting, concatenation, query strings, packed decimals
 * and escaped search.
 */
package com.lanritec.belvarex.pub.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class StringUtilsTest
{
  @Test
  public void booleansAreReadFromTheDatabaseForms() {
    // Quotes and surrounding spaces are ignored, and nonzero numbers such as -1 and 2.5 read as
    // true.
    for (String yes : new String[] {"true", "Yes", "y", "on", "1", "-1", "\"Yes\"", " T ", "2.5"}) {
      assertTrue(yes, StringUtils.interpretBoolean(yes));
    }
    // Null, empty and zero in any form, such as 0.00, read as false.
    for (String no : new String[] {null, "", "false", "No", "off", "0", "f", "0.00"}) {
      assertFalse(no, StringUtils.interpretBoolean(no));
    }
  }

  @Test
  public void quotingWrapsAndUnquotingKeepsAnEscapedClosingQuote() {
    // Inner double quotes become single quotes inside the wrapping pair.
    assertEquals("\"a'b'c\"", StringUtils.quoteAndEscape("a\"b\"c"));
    assertEquals("abc", StringUtils.unquote(StringUtils.quote("abc")));
    // The input's closing quote follows a backslash, so it is kept as text and only the opening
    // quote is removed.
    assertEquals("abc\\\"", StringUtils.unquote("\"abc\\\""));
    assertEquals("", StringUtils.unquote("\"\""));
  }

  @Test
  public void concatenatingAnArraySkipsNullsAndAppliesTheCase() {
    assertEquals("Couldn't find Rule-Service-REST instance",
        StringUtils.concat(0, new Object[] { "Couldn't find Rule-Service-", null, "REST", " instance" }));
    assertEquals("ABC1", StringUtils.concat(StringUtils.UPPERCASE, new Object[] { "a", "b", "c", 1 }));
  }

  @Test
  public void queryStringValuesAreDecoded() {
    Map map = StringUtils.parseQueryString("subject=a+b&from=x%40y.com");
    // '+' decodes to a space and %40 decodes to '@'.
    assertEquals("a b", map.get("subject"));
    assertEquals("x@y.com", map.get("from"));
  }

  @Test
  public void aQueryStringEndingInAPercentSignKeepsIt() {
    assertEquals("100%", StringUtils.parseQueryString("rate=100%").get("rate"));
  }

  @Test
  public void packedDecimalsCarryTheSignInTheLastNibble() {
    byte[] packed = StringUtils.toPackedDecimal("-123", true, 3, 0);
    // -123 packs as the nibbles 1, 2 and 3, then the sign D for negative in the last nibble.
    assertArrayEquals(new byte[] {0x12, 0x3D}, packed);
    assertEquals("-123", StringUtils.fromPackedDecimal(packed));
    assertEquals("12.3", StringUtils.fromPackedDecimal(StringUtils.toPackedDecimal("123", false, 3, 0), 1));
  }

  @Test
  public void packedDecimalsKeepTheLeadingZerosTheDecimalsNeed() {
    // The nibbles 0, 0, 0 and 5 with sign C and two decimals give 0.05; the zero before the point
    // must be kept.
    assertEquals("0.05", StringUtils.fromPackedDecimal(new byte[] {0x00, 0x5C}, 2));
  }

  @Test
  public void escapedSearchEndsAtATrailingBackslash() {
    // A trailing backslash escapes nothing, and the search ends at -1 without reading past the
    // end.
    assertEquals(-1, StringUtils.indexOfEsc("ab\\", 'x', 0));
    assertEquals(-1, StringUtils.indexOfEsc(new StringBuffer("ab\\"), 'x', 0));
  }
}
