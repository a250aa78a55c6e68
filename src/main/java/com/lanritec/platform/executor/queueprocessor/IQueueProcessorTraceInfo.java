package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Must be Serializable, so any implementation's fields must be serializable as well.
 */
public interface IQueueProcessorTraceInfo extends Serializable
{
    String VERSION = ModuleVersion.register("$Id: $");

    /**
     * @return The Requestor info for the current trace request.
     */
    String getTargetRequestor();

    /**
     * Sets the Requestor for the current Request.
     */
    void setTargetRequestor(String targetRequestor);

    /**
     * @return The ID of the Node for the current trace request.
     */
    String getTargetNodeID();

    /**
     * Sets the Node ID for the current request.
     */
    void setTargetNodeID(String targetNodeID);

    /**
     * @return The Source Requestor for the current trace request.
     */
    String getSourceRequestor();

    /**
     * @return The Source Node ID for the current trace request.
     */
    String getSourceNodeID();

    /**
     * The key associated with the current request.
     */
    String getTraceKey();
}
