package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Utility class used to map the Clipboard mode character into a string 
 * representation.
 */
public final class PropertyModeNameResolver {
    private static final String VERSION = ModuleVersion.register("$Id: PropertyInfoBase.java 76070 2013-12-13 18:26:11Z DevTwo $");

    private PropertyModeNameResolver() {
    }

    /**
     * Get the name of the specified Clipboard mode.
     * 
     * @param aMode Property mode character (see ClipboardProperty constants).
     */
    public static String getModeName(final char aMode) {
        // Mode characters are case-sensitive; for example 's' is String while 'S' is Page.
        switch (aMode) {
        case 'J':
            return "Java Object";
        case 's':
            return "String";
        case 'r':
            return "Java Property";
        case 'g':
            return "String Group";
        case 'O':
            return "Java Object Group";
        case 'l':
            return "String List";
        case 'o':
            return "Java Object List";
        case 'L':
            return "Page List";
        case 'S':
            return "Page";
        case 'y':
            return "Java Property List";
        case 'G':
            return "Page Group";
        case 'u':
            return "List of Unknowns";
        case 'U':
            return "Group of Unknowns";
        // Any character not listed, including '\0', maps to "Unknown" instead of failing.
        default:
            return "Unknown";
        }
    }

}
