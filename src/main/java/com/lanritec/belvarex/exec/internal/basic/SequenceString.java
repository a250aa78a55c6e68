package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

/**
 * A string that can become part of a sequence
 */
public class SequenceString implements SequencedEntry {
    public static final String VERSION = ModuleVersion.register("$Id: SequenceString.java 0 2019-10-10 14:58:58Z - $");

    /**
     * The actual string value for this entry
     */
    private String mValue;

    /**
     * The timestamp for the last time we used this entry.
     */
    private volatile long mLastUse;

    /**
     * Wraps the given string value.
     */
    public SequenceString(String aValue) {
        super();
        mValue = aValue;
    }

    /**
     * Returns the wrapped string value.
     */
    public String toString() {
        return mValue;
    }

    /**
     * Called by the cache when we are accessed (must be thread safe).
     */
    public void touch() {
        // The field is volatile so a touch from one thread is visible to the cache reading
        // getAccessedTime from another.
        mLastUse = System.currentTimeMillis();
    }

    /**
     * Returns the timestamp of when this entry was last accessed.
     */
    public long getAccessedTime() {
        return mLastUse;
    }

    /**
     * Always returns true.
     */
    public boolean dropEntry() {
        // Always allows the cache to drop this entry.
        return true;
    }
}
