package com.lanritec.platform.indexer.engine.processing.status;

import com.lanritec.belvarex.priv.biindexing.BIStatusInfoAPI;

/**
 * Provides access to status information components of an indexer
 */
public interface StatusInfoManager {

    /**
     * Builds a status container of a given node
     * @param nodeName the node name used for looking up indexes names
     * @return the status container of the indexes belonging to the selected node
     */
    BIStatusInfoAPI buildBIStatusInfo(String nodeName);
}
