/*
 * Carries one string back from the node: the literal "Success" from NodeCancelReindexingJob, or
 * the message of the exception that stopped the cancel.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

/**
 * The answer of a cluster node to a request to cancel reindexing or sync: "Success" or the reason
 * of the failure.
 */
public class NodeCancelReindexingResponse extends FTSRemoteResponse {

    private static final long serialVersionUID = -5526131318170861529L;

    /**
     * Despite its name, this also holds "Success", so a non-null value alone does not mean
     * failure.
     */
    private final String errorMessage;

    public NodeCancelReindexingResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
