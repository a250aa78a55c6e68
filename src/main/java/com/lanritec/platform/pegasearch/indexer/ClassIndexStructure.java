/*
 * Describes which indexes hold a class's data, keyed by index name, and whether one single index
 * holds all of it.
 */
package com.lanritec.platform.pegasearch.indexer;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface ClassIndexStructure {
    Optional<IndexDescription> getIndexDescription(String indexName);

    Map<String, Optional<IndexDescription>> getStructure();

    Set<String> getUniqueIndicesNames();

    boolean containedInSingleIndex();
}
