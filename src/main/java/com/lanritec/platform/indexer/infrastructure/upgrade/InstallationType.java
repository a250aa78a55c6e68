/*
 * Enumerates installation and upgrade states, each identified by a short stored name, with
 * fromName turning a stored name back into its constant.
 */
package com.lanritec.platform.indexer.infrastructure.upgrade;

import com.lanritec.platform.search.toolset.FastEnumLookup;

/**
 * Installation and upgrade states, identified by name.
 *
 */
public enum InstallationType {
    FRESH_START_OR_UPGRADE("Execute"),
    ONGOING_UPGRADE("Running"),
    NORMAL_START("Forego"),
    UNKNOWN("Unknown");

    // The name uniquely determines the type
    private static final FastEnumLookup<String, InstallationType> LOOKUP =
        new FastEnumLookup<>(InstallationType.class, InstallationType::getName);

    public static InstallationType fromName(String name) {
        // Unmatched names give UNKNOWN rather than an error, e.g. "Forego" gives NORMAL_START,
        // while any name not among the four gives UNKNOWN.
        return LOOKUP.findOrDefault(name, UNKNOWN);
    }

    private final String name;

    InstallationType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
