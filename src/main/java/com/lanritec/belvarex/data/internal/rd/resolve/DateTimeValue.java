/*
 * Turns date, date-time and time-of-day report filter values into the filter's runtime values and
 * operators. resolve first works out the value's span as a start string and an end string, using
 * getStartOrEndDate for symbolic names and the thread's parsers for literals. It then picks one or
 * two bounds according to the operator and hands each to addValue, which prepares the value for
 * the column and the database and appends it to the filter. All parsing and formatting uses the
 * thread's locale and time zone.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.datastore.query.model.SymbolicDate;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

/**
 * Date, date-time and time-of-day filter values of a report. A value stands for a span: a
 * symbolic date its period, a date its day, a date-time entered without time its day, without
 * seconds its minute, otherwise its second; a time of day only itself. Spans are written as
 * inclusive bounds (a date-time end is the span's last millisecond), in the requestor's time
 * zone. Symbolic period starts are ContentBuilder's; ends come from the symbolic date service.
 */
public class DateTimeValue {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Start (getStartPeriod) or end of a symbolic period: the internal date (yyyyMMdd) with
     * getDateFormat, otherwise the internal date-time. A value that is not symbolic comes back
     * unchanged.
     */
    public String getStartOrEndDate(String symbolName, boolean getStartPeriod, boolean getDateFormat, PRThread thread) {
        // The short form applies no rolling shift and no day offset; resolve always uses it.
        return getStartOrEndDate(symbolName, false, 0, getStartPeriod, getDateFormat, thread);
    }

    /**
     * As the shorter form. With includeCurrent a rolling day period ("Last 7 Days", "Next 30 Days")
     * takes today in (and gives up its farthest day); noOfDays moves the result by that many days.
     */
    public String getStartOrEndDate(String symbolName, boolean includeCurrent, int noOfDays, boolean getStartPeriod,
            boolean getDateFormat, PRThread thread) {
        Optional<SymbolicDate> symbolic = symbolic(symbolName);
        if (!symbolic.isPresent()) {
            // Any value the validation service does not treat as symbolic is returned as it came,
            // whichever bound was asked for.
            return symbolName;
        }
        Calendar cal;
        if (getStartPeriod) {
            // ContentBuilder gives the start as a yyyyMMdd string, already adjusted for
            // includeCurrent. It is parsed back into a calendar at midnight of that day in the
            // thread's zone.
            String start = ContentBuilder.getStartDate(symbolName, thread.getTimeZoneName(), thread.getLocaleName(0), null,
                    includeCurrent, true);
            cal = calendar(thread);
            cal.setTime(PRDateFormat.parse(thread.getLocaleName(0), thread.getTimeZoneName(), "yyyyMMdd", start));
        } else {
            // If the service cannot give an end, the symbol is returned unchanged, as for a value
            // that is not symbolic.
            Optional<Calendar> end = Services.getDefaultSymbolicDateService().getDate(thread, symbolName, false, true);
            if (!end.isPresent()) {
                return symbolName;
            }
            cal = end.get();
            cal.add(Calendar.DATE, rollingShift(symbolic.get(), includeCurrent));
        }
        // The day offset moves either bound after any rolling shift; with noOfDays -1, an end on
        // day D becomes day D-1.
        cal.add(Calendar.DATE, noOfDays);
        // The date form returns before the end-of-day step, so a date end is the period's last day
        // itself.
        if (getDateFormat) {
            return PRDateFormat.format(thread.getLocaleName(0), thread.getTimeZoneName(), "yyyyMMdd", cal.getTime());
        }
        if (!getStartPeriod) {
            // Last millisecond of the period's last day.
            cal.add(Calendar.DATE, 1);
            cal.add(Calendar.MILLISECOND, -1);
        }
        // A start keeps the parsed day's midnight, so it reads as the first millisecond of the
        // period.
        return PRDateFormat.formatInternalDateTime(cal.getTime());
    }

