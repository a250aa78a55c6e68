/*
 * Coordinates full text search refreshes across the cluster. preprocessMessage only queues each
 * message. execute walks the queue in arrival order and parses each message's pipe-separated
 * key=value parameters. It then calls reinitializeFTS, either with one of three cluster-wide
 * refresh actions or, when the message's nodeId names this node, with a "reinit" action carrying
 * node-specific settings. The queue is emptied in a finally block, so each queued message is
 * processed at most once, even when a refresh throws.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Pega System defines and sends 'RRFTS' pulse events to coordinate refreshing the full text search (FTS) across nodes.  This class 
 * receives and handles those Pulse events.
 * 
 * 
 */

public class PRPulseRRFTSProcessor implements IPulseProcessor
{
    private final static String VERSION = ModuleVersion.register("$Id: PRPulseRRFTSProcessor.java 196735 2016-06-09 06:33:06Z AlexSmith $");
    public final static LogHelper oSystemPulseLog = new LogHelper("SystemPulse"); 

    /**
     * Messages queued since the last execute. preprocessMessage fills this collection and execute
     * drains it.
     */
    private Collection<PRPulseMessage> aPulseMessages = new ArrayList<>();

    PRPulseRRFTSProcessor()
    {}

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void execute(IExecutable tools)
    {
        if (aPulseMessages.isEmpty())
        {
            if (oSystemPulseLog.isDebugEnabled())
            {
                oSystemPulseLog.debug("[ Pulse - RRFTS Processor ] Execute called with no updates to process.");
            }
            return;
        }
        else if (oSystemPulseLog.isDebugEnabled())
        {
            int n = aPulseMessages.size();
            oSystemPulseLog.debug("[ Pulse - RRFTS Processor ] executing " + n + " message" +(n>1?"s":""));
        }
        
        try
        {
            // This node's ID is read once per batch. It is compared, ignoring case, with each
            // message's nodeId.
            ClipboardPage pProcess = tools.findPage("pxProcess");
            String sThisNodeID = pProcess.getString("pxSystemNodeID");
            for (PRPulseMessage message : aPulseMessages)
            {
                String msgParam = message.getParameters();
                
                // Parameters look like "action=reinit|nodeId=N1|data=true|indexDir=idx". split
                // takes a regular expression, so the pipe must be escaped, or each character would
                // become its own field.
                String[] params = msgParam.split("\\|");
                String action = null;
                String targetNode = null;
                String indexDir = null;
                boolean isDNode = false;
                
                // parse each of the sub parameters
                for (String subParam: params)
                {
                    // The limit of -1 keeps an empty value, so "indexDir=" yields ["indexDir", ""]
                    // rather than dropping the second element.
                    String[] subParams = subParam.split("=", -1);
                    String key = subParams[0];
                    String val = subParams[1];
                    
                    if ("action".equals(key))
                    {
                        action = val;
                    }
                    else if ("nodeId".equals(key))
                    {
                        targetNode = val;
                    }
                    else if ("data".equals(key))
                    {
                        // Boolean.valueOf returns true only for "true", ignoring case. Any other
                        // text, including an empty value, gives false.
                        isDNode = Boolean.valueOf(val);
                    }
                    else if ("indexDir".equals(key))
                    {
                        indexDir = val;
                    }
                    else if (oSystemPulseLog.isWarnEnabled())
                    {
                        oSystemPulseLog.warn("[ Pulse - RRFTS Processor ] Invalid parameter specified for pulse type RRFTS: " + subParam);
                    }
                }
                
                // These three actions are passed to reinitializeFTS unchanged and run on every
                // node, whatever nodeId says. Any other action, or none at all, falls through to
                // the node-targeted branch.
                if (action != null && ("refreshClients".equals(action) || "refreshDataNodes".equals(action) || "refreshAllNodes".equals(action)))
                {
                    if (oSystemPulseLog.isTraceEnabled()) 
                    {
                        oSystemPulseLog.trace("[ Pulse - RRFTS Processor ] Beginning " + action); 
                    }

                    Options options = new Options.Builder().action(action).build();
                    tools.reinitializeFTS(options);

                    if (oSystemPulseLog.isTraceEnabled()) 
                    {
                        oSystemPulseLog.trace("[ Pulse - RRFTS Processor ] Refresh complete");
                    }
                }
                else if (targetNode.equalsIgnoreCase(sThisNodeID))
                {
                    if (oSystemPulseLog.isTraceEnabled()) 
                    {
                        oSystemPulseLog.trace("[ Pulse - RRFTS Processor ] Beginning reinitialization of this node");            	
                    }
                    
                    //Settings to initialize this specific node with
                    NodeSettings nodeSettings = new NodeSettings.Builder().data(isDNode).indexDirectory(indexDir).build();
                    Options options = new Options.Builder().action("reinit").nodeSettings(nodeSettings).build();
                    tools.reinitializeFTS(options);

                    if (oSystemPulseLog.isTraceEnabled()) 
                    {
                        oSystemPulseLog.trace("[ Pulse - RRFTS Processor ] Reinitialization complete");            	
                    }
                }

                if (oSystemPulseLog.isDebugEnabled())
                {
                    oSystemPulseLog.debug("[ Pulse - RRFTS Processor ] Processing complete");
                }
            }
        }
        finally
        {
            aPulseMessages.clear();
        }
    }
    
    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#getPulseType()
     */
    @Override
    public String getPulseType()
    {
        return "RRFTS";
    }

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#preprocessMessage(com.lanritec.belvarex.pub.context.PRPulseMessage, com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {
        aPulseMessages.add(aPulseMessage);
    }
}
