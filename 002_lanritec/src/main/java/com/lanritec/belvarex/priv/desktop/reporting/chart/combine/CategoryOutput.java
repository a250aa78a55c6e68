/*
 * Keeps one category's values for a chart and rewrites date, time and datetime category text so
 * that rows falling in the same time bucket get the same text. findValue fills the valueOutput
 * list by value index and reuses entries that already exist. normalize takes the category's Date
 * object, truncates it to the configured unit in the configured time zone and locale, then
 * overwrites text in a fixed format chosen by the data type. Any other category is handed to the
 * superclass normalize.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Category;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.DataType;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.DateTimeUnits;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Value;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CategoryOutput extends ItemOutput<Category> {

    public static final String VERSION = ModuleVersion.register("$Id: CategoryOutput.java 0 2019-10-10 14:59:43Z - $");

    /**
     * Indexed by value position, so entry i belongs to the i-th configured value of the series.
     */
    private List<ValueOutput> valueOutput = new ArrayList<ValueOutput>();

    /**
     * Adds a value output to the list of values for this category if needed and returns the output
     * @param vIndex to find
     * @param config of the value
     * @return the value output at the index
     */
    public ValueOutput findValue(int vIndex, Value config) {
        // Only one entry is appended per call, so vIndex may be at most the current size; callers
        // ask for 0, 1, 2… in order. For an index that already exists, the config argument is
        // ignored.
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
        //normalize date times based on date units
        if ((config.getDataType() != DataType.DATETIME && config.getDataType() != DataType.DATE && config.getDataType() != DataType.TIME) || config.getDateTimeUnits() == DateTimeUnits.NONE || text == null || text.length() == 0) {
            // Non-temporal types, DateTimeUnits.NONE and empty text all fall back to the inherited
            // normalization.
            super.normalize();
        } else {
            String timeZone = config.getTimeZone();
            if (timeZone == null || timeZone.length() == 0) {
                // A blank zone means the JVM default, and that zone is used both for truncation
                // and for formatting.
                timeZone = TimeZone.getDefault().getID();
            }

            Date d = (Date) getObject();
            if (d == null) {
                // With no Date object, text is left exactly as it was.
                return;
            }

            TimeZone tz = TimeZone.getTimeZone(timeZone);
            Locale locale = config.getLocale();
            Calendar cal;

            if (locale == null) {
                cal = Calendar.getInstance(tz);
            } else {
                // The locale matters for WEEK, where it sets which day starts the week.
                cal = Calendar.getInstance(tz, locale);
            }
            cal.setTime(d);

            // Minutes and below are cleared for every unit, so a unit not listed in the switch
            // still buckets by hour.
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            switch (config.getDateTimeUnits()) {
                case QUARTER:

                    // Months are zero-based, so each test catches one quarter. For example, August
                    // 17 14:35 becomes July 1 00:00.
                    if (cal.get(Calendar.MONTH) <= Calendar.MARCH) {
                        cal.set(Calendar.MONTH, Calendar.JANUARY);
                    } else if (cal.get(Calendar.MONTH) <= Calendar.JUNE) {
                        cal.set(Calendar.MONTH, Calendar.APRIL);
                    } else if (cal.get(Calendar.MONTH) <= Calendar.SEPTEMBER) {
                        cal.set(Calendar.MONTH, Calendar.JULY);
                    } else if (cal.get(Calendar.MONTH) <= Calendar.DECEMBER) {
                        cal.set(Calendar.MONTH, Calendar.OCTOBER);
                    }
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    break;
                case YEAR:
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    break;
                case MONTH:
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    break;
                case DAY:
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    break;
                case WEEK:
                    // Moves back to the locale's first weekday in the current week. For example,
                    // with Sunday as first day, Wednesday 09:10 becomes Sunday 00:00.
                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    break;
            }
            d = cal.getTime();

            // DATE and TIME keep only their half of the timestamp, so TIME with DAY units always
            // yields 000000.
            if (config.getDataType() == DataType.DATE) {
                text = PRDateFormat.format("en_US", timeZone, "yyyyMMdd", d);
            } else if (config.getDataType() == DataType.TIME) {
                text = PRDateFormat.format("en_US", timeZone, "HHmmss", d);
            } else {
                text = PRDateFormat.formatInternalDateTime(d);
            }
        }

    }

    public List<ValueOutput> getValueOutput() {
        return valueOutput;
    }

    public void setValueOutput(List<ValueOutput> aValueOutput) {
        valueOutput = aValueOutput;
    }

}
