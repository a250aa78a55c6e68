package com.lanritec.platform.remoteexecution.management;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This exception is thrown when a remote execution request is not acknowledged within the timeout.
 */
public class UnresponsiveNodeException extends Exception
{
    private final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Constructor
     *
     * @param taskID The task ID of the remote execution request
     * @param receivingNode The node to which the remote execution request was assigned
     */
    public UnresponsiveNodeException(String taskID, String receivingNode)
    {
        // Both values go through %s formatting, so a null task ID or node name prints as the text
        // "null" rather than failing.
        super(String.format("Remote execution request %s was not acknowledged by node %s within the timeout", taskID, receivingNode));
    }
}
