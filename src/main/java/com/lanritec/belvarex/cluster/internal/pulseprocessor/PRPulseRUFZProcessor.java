/*
 * Turns pulse messages from other nodes into a single request to refresh a generation date.
 * preprocessMessage ignores messages whose source is this node and otherwise sets one fixed flag
 * in libraryUpdates. execute passes the map to handleLibraryChanges and clears it in a finally
 * block. However many foreign messages arrive between two execute calls, the map holds at most one
 * entry, so the refresh is requested once per batch.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.HashMap;
import java.util.Map;

/**
 * Processes RUF-Z Pulse updates.
 *
 */
public class PRPulseRUFZProcessor implements IPulseProcessor
{
    private final static String VERSION = ModuleVersion.register("$Id: PRPulseRUFZProcessor.java 140205 2015-06-15 19:03:02Z JohnDoe $");
    public final static LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
    
    /**
     * Its size is only ever 0 or 1, because preprocessMessage writes the same single key each
     * time.
     */
    private Map<String, String> libraryUpdates = new HashMap<String, String>();
    
    PRPulseRUFZProcessor()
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
                oSystemPulseLog.debug("[ Pulse - RUF-Z Processor ] Execute called with no updates to process.");
            }
            return;
        }
        else
        {
            if (oSystemPulseLog.isDebugEnabled())
            {
                int n = libraryUpdates.size();
                oSystemPulseLog.debug("[ Pulse - RUF-Z Processor ] Processing " + n + " update" +(n>1?"s":""));
            }
        }
        
        try
        {
            tools.handleLibraryChanges(libraryUpdates);

            if (oSystemPulseLog.isDebugEnabled())
            {
                oSystemPulseLog.debug("[ Pulse - RUF-Z Processor ] Processing complete");
            }
        }
        finally
        {
        	// Clearing in finally means a failed handleLibraryChanges call does not leave the flag
        	// set for the next batch.
        	libraryUpdates.clear();
        }
        
    }

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#getPulseType()
     */
    @Override
    public String getPulseType()
    {
        return "RUF-Z";
    }

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#preprocessMessage(com.lanritec.belvarex.pub.context.PRPulseMessage, com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {    	    
        ClipboardPage pProcess = tools.findPage("pxProcess");

        String sThisNodeID = pProcess.getString("pxSystemNodeID");
        // The comparison ignores case. A null source node counts as another node, because
        // equalsIgnoreCase returns false for null.
        String nodeToSkip = aPulseMessage.getSourceNode();
    	// Only request a generation date refresh for pulses that came from another node
        if (!sThisNodeID.equalsIgnoreCase(nodeToSkip)) {
            // Only the presence of the key matters, not its value
            libraryUpdates.put("RefreshGenerationDate", "true");
    	}
    }
}
