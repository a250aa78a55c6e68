/*
 * Records one clear attempt, identified by the node id and service package name fixed at
 * construction. setFailStatus switches the result to failed and stores the message. Nothing
 * switches it back, so a later call only replaces the message.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * The outcome of clearing the requestor pool of one service package on one node: successful until
 * a failure is recorded with its message.
 */
public class RequestorPoolClearResult implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final String nodeId;
    private final String servicePackageName;
    /**
     * Defaults to true, so a result that is never marked failed reports success with a null
     * message.
     */
    private boolean successful = true;
    private String message;

    public RequestorPoolClearResult(String aNodeId, String aServicePackageName)
    {
        nodeId = aNodeId;
        servicePackageName = aServicePackageName;
    }

    public void setFailStatus(String aMessage)
    {
        successful = false;
        message = aMessage;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public String getServicePackageName()
    {
        return servicePackageName;
    }

    public String getMessage()
    {
        return message;
    }
}
