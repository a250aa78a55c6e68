package com.lanritec.dsm.dnode.api.dataflow.service;

/**
 * Exception thrown when a dataflow run config update failed for any reason
 * <p>
 * 
 *
 */
public class DataFlowRunConfigUpdateException extends Exception
{

    /**
     * Checked exception, so callers of updateRunConfiguration must handle a rejected update.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link DataFlowRunConfigUpdateException} instance
     */
    public DataFlowRunConfigUpdateException()
    {
        super();
    }

    /**
     * Constructs a new {@link DataFlowRunConfigUpdateException} instance
     * 
     * @param message
     *            details on what caused the update to fail
     */
    public DataFlowRunConfigUpdateException(String message)
    {
        super(message);
    }

    /**
     * Constructs a new {@link DataFlowRunConfigUpdateException} instance
     * 
     * @param message
     *            details on what caused the update to fail
     * @param t
     *            the thrown exception that may suggest a cause
     */
    public DataFlowRunConfigUpdateException(String message, Throwable t)
    {
        super(message, t);
    }
}
