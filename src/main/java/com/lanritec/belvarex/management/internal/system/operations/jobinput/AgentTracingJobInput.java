/*
 * Holds the ruleset name, agent name and queue item count a job needs to trace an agent. All three
 * fields are final and set once in the constructor, so an instance never changes after it is
 * built.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input to get the agent tracer entries
 */
public class AgentTracingJobInput extends SystemOperationsJobInput {

    private static final String VERSION = ModuleVersion.register("$Id: AgentDebugJobInput.java 207760 2016-08-12 13:13:24Z JohnRoe $");
    private static final long serialVersionUID = 1L;
    private final String rulesetName;
    private final String agentName;
    /**
     * Kept as given; the constructor does not reject zero or negative counts.
     */
    private final int numberOfQueueItemsToProcess;

    public AgentTracingJobInput(String rulesetName, String agentName, int aNumberOfQueueItemsToProcess) {
        this.rulesetName = rulesetName;
        this.agentName = agentName;
        this.numberOfQueueItemsToProcess = aNumberOfQueueItemsToProcess;
    }

    public String getRulesetName() {
        return rulesetName;
    }

    public String getAgentName() {
        return agentName;
    }

    public int getNumberOfQueueItemsToProcess() {

        return numberOfQueueItemsToProcess;
    }
}
