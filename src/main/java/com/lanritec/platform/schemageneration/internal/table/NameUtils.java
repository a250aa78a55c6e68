/*
 * Replaces every occurrence of one character with the other. The two swaps do not undo each other
 * when a name already holds the target character: "a_b#c" becomes "a_b_c" and then "a#b#c".
 */
package com.lanritec.platform.schemageneration.internal.table;

/**
 * Swaps pound signs and underscores in the names of schema objects (tables, indexes).
 */
public final class NameUtils {

    private NameUtils() {
    }

    public static String replacePoundSignWithUnderscore(String name) {
        return name.replace('#', '_');
    }

    public static String replaceUnderscoreWithPoundSign(String name) {
        return name.replace('_', '#');
    }
}
