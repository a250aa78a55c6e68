/*
 * Compares skin format entries, JSON objects named under SkinUtilities.valueStr, with
 * String.CASE_INSENSITIVE_ORDER. The static name helper is shared with SkinUtilitiesClosure2, so
 * both comparators use one key.
 */
package com.lanritec.belvarex.generation.internal.skin;

import org.json.simple.JSONObject;

import java.util.Comparator;

/**
 * Order of the formats in the skin formats cache, by format name ignoring case: the order the
 * cached format lists are kept in, so that a new format's place is found by binary search.
 */
class SkinUtilitiesClosure implements Comparator<Object>
{
    @Override
    public int compare(Object aFirst, Object aSecond)
    {
        return String.CASE_INSENSITIVE_ORDER.compare(name(aFirst), name(aSecond));
    }

    /**
     * Any argument that is not a JSONObject fails with a ClassCastException. A missing name reads
     * as the empty string, which sorts before every named format.
     */
    static String name(Object aFormat)
    {
        Object value = ((JSONObject) aFormat).get(SkinUtilities.valueStr);
        return value == null ? "" : value.toString(); //$NON-NLS-1$
    }
}
