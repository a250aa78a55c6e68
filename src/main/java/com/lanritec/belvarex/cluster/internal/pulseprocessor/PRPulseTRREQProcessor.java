/*
 * Carries out requests from other nodes to terminate a requestor on this node. The work happens at
 * once in preprocessMessage, which passes the raw message parameters to the node's termination
 * handler. execute is empty and nothing is queued. A false result is reported only in debug
 * logging, and an IllegalArgumentException from the handler is logged as a warning instead of
 * being propagated.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulseTRREQProcessor implements IPulseProcessor
{
    private final static String VERSION = ModuleVersion.register("$Id: PRPulseTRREQProcessor.java 140205 2015-06-15 19:03:02Z JohnDoe $");
    public final static LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

    PRPulseTRREQProcessor()
    {

    }

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void execute(IExecutable tools) 
    {

    }

    @Override
    public String getPulseType()
    {
        return "TRREQ";
    }

    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {
        if (oSystemPulseLog.isDebugEnabled())
        {
            oSystemPulseLog.debug("[ Pulse - TRREQ Processor ] Executing");
        }
        try 
        {
            PegaNode node = (PegaNode) tools.getRequestor().getNode();
            // The handler parses the raw parameter string itself, and its boolean result reports
            // whether the requestor was removed.
            boolean success = node.handleTerminateRequestorRequest(aPulseMessage.getParameters());
            if (oSystemPulseLog.isDebugEnabled())
            {
                if(!success)
                {
                    oSystemPulseLog.debug("[ Pulse - TRREQ Processor ] Requestor unsuccessfully removed from the node: "
                    		+ node.getNodeUniqueID() + " Message Parameters: " + aPulseMessage.getParameters());
                }
                oSystemPulseLog.debug("[ Pulse - TRREQ Processor ] Executing complete");
            }
        }
        catch(IllegalArgumentException iaEx)
        {
            if (oSystemPulseLog.isWarnEnabled())
            {
                oSystemPulseLog.warn("[ Pulse - TRREQ Processor ] Error processing terminate request with parameters: " + aPulseMessage.getParameters(), iaEx);
            }
        }
    }
}
