package com.lanritec.platform.indexer.engine.processing.status;

import com.lanritec.belvarex.priv.biindexing.IndxingStatus;

import java.util.Map;

/**
 * Implementations build the map per call for the given node; keys are index names, each mapped to
 * its own status entry.
 */
public interface IndexStatusCreator {
    String VERSION = "$Id:$";

    /**
     * <p>
     *     Creates a map of {@link IndxingStatus}  with indexing metadata kept for each index
     *     of a given indexer.
     * </p>
     *
     * @param nodeName - Node name
     * @return the map currently kept for the indexes
     */
    Map<String, IndxingStatus> createIndexingStatus( String nodeName );
}
