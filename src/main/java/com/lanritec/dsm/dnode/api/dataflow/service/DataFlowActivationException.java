package com.lanritec.dsm.dnode.api.dataflow.service;

/**
 * Exception meant to signal that a data flow could not be activated (and
 * started).
 */
public class DataFlowActivationException extends RuntimeException
{

    private static final long serialVersionUID = 71393310467633780L;

    private final String runId;

    /**
     * This constructor sets no message or cause, only the run id.
     */
    public DataFlowActivationException(String runId)
    {
        this.runId = runId;
    }

    /**
     * Create a exception instance, indicating an exceptional scenario during
     * activation of a data flow run
     *
     * @param message alternate message to the default that explains why it
     *            failed
     */
    public DataFlowActivationException(String message, Throwable cause)
    {
        super(message, cause);
        // No run is known here, so getRunId returns null.
        this.runId = null;
    }

    /**
     * Create a exception instance, indicating an exceptional scenario during
     * activation of a data flow run
     *
     * @param message alternate message to the default that explains why it
     *            failed
     */
    public DataFlowActivationException(String message, Throwable cause, String runId)
    {
        super(message, cause);
        this.runId = runId;
    }

    /**
     * Create a exception instance, indicating an exceptional scenario during
     * activation of a data flow run
     *
     * @param message alternate message to the default that explains why it
     *            failed
     */
    public DataFlowActivationException(String message, String runId)
    {
        super(message);
        this.runId = runId;
    }

    /**
     * Null when the exception was created without a run id.
     */
    public String getRunId()
    {
        return runId;
    }
}
