package com.lanritec.platform.pegasearch.indexadmin;

import com.lanritec.belvarex.priv.search.nextgen.IndexAdmin;
import com.lanritec.belvarex.priv.search.nextgen.IndexesInfo;

import java.util.Set;

/**
 * Adds index lookup and dedicated-index creation to the base IndexAdmin contract.
 */
public interface PegaIndexAdmin extends IndexAdmin {
    String VERSION = "$Id:$";

    /**
     * @param indexName name of the index
     * @return {@code true} if the index exists, {@code false} otherwise
     */
    boolean indexExists(String indexName);

    /**
     * Returns information about the given indexes.
     */
    IndexesInfo getIndicesInfo(Set<String> indexNames);

    /**
     * Creates a dedicated index with the given name.
     */
    boolean createDedicatedIndex(String indexName, boolean isClusterInfoLookupRequired, boolean isAutoCreateRequired);
}
