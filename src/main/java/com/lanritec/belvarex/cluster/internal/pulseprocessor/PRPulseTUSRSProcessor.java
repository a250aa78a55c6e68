/*
 * Queues requestor termination pulse messages and, when execute runs, hands them one by one and in
 * arrival order to the session's requestor management utilities. preprocessMessage only appends to
 * aPulseMessages. execute iterates the list and clears it in a finally block, so an exception on
 * one message also drops the rest of that batch. The session comes from PREngineProvider, not from
 * the tools argument.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;

public class PRPulseTUSRSProcessor implements IPulseProcessor
{
    private final static String VERSION = ModuleVersion.register("$Id: PRPulseTUSERSProcessor.java 207693 2016-08-11 23:17:59Z SamTaylor $");
    public final static LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
    
    private Collection<PRPulseMessage> aPulseMessages = new ArrayList<PRPulseMessage>();

    PRPulseTUSRSProcessor()
    {}

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void execute(IExecutable tools) 
    {
        // There is no early return on an empty queue: the loop simply runs zero times. With 0 or 1
        // messages the log says "message", and with 2 it says "messages".
        if (oSystemPulseLog.isDebugEnabled())
        {
            int n = aPulseMessages.size();
            oSystemPulseLog.debug("[ Pulse - TUSRS Processor ] Executing " + n + " message" + (n > 1 ? "s" : ""));
        }

        try 
        {
            for (PRPulseMessage message : aPulseMessages)
            {
                PREngineProvider.getSession().getPRRequestorManagementUtils().handleRequestorTerminationPulseEvent(message);
            }
        }
        finally 
        {
            aPulseMessages.clear();
        }
    }

    @Override
    public String getPulseType()
    {
        return "TUSRS";
    }

    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {
        aPulseMessages.add(aPulseMessage);
    }
}
