/*
 * Wraps a java.text.SimpleDateFormat so that formatting, parsing and time zone calls go straight
 * to it. Factory methods build this package's SimpleDateFormat from what LocaleElements gives for
 * a date style, a time style and a locale. Calendars of this package are formatted by the abstract
 * format(Calendar, ...) a subclass supplies, while Dates and numbers go to the delegate. Equality,
 * hash and cloning are all defined by the delegate, and clone copies it so the two instances stay
 * separate.
 */
package com.lanritec.ibm.icu.text;

import com.lanritec.ibm.icu.impl.pega.LocaleElements;
import com.lanritec.ibm.icu.util.Calendar;
import com.lanritec.ibm.icu.util.TimeZone;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

/**
 * Class wrapper implementation of the
 * {@link com.lanritec.ibm.icu.text.DateFormat} API using an
 * underlying {@link java.text.SimpleDateFormat} delegate. Methods
 * call through to the delegate.
 *
 * @see java.text.DateFormat
 */
public abstract class DateFormat
    extends Format
{

    private static final long serialVersionUID = 1L;

    /**
     * Styles as in {@link java.text.DateFormat}; LocaleElements takes them as 0 (full) to 3
     * (short), -1 leaving that part out.
     */
    public static final int NONE = -1;
    public static final int FULL = 0;
    public static final int LONG = 1;
    public static final int MEDIUM = 2;
    public static final int SHORT = 3;
    public static final int DEFAULT = MEDIUM;

    /**
     * The delegate object.
     */
    java.text.SimpleDateFormat mJDKImpl;

    protected DateFormat(java.text.DateFormat aFormat) {
        // Only SimpleDateFormat delegates are accepted; anything else throws ClassCastException.
        this.mJDKImpl = (java.text.SimpleDateFormat) aFormat;
    }

    public java.text.SimpleDateFormat getJDKImpl() {
        return mJDKImpl;
    }

    /**
     * Formats a Date or a Number of milliseconds; an ICU calendar is formatted through
     * {@link #format(Calendar, StringBuffer, FieldPosition)}.
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // Checked first because the delegate does not know this package's Calendar and would throw
        // IllegalArgumentException for it.
        if (obj instanceof Calendar) {
            return format((Calendar) obj, toAppendTo, pos);
        }
        return mJDKImpl.format(obj, toAppendTo, pos);
    }

    public abstract StringBuffer format(Calendar cal, StringBuffer toAppendTo, FieldPosition pos);

    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return mJDKImpl.format(date, toAppendTo, pos);
    }

    public final String format(Date date) {
        return mJDKImpl.format(date);
    }

    public Date parse(String text, ParsePosition pos) {
        return mJDKImpl.parse(text, pos);
    }

    /**
     * Throws ParseException when no date can be read from the start of the text.
     */
    public Date parse(String text) throws ParseException {
        return mJDKImpl.parse(text);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // Goes through parse(String, ParsePosition), so a subclass override of parse also serves
        // Format.parseObject.
        return parse(source, pos);
    }

    public void setTimeZone(TimeZone zone) {
        // The delegate receives the wrapped JDK zone; a null zone throws NullPointerException
        // here.
        mJDKImpl.setTimeZone(zone.getJDKImpl());
    }

    public TimeZone getTimeZone() {
        // Each call wraps the delegate's current zone in a new TimeZone instance.
        return new TimeZone(mJDKImpl.getTimeZone());
    }

    public final static DateFormat getTimeInstance() {
        // NONE as the date style leaves the date out, giving a time-only MEDIUM format in the
        // default locale.
        return get(NONE, DEFAULT, Locale.getDefault());
    }

    public final static DateFormat getTimeInstance(int style) {
        return get(NONE, style, Locale.getDefault());
    }

    public final static DateFormat getTimeInstance(int style, Locale aLocale) {
        return get(NONE, style, aLocale);
    }

    public final static DateFormat getDateInstance() {
        // The mirror of getTimeInstance: time style NONE gives a date-only format.
        return get(DEFAULT, NONE, Locale.getDefault());
    }

    public final static DateFormat getDateInstance(int style) {
        return get(style, NONE, Locale.getDefault());
    }

    public final static DateFormat getDateInstance(int style, Locale aLocale) {
        return get(style, NONE, aLocale);
    }

    public final static DateFormat getDateTimeInstance() {
        return get(DEFAULT, DEFAULT, Locale.getDefault());
    }

    public final static DateFormat getDateTimeInstance(int dateStyle, int timeStyle) {
        return get(dateStyle, timeStyle, Locale.getDefault());
    }

    public final static DateFormat getDateTimeInstance(int dateStyle, int timeStyle, Locale aLocale) {
        return get(dateStyle, timeStyle, aLocale);
    }

    private static DateFormat get(int dateStyle, int timeStyle, Locale aLocale) {
        // Every factory call builds a new instance; nothing is cached.
        return new SimpleDateFormat(LocaleElements.getSimpleDateFormat(dateStyle, timeStyle, aLocale));
    }

    @Override
    public int hashCode() {
        return mJDKImpl.hashCode();
    }

    /**
     * Only exact-class matches compare delegates.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return mJDKImpl.equals(((DateFormat) obj).mJDKImpl);
    }

    @Override
    public Object clone() {
        // super.clone copies only the reference to the delegate, so it is replaced with a clone of
        // the delegate; otherwise both instances would share one SimpleDateFormat.
        DateFormat other = (DateFormat) super.clone();
        other.mJDKImpl = (java.text.SimpleDateFormat) mJDKImpl.clone();
        return other;
    }
}
