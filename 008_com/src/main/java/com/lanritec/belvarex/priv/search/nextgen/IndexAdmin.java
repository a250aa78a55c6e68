package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Enables the index administration, specifically the index be build/rebuild with the combination of Mapping and
 * Configuration
 */

public interface IndexAdmin {

    final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Creates the dedicated index with the given name.
     *
     * @param indexName - indexName
     * @return the result of the index creation
     */
    String createDedicatedIndex(String indexName);

    /**
     * The boolean argument asks for the index to be created even when other conditions would block
     * it.
     */
    String createDedicatedIndex(String indexName, boolean isForceCreateIndex);

    /**
     * Returns a boolean, unlike createDedicatedIndex, which returns a String.
     */
    boolean createCustomIndex(IndexRequestBuilder indexRequestBuilder);

    void markAsCurrent(String indexName);

    IndexesInfo getIndicesInfo();

    void deleteIndex(String indexName);

    void refreshIndex(String indexName);

    boolean truncateIndex(String indexName);

    String getDedicatedIndexName(String className);

    String getDedicatedIndexMappingStatus(String indexName);

    String getClassWithIndexDefinition(String className, String indexName);

}
