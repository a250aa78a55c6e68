/*
 * Wraps a MasterForNewAgents so the background process controller can switch agent processing and
 * inspect it. Enabling and stopping only flip the master's disabled-except-startup flag, while the
 * iterator and the running count read the master's agent module directly.
 */
package com.lanritec.belvarex.session.internal.async;

import java.util.Iterator;

/**
 * Exposes enabling, disabling and inspection of agent processing to the background process controller.
 */
public class AgentsBridgeForBackgroundProcessController {
	private static final String VERSION = "$Id$";
	private MasterForNewAgents mMasterForNewAgents;

	public AgentsBridgeForBackgroundProcessController (MasterForNewAgents mMasterForNewAgents) {
		this.mMasterForNewAgents = mMasterForNewAgents;
	}
    public void enableProcessing() {
    	mMasterForNewAgents.setAreAgentsDisabledExceptStartUpOnes(false);
    }

    public Iterator<AgentsForRuleset> getAgentsIterator() {
        // Iterates the values of the agent module's map itself, not a copy.
        return mMasterForNewAgents.mAgent.mAgentMap.values().iterator();
    }

    public void stopProcessing() {
    	mMasterForNewAgents.setAreAgentsDisabledExceptStartUpOnes(true);
    }
    public int getCountOfCurrentlyRunningAgents() {
        return mMasterForNewAgents.mAgent.countOfCurrentlyRunningAgents();
    }

}
