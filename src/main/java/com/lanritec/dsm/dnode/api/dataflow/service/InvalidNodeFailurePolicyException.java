package com.lanritec.dsm.dnode.api.dataflow.service;

/**
 * Exception thrown when trying to set a node fail policy (such as fail run)
 * to a non resumable run
 * <p>
 * 
 *
 */
public class InvalidNodeFailurePolicyException extends Exception
{

    private static final long serialVersionUID = 1L;

    public InvalidNodeFailurePolicyException(String message, ResilienceConfig.NodeFailOption policy, boolean isResumable, boolean isStreamable)
    {
        // The message starts with the policy and run kind, for example: Cannot apply node fail
        // policy [X] to a non resumable and streamable run. It is followed by the caller's text.
        super(createMessage(message, policy, isResumable, isStreamable));
    }

    private static String createMessage(String message, ResilienceConfig.NodeFailOption policy, boolean isResumable,
            boolean isStreamable)
    {
        final String resumableRun = isResumable ? "resumable" : "non resumable";
        final String streamableRun = isStreamable ? "streamable" : "non streamable";

        return "Cannot apply node fail policy [" + policy + "] to a " + resumableRun
                + " and " + streamableRun + " run. " + message;
    }
}
