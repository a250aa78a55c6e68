/*
 * The immutable result of NodeUsableSpaceJob: the measured free space and a status message travel
 * together.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

/**
 * The usable space of a path on a cluster node, in bytes, with "Success" or the reason it could
 * not be found.
 */
public class NodeUsableSpaceResponse extends FTSRemoteResponse {

    private static final long serialVersionUID = -2470336410946131167L;

    /**
     * A boxed Long, so it may be null. Unboxing a null value throws NullPointerException.
     */
    private final Long freeSpace;
    private final String errorMessage;

    public NodeUsableSpaceResponse(Long freeSpace, String errorMessage) {
        this.freeSpace = freeSpace;
        this.errorMessage = errorMessage;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
