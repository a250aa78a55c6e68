package com.lanritec.platform.search.index.name.prefix;

/**
 * Provides a prefix for index names.
 */
public interface IndexNamePrefixProvider {
    String VERSION = "$Id:$";

    /**
     * Returns the prefix prepended to index names.
     */
    String get();
}
