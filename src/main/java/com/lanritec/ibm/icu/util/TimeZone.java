/*
 * Wraps a java.util.TimeZone and forwards ID, name and offset queries to it; the static lookups
 * wrap each JDK result in a new instance. Equality, hash and string form come from the delegate,
 * and clone copies it.
 */
package com.lanritec.ibm.icu.util;

import java.io.Serializable;

/**
 * Class wrapper of the ICU time zone API over a {@link java.util.TimeZone} delegate. Methods
 * call through to the delegate.
 */
public class TimeZone
    implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1L;

    protected java.util.TimeZone mJDKImpl;

    public TimeZone(java.util.TimeZone aZone) {
        // The zone is wrapped as given, not copied, so a caller's changes to it show through.
        mJDKImpl = aZone;
    }

    public java.util.TimeZone getJDKImpl() {
        return mJDKImpl;
    }

    /**
     * An unknown ID gives the GMT zone, as with {@link java.util.TimeZone#getTimeZone(String)}.
     */
    public static TimeZone getTimeZone(String ID) {
        return new TimeZone(java.util.TimeZone.getTimeZone(ID));
    }

    /**
     * Each call returns a new wrapper around a copy of the current default zone.
     */
    public static TimeZone getDefault() {
        return new TimeZone(java.util.TimeZone.getDefault());
    }

    public static String[] getAvailableIDs() {
        return java.util.TimeZone.getAvailableIDs();
    }

    /**
     * rawOffset is in milliseconds from GMT; e.g. 3600000 lists the zones one hour ahead.
     */
    public static String[] getAvailableIDs(int rawOffset) {
        return java.util.TimeZone.getAvailableIDs(rawOffset);
    }

    public String getID() {
        return mJDKImpl.getID();
    }

    /**
     * The long standard-time name of the zone in the default locale.
     */
    public String getDisplayName() {
        return mJDKImpl.getDisplayName();
    }

    /**
     * Gives milliseconds from UTC at that instant with daylight saving included, whereas
     * getRawOffset leaves daylight saving out.
     */
    public int getOffset(long date) {
        return mJDKImpl.getOffset(date);
    }

    public int getRawOffset() {
        return mJDKImpl.getRawOffset();
    }

    @Override
    public Object clone() {
        try {
            // The delegate is copied so the clone can be changed on its own.
            TimeZone other = (TimeZone) super.clone();
            other.mJDKImpl = (java.util.TimeZone) mJDKImpl.clone();
            return other;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new InternalError();
        }
    }

    @Override
    public int hashCode() {
        return mJDKImpl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // Equal only to an instance of exactly the same class that holds an equal delegate.
        return mJDKImpl.equals(((TimeZone) obj).mJDKImpl);
    }

    @Override
    public String toString() {
        return mJDKImpl.toString();
    }
}
