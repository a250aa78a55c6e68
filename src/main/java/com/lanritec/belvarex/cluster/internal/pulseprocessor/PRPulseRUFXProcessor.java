/*
 * Gathers library change notices from pulse messages and applies them together. preprocessMessage
 * records each message's parameters under its instance key in libraryUpdates. execute passes the
 * whole map to handleLibraryChanges and then clears it in a finally block. Because the map is
 * keyed by instance key, a later message for the same key replaces an earlier one within the same
 * batch.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.HashMap;
import java.util.Map;

/**
 * Processes RUF-X Pulse updates.
 *
 */
public class PRPulseRUFXProcessor implements IPulseProcessor
{
    private final static String VERSION = ModuleVersion.register("$Id: PRPulseRUFXProcessor.java 140205 2015-06-15 19:03:02Z JohnDoe $");
    public final static LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
    
    /**
     * Maps an instance key to its parameters. As a HashMap, it does not keep arrival order, and
     * only the latest parameters for each key survive until execute.
     */
    private Map<String, String> libraryUpdates = new HashMap<String, String>();
    
    PRPulseRUFXProcessor()
    {}

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void execute(IExecutable tools)
    {
        if (libraryUpdates.isEmpty())
        {
            if (oSystemPulseLog.isDebugEnabled())
            {
                oSystemPulseLog.debug("[ Pulse - RUF-X Processor ] Execute called with no updates to process.");
            }
            return;
        }
        else
        {
            if (oSystemPulseLog.isDebugEnabled())
            {
                int n = libraryUpdates.size();
                oSystemPulseLog.debug("[ Pulse - RUF-X Processor ] Processing " + n + " update" +(n>1?"s":""));
            }
        }
        
        try
        {
            tools.handleLibraryChanges(libraryUpdates);

            if (oSystemPulseLog.isDebugEnabled())
            {
                oSystemPulseLog.debug("[ Pulse - RUF-X Processor ] Processing complete");
            }
        }
        finally
        {
        	// Clearing in finally drops the batch even if handleLibraryChanges throws, so nothing
        	// carries over into the next execute.
        	libraryUpdates.clear();
        }
    }

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#getPulseType()
     */
    @Override
    public String getPulseType()
    {
        return "RUF-X";
    }

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#preprocessMessage(com.lanritec.belvarex.pub.context.PRPulseMessage, com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {
        String insKey   = null; 
        String sParameters = null;
                
        insKey = aPulseMessage.getPzInsKey();
        
        sParameters = aPulseMessage.getParameters();
        
        // Missing or empty parameters or key only produce a warning. The entry is still stored by
        // the put below.
        if (sParameters == null || sParameters.length() == 0  || insKey == null || insKey.length() == 0)
        {
            if (oSystemPulseLog.isWarnEnabled())
            {
                    oSystemPulseLog.warn("[ Pulse - RUF-X Processor ] Bad data encountered in updates list(RUF-X clear type: missing sParameters or insKey). Contact your BelvaRex administrator to file a possible bug report.");
            }
        }    

        // For example, two messages with key K carrying parameters a and then b leave a single
        // entry, K mapped to b.
        libraryUpdates.put(insKey, sParameters);
    }

}
