package com.lanritec.dsm.dnode.impl.dataflow.message;

/**
 * Base class for messages in run context.
 */
public abstract class DataFlowRunMessage extends DataFlowMessage {
    private static final long serialVersionUID = -4137004583308650269L;
    /**
     * Every message in run context names the run it belongs to.
     */
    public abstract String getRunId();
}
