package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IQuiesceManagementAPI;

/**
 * Job input to invoke Quiesce management APIs.
 */
public class QuiesceJobInput extends SystemOperationsJobInput {
    /**
     * The operation is fixed at construction, while the node id is optional and null until
     * setNodeId is called.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Unlike the other inputs, serialVersionUID here is public.
     */
    public static final long serialVersionUID = 1L;

    private IQuiesceManagementAPI.QuiesceMgmt operationName;
    private String nodeId;

    /**
     * Create a quiesce node operation job input
     *
     * @param operationName Operation name
     */
    public QuiesceJobInput(IQuiesceManagementAPI.QuiesceMgmt operationName) {
        this.operationName = operationName;
    }

    /**
     * Get the quiesce operation
     *
     * @return the operation
     */
    public IQuiesceManagementAPI.QuiesceMgmt getQuiesceOperation() {
        return operationName;
    }

    /**
     * Get the id of the node to be quiesced
     *
     * @return the node id
     */
    public String getNodeId() {
        return nodeId;
    }

    /**
     * Set the id of the node to be quiesced
     *
     * @param nodeId the node id
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
