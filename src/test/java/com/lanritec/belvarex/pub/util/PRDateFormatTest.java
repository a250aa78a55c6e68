/*
 * Checks formatting and parsing of the internal GMT forms, the XSD forms and locale dates against
 * one fixed instant.
 */
package com.lanritec.belvarex.pub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class PRDateFormatTest
{
  // 2024-02-29 13:45:07.089 GMT
  static final long LEAP_DAY = 1709214307089L;

  @Test
  public void internalFormsAreGmtAndRoundTrip() {
    Date date = new Date(LEAP_DAY);
    assertEquals("20240229T134507.089 GMT", PRDateFormat.formatInternalDateTime(date));
    assertEquals("20240229", PRDateFormat.formatInternalDate(date));
    assertEquals("134507", PRDateFormat.formatInternalTime(date));
    assertEquals(LEAP_DAY, PRDateFormat.parseIDTtoLong("20240229T134507.089 GMT"));
    // Without milliseconds the parse lands 89 ms before the instant, at .000.
    assertEquals(LEAP_DAY - 89, PRDateFormat.parseInternalDateTime("20240229T134507").getTime());
  }

  @Test
  public void malformedInternalValuesAreNoDate() {
    // Malformed values give Long.MIN_VALUE; the fraction must be exactly three digits.
    assertEquals(Long.MIN_VALUE, PRDateFormat.parseIDTtoLong("2024-02-29T13:45:07"));
    assertEquals(Long.MIN_VALUE, PRDateFormat.parseIDTtoLong("20240229T134507.0891"));
    // Hour 24 is out of range, so the time parses as null.
    assertNull(PRDateFormat.parseInternalTime("246000"));
    assertNull(PRDateFormat.parseInternalDateTime(null));
  }

  @Test
  public void xsdFormsAreUtc() {
    Date date = new Date(LEAP_DAY);
    assertEquals("2024-02-29T13:45:07.089Z", PRDateFormat.formatXSDDateTime(date));
    // Kiritimati is 14 hours ahead of UTC, so 13:45 GMT is already 03:45 on 1 March there.
    assertEquals("2024-03-01", PRDateFormat.formatXSDDate(date, "Pacific/Kiritimati"));
    assertEquals(LEAP_DAY, PRDateFormat.parseXSDDateTime("2024-02-29T15:45:07.089+02:00").getTime());
    // 49507089 ms is 13:45:07.089, so a bare date parses to midnight UTC.
    assertEquals(LEAP_DAY - 49507089L, PRDateFormat.parseXSDDate("2024-02-29").getTime());
  }

  @Test
  public void aLocaleDateEastOfGmtIsThatDay() {
    Date date = PRDateFormat.parseAsDate("en_US", "Asia/Tokyo", null, "2/29/24");
    // Midnight in Tokyo is 15:00 GMT on 28 February, yet the internal date must stay 29 February.
    assertEquals("20240229", PRDateFormat.formatInternalDate(date));
  }
}