    /**
     * Resolves a literal date, date-time or time-of-day value of an equals, not-equals or
     * comparison filter into its runtime values and operation: = and != become BETWEEN and NOT
     * BETWEEN over the value's span (or = and != for a single moment), > and <= compare with the
     * span's end, >= and < with its start. An unreadable value is reported through
     * ValidationUtils.throwException.
     */
    public void resolve(String filterValue, Filter f, ReportContent content, PRThread thread) {
        Filter.SelectionField left = f.getLeftOperand();
        PropertyType propType = left.getPropertyType();
        String start;
        String end;
        // Symbolic names span periods only for dates and date-times; a time-of-day value goes to
        // the time parser even when it matches a symbol.
        if (symbolic(filterValue).isPresent() && propType != PropertyType.TIMEOFDAY) {
            boolean dateOnly = propType == PropertyType.DATE;
            start = getStartOrEndDate(filterValue, true, dateOnly, thread);
            end = getStartOrEndDate(filterValue, false, dateOnly, thread);
        } else if (propType == PropertyType.DATE) {
            Long millis = thread.getDateTimeUtils().parseDateString(filterValue);
            if (millis == null) {
                ValidationUtils.throwException(notValidMessage(filterValue, thread), content);
                return;
            }
            // A date is a single day, so start and end are equal and = or != stay plain.
            start = PRDateFormat.format(thread.getLocaleName(0), thread.getTimeZoneName(), "yyyyMMdd", new Date(millis));
            end = start;
        } else if (propType == PropertyType.DATETIME) {
            Date date = thread.getDateTimeUtils().parseDateTimeString(filterValue);
            if (date == null) {
                ValidationUtils.throwException(notValidMessage(filterValue, thread), content);
                return;
            }
            Calendar cal = calendar(thread);
            cal.setTime(date);
            // The entered text decides the precision, not the parsed value, because a date-only
            // entry parses to midnight and would otherwise look like a minute. An entry of 10:15
            // spans 10:15:00.000 to 10:15:59.999, and an entry with nonzero seconds spans one
            // second.
            if (PRDateFormat.isOnlyDateEnteredInDateTimeDataType(filterValue, thread.getLocaleName(0), thread.getTimeZoneName())) {
                cal.add(Calendar.DATE, 1);
            } else if (cal.get(Calendar.SECOND) == 0) {
                cal.add(Calendar.MINUTE, 1);
            } else {
                cal.add(Calendar.SECOND, 1);
            }
            // The end always lies one span unit minus 1 ms past the start. A date-time therefore
            // never counts as single, and = always becomes BETWEEN.
            cal.add(Calendar.MILLISECOND, -1);
            start = PRDateFormat.formatInternalDateTime(date);
            end = PRDateFormat.formatInternalDateTime(cal.getTime());
        } else {
            Date time = thread.getDateTimeUtils().parseTimeOfDayString(filterValue);
            if (time == null) {
                ValidationUtils.throwException(notValidMessage(filterValue, thread), content);
                return;
            }
            // A time of day has no span: start and end are equal, so every operator uses the same
            // value.
            start = PRDateFormat.formatInternalTime(time);
            end = start;
        }

        boolean single = start.equals(end);
        switch (f.getOperationType()) {
            case EQ:
                if (single) {
                    addValue(start, f, content, OperatorType.EQ);
                } else {
                    addValue(start, f, content, OperatorType.BETWEEN);
                    addValue(end, f, content, OperatorType.BETWEEN);
                }
                break;
            case NEQ:
                if (single) {
                    addValue(start, f, content, OperatorType.NEQ);
                } else {
                    addValue(start, f, content, OperatorType.NOTBETWEEN);
                    addValue(end, f, content, OperatorType.NOTBETWEEN);
                }
                break;
            case GT:
                // Greater than the span's end excludes the whole span: > 10:15 means after
                // 10:15:59.999.
                addValue(end, f, content, OperatorType.GT);
                break;
            case GTE:
                addValue(start, f, content, OperatorType.GTE);
                break;
            case LT:
                addValue(start, f, content, OperatorType.LT);
                break;
            case LTE:
                addValue(end, f, content, OperatorType.LTE);
                break;
            // Other operators get no runtime value or operation here.
            default:
                break;
        }
    }

    private static void addValue(String value, Filter f, ReportContent content, OperatorType operation) {
        Filter.SelectionField left = f.getLeftOperand();
        // The value is converted for the left column's type and the report's database type.
        Value v = PrepValUtils.getAppropriateValue(value, content, left.getColumnType(),
                content.getBasicInfo().getDatabaseType(), left.getPropertyType(), 'A');
        PrepValUtils.addPreparedValue(v, content);
        f.addRuntimeValue(v);
        // The operation is set on every call. For BETWEEN and NOT BETWEEN the start is added
        // before the end, and the filter receives them in that order.
        f.setRuntimeOperation(operation);
    }

    /** A rolling day period taking today in moves one day toward today at both ends. */
    private static int rollingShift(SymbolicDate symbolic, boolean includeCurrent) {
        if (!includeCurrent) {
            return 0;
        }
        String name = symbolic.name();
        // Names starting LAST_ and ending _DAYS shift the end by +1, and NEXT_..._DAYS names shift
        // it by -1. Only the end is shifted here; the start arrives already adjusted from
        // ContentBuilder.
        if (name.startsWith("LAST_") && name.endsWith("_DAYS")) {
            return 1;
        }
        if (name.startsWith("NEXT_") && name.endsWith("_DAYS")) {
            return -1;
        }
        return 0;
    }

    private static Optional<SymbolicDate> symbolic(String value) {
        return value == null ? Optional.empty() : Services.getDefaultValidationsService().toSymbolicReference(value);
    }

    private static Calendar calendar(PRThread thread) {
        String zone = thread.getTimeZoneName();
        // A missing or blank zone falls back to the JVM default; an unknown zone id gives GMT, as
        // TimeZone.getTimeZone does.
        return zone == null || zone.trim().isEmpty() ? Calendar.getInstance()
                : Calendar.getInstance(java.util.TimeZone.getTimeZone(zone.trim()));
    }

    private static String notValidMessage(String value, PRThread thread) {
        // The message is the raw value followed by the localized text.
        return value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue");
    }
}
