package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.AgentTracingUtils;
import com.lanritec.belvarex.session.external.async.IAgentQueue;

/**
 * To schedule tracing for agent
 *
 */
public class AgentTracingUtilsImpl implements AgentTracingUtils {

    private static final String VERSION = ModuleVersion.register("$Id: AgentDebugUtilsImpl.java 207962 2016-08-19 13:24:39Z DevUserB $");
    private static AgentTracingUtilsImpl gInstance = new AgentTracingUtilsImpl();
    private static final LogHelper O_LOG = new LogHelper(AgentTracingUtilsImpl.class);
    
    private AgentTracingUtilsImpl() {
        
    }
    
    public static AgentTracingUtils getInstance() {
        return gInstance;
    }
        
    /**
     * Schedules tracing for the specified agent
     * @param aAgentName
     * @param aAgentRuleset
     * @param aNodeID
     * @param isTraceNow if true, the agent is flagged to be traced now. if false, the agent is flagged to be traced on its next run.
     * @return true if tracing is scheduled successfully
     */
    @Override
    public boolean scheduleTracingForAgent(String aAgentName, String aAgentRuleset, String aNodeID, boolean isTraceNow) {
        boolean tracingScheduled = false;     
        // Tracing is scheduled only when the per-agent lock is obtained; otherwise the method
        // returns false without retrying.
        if(AgentInfoManager.acquireLockOnAgentInfo(aAgentName, aAgentRuleset, aNodeID)) {
            try {
                tracingScheduled = scheduleTracing(AgentInfoManager.getAgentInfo(aAgentName, aAgentRuleset, aNodeID), isTraceNow);
            } finally {
                AgentInfoManager.releaseLockOnAgentInfo(aAgentName, aAgentRuleset, aNodeID);
            }   
        }        
        return tracingScheduled;
    }
    
    /**
     * Schedule tracing for the agent
     * @param agentInfo
     * @param isTraceNow
     * @return true if the tracing is successfully scheduled, false otherwise.
     */
    private boolean scheduleTracing(AgentInfo agentInfo, boolean isTraceNow) {
        boolean tracingScheduled = false;
        // A missing AgentInfo (no entry for this agent and node) yields false.
        if(agentInfo != null) {
            // At most one pending trace per agent is allowed; an existing trace-now or next-run
            // flag blocks a new request.
            if(isTracingAlreadyScheduled(agentInfo)) {
                tracingScheduled = false;
                O_LOG.infoForced("There is already a tracer session scheduled for the agent " + agentInfo.getRuleset() + ":" + agentInfo.getAgent() + " on node " + agentInfo.getNode());
            } else {                
                updateTracingFieldInAgentInfo(agentInfo, isTraceNow);                
                tracingScheduled = true;
                logDebugMessage("scheduled tracing for agent " + agentInfo.getRuleset() + ":"+ agentInfo.getAgent() + " on node " + agentInfo.getNode() + ". isTraceNow " + isTraceNow);
            }
        }
        return tracingScheduled;
    }
    
    /**
     * Update the tracing fields in AgentInfo and cache it again.
     * @param agentInfo 
     * @param isTraceNow
     */
    private void updateTracingFieldInAgentInfo(AgentInfo agentInfo, boolean isTraceNow) {
        // Any requestor id from an earlier trace is cleared before the new flag is set, so rerun
        // items are not tied to a stale requestor.
        agentInfo.setBatchRequestorIDForTracing(null);
        if(isTraceNow) {
            agentInfo.setTraceNow(true);
        } else {
            agentInfo.setTraceNextRun(true);
        }    
        // The modified AgentInfo has to be written back, or the flag change is not seen through
        // AgentInfoManager.
        AgentInfoManager.setAgentInfo(agentInfo);        
    }

    /**
     * Return true if tracing is already scheduled
     * @return
     */
    private boolean isTracingAlreadyScheduled(AgentInfo agentInfo) {
        return (agentInfo.isTraceNextRun() || agentInfo.isTraceNow());
    }
    
    /**
     * run the agent immediately for tracing
     * @param aAgentName
     * @param aAgentRuleset
     * @return
     */
    @Override
    public boolean runAgentNow(String aAgentName, String aAgentRuleset, int numberOfItemsToTrace) {
        // Returns false when no queue is loaded for this ruleset and agent on this node.
        IAgentQueue agentQueue = ((AgentUtilsImpl)AgentUtilsImpl.getInstance()).getAgentQueue(aAgentRuleset, aAgentName);
        if(agentQueue == null) {
            return false;
        }
        agentQueue.traceNow(numberOfItemsToTrace);
        return true;
    }
       
    /**
     * Clear tracing fields like isTraceNow, isTraceNextRun, batchRequestorId from agentInfo
     * @param aAgentName
     * @param aAgentRuleset
     * @param aNodeID
     */
    @Override
    public void resetTracingFieldsInAgentInfo(String aAgentName, String aAgentRuleset, String aNodeID) {
        AgentInfo agentInfo = AgentInfoManager.getAgentInfo(aAgentName, aAgentRuleset, aNodeID);
        if(agentInfo != null) {            
            agentInfo.setTraceNextRun(false);
            agentInfo.setTraceNow(false);
            agentInfo.setBatchRequestorIDForTracing(null);
            AgentInfoManager.setAgentInfo(agentInfo);
            logDebugMessage("Tracing fields have been reset for Agent " + aAgentRuleset + ":" + aAgentName + " on node " + aNodeID);
        }
    }
    
    /**
     * Update the requestor Id for rerun items of tracing agent in AgentInfo
     * @param aAgentName
     * @param aAgentRuleset
     * @param aNodeID
     * @param requestorId requestor Id in which rerun items will be added.
     */
    @Override
    public void updateRequestorIdInAgentInfo(String aAgentName, String aAgentRuleset, String aNodeID, String requestorId) {
        AgentInfo agentInfo = AgentInfoManager.getAgentInfo(aAgentName, aAgentRuleset, aNodeID);
        if(agentInfo != null) {
            agentInfo.setBatchRequestorIDForTracing(requestorId);
            AgentInfoManager.setAgentInfo(agentInfo);
            logDebugMessage("Added requestor Id "+ requestorId + " for tracing agent " + aAgentRuleset + ":" + aAgentName + " on node " + aNodeID);
        }
    }
    
    void logDebugMessage(String aMessage) {
        if(O_LOG.isDebugEnabled()) {
            O_LOG.debug(aMessage);
        }
    }    
       
}
