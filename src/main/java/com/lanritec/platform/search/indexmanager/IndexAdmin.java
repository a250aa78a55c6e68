package com.lanritec.platform.search.indexmanager;

import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IndexAdmin {

   /*
     * Create Index with all the information present in the {@link
     * IndexRequestContent}
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean createIndex(String indexName, IndexRequestContent indexContent);

    /**
     * updates the refresh interval of the index to specified interval
     *
     */
    void updateRefreshInterval(String refreshInterval, String indexName);

     /**
     * Force a refresh on the given Index. All updates will be committed to the
     * disk and be visible to the Search.
     *
     * Call this method to see updated changes immediately to the Search client
     */
    void refreshIndex(String indexName);

    /**
     * Like the other single-index operations, this is expected to reject a blank index name.
     */
    void optimizeIndex(String indexName);

    void openIndex(String indexName);

    void closeIndex(String indexName);

    void deleteIndex(String indexName);

    /**
     * tries to delete an index or an alias
     * @param indexName index name or alias name
     * @return {@link IndexDeleteResult} if index was not found or the index was deleted
     */
    IndexDeleteResult tryDeleteIndex(String indexName);

    /**
     * Clears the documents of an index while keeping the index itself.
     */
    boolean truncateIndex(String indexName);

    boolean indexExists(String indexName);

    void updateReplicaCount(int replicaCount, String indexName);

    /**
     * Replica count is expected to be non-negative.
     */
    int getReplicaCount(String indexName);

    @SuppressWarnings("UnusedReturnValue")
    boolean isQuorumAvailable(String indexName);

    /**
     * Returns the creation time as a long; if the setting is blank, the result is 0.
     */
    long getIndexCreationDate(String indexName);

    /**
     * The index must exist, otherwise an IllegalStateException is thrown.
     */
    String getSetting(String indexName, String setting);

    /**
     * A blank interval is reported as "-1".
     */
    String getRefreshInterval(String indexName);

    /**
     * returns the {@link IndexStatus} of the given index
     */
    IndexStatus getIndexStatus(String indexName);

    /**
     * returns the {@link IndexStatus} of the given indices
     *
     * @param indexNames name of indices whose status is requested
     * @return a map with index name as key and the corresponding {@link IndexStatus}
     */
    Map<String, IndexStatus> fetchIndexStatuses(Set<String> indexNames);

    /**
     * Returns the information text for each index on the cluster.
     */
    String[] getIndicesInfo();

    Map<String, Object> getMappings(String indexName);

    /**
     * A null collection yields an empty map; otherwise the map is keyed by index name.
     */
    Map<String, Map<String, Object>> getMappings(Collection<String> indicesNames);

    /*Takes snapshot of indices*/
    boolean createSnapshot(String... indexNames);

    /**
     * Number of nodes currently in the cluster backing the indices.
     */
    int getNumOfNodesInCluster();
}
