/*
 * Serializable request that carries four values for cancelling reindexing: an id, a base class
 * name, an IndexType and a sync flag. The constructor sets them once, and the getters only read
 * them back. No argument is checked, so nulls are stored and returned unchanged.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;

/**
 * Custom request for cluster node to cancel reindexing
 *
 */
public class NodeCancelReindexingRequest extends FTSRemoteRequest {

    private static final String VERSION = ModuleVersion.register("$Id: NodeCancelReindexingRequest.java 139441 2016-09-20 05:38:45Z asmith $");
    private static final long serialVersionUID = 3046623913267740526L;

    private String id, baseClassName;
    private IndexType indexType;
    private boolean isSync;

    public NodeCancelReindexingRequest(String id, String baseClassName, IndexType indexType, boolean isSync) {
        this.id = id;
        this.baseClassName = baseClassName;
        this.indexType = indexType;
        this.isSync = isSync;
    }

    public String getId() {
        return id;
    }

    public String getBaseClassName() {
        return baseClassName;
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public boolean isSync() {
        return isSync;
    }
}
