/*
 * Wraps a string as a map key that compares without regard to letter case.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class StringKey {
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: StringKey.java 207693 2016-08-11 23:17:59Z AuthorTwo $");
    static final LogHelper oLog = new LogHelper(StringKey.class);
    private final String key;

    public StringKey(String aKey) {
        key = aKey;
    }

    /**
     * Keys "Abc" and "ABC" are equal, and hashCode lowercases the key so both give the same hash.
     */
    public boolean equals(Object aOther) {
        return key.equalsIgnoreCase(((StringKey)aOther).key);
    }

    public int hashCode() {
        return key.toLowerCase().hashCode();
    }

    public String getKeyName() {
        return key;
    }
}
