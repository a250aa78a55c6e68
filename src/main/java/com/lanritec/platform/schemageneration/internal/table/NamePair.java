/*
 * Case-insensitive two-name key for maps and sets. equals compares both names ignoring case, and
 * hashCode hashes their lower-cased forms so that equal pairs hash alike.
 */
package com.lanritec.platform.schemageneration.internal.table;

import java.util.Objects;

/**
 * Two names that together make a key, such as an index and its table; names compare regardless
 * of case.
 */
class NamePair {

    private final String first;
    private final String second;

    NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NamePair)) {
            return false;
        }
        NamePair other = (NamePair) o;
        // Both names must be non-null, because equals and hashCode call methods on them;
        // ("IDX","T") equals ("idx","t").
        return first.equalsIgnoreCase(other.first) && second.equalsIgnoreCase(other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first.toLowerCase(), second.toLowerCase());
    }

    @Override
    public String toString() {
        return first + "/" + second;
    }
}
