/*
 * Checks the date-time utilities against fixed instants written in the engine's timestamp form,
 * such as 20120604T113903.250 GMT. It covers parsing and formatting, pattern formatting in a named
 * zone and locale, calendar arithmetic and differences, and the lookup of month and day names.
 */
package com.lanritec.belvarex.exec.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public class PRDateTimeUtilsImplTest
{
  private final PRDateTimeUtils dtu = (PRDateTimeUtils) PRDateTimeUtilsImpl.getInstance();

  @Test
  public void timestampsParseAndFormatInGMT()
  {
    Date d = dtu.parseDateTimeStamp("20120604T113903.250 GMT");
    // getDate below gives midnight, 1338768000000; the time of day 11:39:03.250 adds 41943250 ms
    // to reach this value.
    assertEquals(1338809943250L, d.getTime());
    assertEquals("20120604T113903.250 GMT", dtu.formatDateTimeStamp(d));
    assertEquals("20120604", dtu.formatDateStamp(d));
    assertEquals("113903", dtu.formatTimeStamp(d));
    assertEquals(1338768000000L, dtu.getDate("20120604").getTime());
    // Text that is not a timestamp parses to null rather than throwing.
    assertNull(dtu.parseDateTimeStamp("2012-06-04 nonsense"));
  }

  /** A date read in another form is formatted by the pattern in the given zone and locale; text that is no date comes back as it was. */
  @Test
  public void formatsByPatternInTheZoneAndLocale()
  {
    assertEquals(1338809943250L, dtu.parseDateTimeString("2012-06-04T11:39:03.250Z").getTime());
    // 11:39 GMT is 07:39 in New York under June's four-hour offset and 20:39 in Tokyo, nine hours
    // ahead; the locale supplies the day and month names.
    assertEquals("lundi 4 juin 2012 07:39", dtu.formatDateTime("2012-06-04T11:39:03.250Z", "EEEE d MMMM yyyy HH:mm", "America/New_York", "fr_FR"));
    assertEquals("Monday 4 June 2012 20:39", dtu.formatDateTime("20120604T113903.250 GMT", "EEEE d MMMM yyyy HH:mm", "Asia/Tokyo", "en_GB"));
    assertEquals("soon", dtu.formatDateTime("soon", "yyyy", "GMT", "en_US"));
  }

  @Test
  public void arithmeticAndDifferences()
  {
    // The amounts "1" and "1" add one day and one hour, 11:39 on June 4 becoming 12:39 on June 5;
    // the empty and zero amounts add nothing.
    assertEquals("20120605T123903.250 GMT", dtu.addToDate("20120604T113903.250 GMT", "1", "1", "", "0"));
    // January 31 plus one month clamps to February 29, the last day of February in the leap year
    // 2012.
    assertEquals("20120229T000000.000 GMT", dtu.addMonthsToSameDay("20120131T000000.000 GMT", 1));
    // 36 hours is 1.5 days; in the next line the first time is the later one, so the 90 minutes
    // come out negative.
    assertEquals(1.5, dtu.dateTimeDifference("20120601T000000.000 GMT", "20120602T120000.000 GMT", "D"), 0.0);
    assertEquals(-90.0, dtu.dateTimeDifference("20120601T013000.000 GMT", "20120601T000000.000 GMT", "m"), 0.0);
    assertTrue(dtu.isBefore("20120601T000000.000 GMT", "20120601T000000.001 GMT"));
    // 15495 whole days from the epoch to June 4, 2012, plus half a day for noon.
    assertEquals(15495.5, dtu.dateStringToBigDecimal("20120604T120000.000 GMT", DateTimeUtils.DateTypes.DateTime).doubleValue(), 0.0);
  }

  @Test
  public void uniqueTimesAndNames()
  {
    long first = dtu.currentTimeUnique();
    assertTrue(dtu.currentTimeUnique() > first);
    assertEquals(Calendar.MARCH, dtu.stringMonthToConstant("MARCH", "en_US"));
    assertEquals(Calendar.FRIDAY, dtu.stringDayToConstant("fri", "en_US"));
    assertEquals(-1, dtu.stringDayToConstant("WEEKDAY", "en_US"));
  }
}
