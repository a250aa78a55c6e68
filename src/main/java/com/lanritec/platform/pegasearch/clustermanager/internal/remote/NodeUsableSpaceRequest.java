/*
 * An immutable id and path sent to a node. NodeUsableSpaceJob reads only the path.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

/**
 * Custom request for a cluster node to report the usable (free) space of a path on its disk.
 */
public class NodeUsableSpaceRequest extends FTSRemoteRequest {

    private static final long serialVersionUID = 6177483045418823409L;

    private final String id;
    /**
     * Passed unchanged to IndexDirectoryUtils.getUsableSpace on the receiving node.
     */
    private final String filePath;

    public NodeUsableSpaceRequest(String id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    public String getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }
}
