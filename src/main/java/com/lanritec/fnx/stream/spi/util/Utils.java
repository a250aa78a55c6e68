/*
 * Static checks with no state, so they can be called from any thread.
 */
package com.lanritec.fnx.stream.spi.util;

import java.util.Collection;

/**
 * Small checks shared by the stream requests.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Null-safe equality of two collections: equal when both are null or when they are equal by
     * the collections' own equals, so it agrees with their hashCode.
     */
    public static boolean areEqual(Collection<?> first, Collection<?> second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // Comparing sizes is a shortcut before the full equals. Note that by their own equals a
        // List and a Set holding the same elements are not equal.
        return first.size() == second.size() && first.equals(second);
    }

    /**
     * True for null, empty and whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
