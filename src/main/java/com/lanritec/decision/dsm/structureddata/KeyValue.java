/*
 * Mutable map from identifier to value, with equality and hash code delegated to the map;
 * insertion order is kept for toString only.
 */
package com.lanritec.decision.dsm.structureddata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of the identifiers of a {@link KeyDefinition}, e.g. the value of "customerId" and "phone" for one
 * customer. Two key values are equal when they hold the same values for the same identifiers, so a key value
 * serves as the key of a cache or a map of results.
 */
public final class KeyValue
{
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * Sets the value of an identifier
     *
     * @param key identifier
     * @param value its value
     */
    public void add(String key, String value)
    {
        // Adding an identifier again replaces its value; changing a key value that already serves
        // as a map key changes its hash code, so it is no longer found there.
        values.put(key, value);
    }

    /**
     * @param key identifier
     * @return value of the identifier, or null when the identifier has no value
     */
    public String get(String key)
    {
        return values.get(key);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyValue)) {
            return false;
        }
        // Map equality ignores order: customerId then phone equals phone then customerId when the
        // values match.
        return values.equals(((KeyValue) obj).values);
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
