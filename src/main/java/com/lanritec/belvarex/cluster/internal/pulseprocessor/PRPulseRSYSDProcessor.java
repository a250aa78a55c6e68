/*
 * Reinitializes a daemon on this node in response to a pulse. The processor keeps no state:
 * preprocessMessage ignores the message, and each execute call performs exactly one
 * reinitialization, however many messages were preprocessed before it, because none are recorded.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * This Pulse processor will respond to a notification from another node to reinitialize the defrag daemon.
 *
 */
public class PRPulseRSYSDProcessor implements IPulseProcessor
{
    private final static String VERSION = ModuleVersion.register("$Id: PRPulseRSYSDProcessor.java 140205 2015-06-15 19:03:02Z JohnDoe $");
    public final static LogHelper oSystemPulseLog   = new LogHelper("SystemPulse"); 
    

    PRPulseRSYSDProcessor()
    {}

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void execute(IExecutable tools)
    {
        if (oSystemPulseLog.isDebugEnabled())
        {				 
            oSystemPulseLog.debug("[ Pulse - RSYSD Processor ] Processing");
        }
        
        // The reinitialization runs synchronously on the calling path, using the thread taken from
        // tools. An exception here propagates to the caller and skips the completion log.
        tools.reInitializeDefragDaemon(tools.getThread());

        if (oSystemPulseLog.isDebugEnabled())
        {
            oSystemPulseLog.debug("[ Pulse - RSYSD Processor ] Processing complete");
        }
    }
    
    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#getPulseType()
     */
    @Override
    public String getPulseType()
    {
        return "RSYSD";
    }

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#preprocessMessage(com.lanritec.belvarex.pub.context.PRPulseMessage, com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {
        // No preprocessing needed
    }
    
}
