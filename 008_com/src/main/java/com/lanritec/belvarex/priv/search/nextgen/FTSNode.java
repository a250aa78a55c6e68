/*
 * Describes one cluster node: read-only identity, name and system fields, a node directory and
 * address that can be changed, and a NodeState. A separate index directory, indexer address and
 * indexer state describe the node's indexing role.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface FTSNode {

    final String VERSION = ModuleVersion.register("$Id: FTSNode.java 160763 2015-10-29 13:28:05Z MorganHale $");

    String getId();

    String getName();

    String getSystem();

    String getDirectory();

    void setDirectory(String directory);

    String getAddress();

    void setAddress(String address);

    /** Gets the state. */
    NodeState getState();

    String getSysNodeID();

    String getNodeName();

    String getRunState();

    String getSystemName();

    /**
     * The index directory, indexer address and indexer state below are kept apart from the node
     * directory, address and state above.
     */
    boolean isIndexNode();

    String getIndexDirectory();

    void setIndexDirectory(String indexDir);

    String getIndexerAddress();

    void setIndexerAddress(String indexAddress);

    NodeState getIndexerState();

}
