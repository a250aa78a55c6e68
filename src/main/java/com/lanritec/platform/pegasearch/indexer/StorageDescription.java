/*
 * Describes how one field is stored: its name, its type, and its search flags.
 */
package com.lanritec.platform.pegasearch.indexer;

public interface StorageDescription {
    String getName();

    PropertyType getType();

    boolean isReturnableInSearch();

    boolean isAnalyzed();

    boolean isCaseSensitive();
}
