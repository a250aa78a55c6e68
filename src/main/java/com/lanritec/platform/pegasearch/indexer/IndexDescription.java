/*
 * Describes one index: its name, its type, and its properties, with several allowed per key.
 */
package com.lanritec.platform.pegasearch.indexer;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;

public interface IndexDescription {
    String getName();

    IndexType getIndexType();

    Multimap<String, PropertyDescription> getProperties();
}
