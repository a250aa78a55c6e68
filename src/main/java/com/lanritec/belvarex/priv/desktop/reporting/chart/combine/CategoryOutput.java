/*
 * Holds one category's value outputs by position. It overrides normalize to group date and time
 * categories into buckets. For DATETIME, DATE or TIME with units other than NONE and non-empty
 * text, the date from getObject is cut back to the start of its week, day, quarter, month or year.
 * This uses the configured time zone (or the default zone) and the locale, and the result is
 * formatted again as text. Every other case uses the superclass's normalize.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CategoryOutput extends ItemOutput<Configuration.Category> {
  private static final String VERSION = ModuleVersion.register("$Id: CategoryOutput.java 151090 2015-08-28 13:11:45Z JordanBlake $");

  private List<ValueOutput> valueOutput = new ArrayList<ValueOutput>();

  /**
   * Adds a ValueOutput when vIndex is past the end of the list; it sets that output's config and
   * order, then returns the entry at vIndex.
   */
  public ValueOutput findValue(int vIndex, Configuration.Value config) {
    if (vIndex > getValueOutput().size() - 1) {
      ValueOutput so = new ValueOutput();
      so.setConfig(config);
      so.setOrder(vIndex);
      getValueOutput().add(so);
    }
    return getValueOutput().get(vIndex);
  }

  @Override
  protected void normalize() {
    if (  (config.getDataType() == Configuration.DataType.DATETIME || config.getDataType() == Configuration.DataType.DATE || config.getDataType() == Configuration.DataType.TIME)
       && config.getDateTimeUnits() != Configuration.DateTimeUnits.NONE
       && text != null
       && text.length() != 0
       ) {
      String timeZone = config.getTimeZone();
      if (timeZone == null || timeZone.length() == 0) {
        timeZone = TimeZone.getDefault().getID();
      }

      Date d = (Date)getObject();
      // If getObject gives no date, the text is left unchanged.
      if (d == null)
        return;

      TimeZone tz = TimeZone.getTimeZone(timeZone);
      Locale locale = config.getLocale();

      Calendar cal = locale == null ? Calendar.getInstance(tz) : Calendar.getInstance(tz, locale);
      cal.setTime(d);

      // Milliseconds, seconds and minutes are cleared for every unit; units not matched in the
      // switch keep their hour.
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);

      switch (config.getDateTimeUnits()) {
        case WEEK:  
          // Moves to the locale's first day of the week within the same week.
          cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
          cal.set(Calendar.HOUR_OF_DAY, 0);
          break;
        case DAY:
          cal.set(Calendar.HOUR_OF_DAY, 0);
          break;
        case QUARTER:
          // MONTH is 0-based: a date of 2015-08-17 14:35 has month 7, which is at most 8, so it
          // becomes July 1, 00:00.
          if (cal.get(Calendar.MONTH) <= 2) {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
          } else if (cal.get(Calendar.MONTH) <= 5) {
            cal.set(Calendar.MONTH, Calendar.APRIL);
          } else if (cal.get(Calendar.MONTH) <= 8) {
            cal.set(Calendar.MONTH, Calendar.JULY);
          } else if (cal.get(Calendar.MONTH) <= 11) {
            cal.set(Calendar.MONTH, Calendar.OCTOBER);
          }

          cal.set(Calendar.DATE, 1);
          cal.set(Calendar.HOUR_OF_DAY, 0);
          break;
        case MONTH:
          cal.set(Calendar.DATE, 1);
          cal.set(Calendar.HOUR_OF_DAY, 0);
          break;
        case YEAR:
          cal.set(Calendar.MONTH, Calendar.JANUARY);
          cal.set(Calendar.DATE, 1);
          cal.set(Calendar.HOUR_OF_DAY, 0);
          break;
        default:
          break;
      }

      d = cal.getTime();

      // DATE becomes yyyyMMdd and TIME becomes HHmmss, both in en_US and the chosen zone; DATETIME
      // uses the internal date-time format.
      if (config.getDataType() == Configuration.DataType.DATE) {
        text = PRDateFormat.format("en_US", timeZone, "yyyyMMdd", d);
      } else if (config.getDataType() == Configuration.DataType.TIME) {
        text = PRDateFormat.format("en_US", timeZone, "HHmmss", d);
      } else {
        text = PRDateFormat.formatInternalDateTime(d);
      }

    } else {
      super.normalize();
    }
  }

  public List<ValueOutput> getValueOutput() {
    return valueOutput;
  }

  public void setValueOutput(List<ValueOutput> aValueOutput) {
    valueOutput = aValueOutput;
  }
}
