/*
 * Declares a generic key-value cache with lookup, insert, a membership test and clear, and exposes
 * its backing map as a raw Map.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * A Cache
 */
public interface ICache
{
    public static final String VERSION = ModuleVersion
            .register("$Id: ICache.java 0 2019-10-10 14:59:49Z - $");

    public Object get(Object key);

    public void put(Object key, Object value);

    public boolean contains(Object key);

    public void clear();

    /**
     * The raw Map return type raises unchecked and raw-type warnings, which this annotation
     * suppresses.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map getCacheMap();
}
