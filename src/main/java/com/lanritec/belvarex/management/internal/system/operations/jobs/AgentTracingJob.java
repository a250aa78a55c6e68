/*
 * Finds the agent's queue among this node's agents by ruleset and agent name. If the queue is
 * found, it calls traceNow with the item count from the input and returns an empty string.
 * Otherwise it returns a message naming ruleset:agent, e.g. "Agent R:A is not on this node".
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentTracingJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;

/**
 * Runs an agent of the node it runs on now, under the tracer that was scheduled for it: the agent
 * processes the given number of queue items (0 for a full run). The result is blank when the run
 * was started, otherwise the reason it was not.
 */
public class AgentTracingJob extends AbstractSystemOperationsJob<AgentTracingJobInput, String> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String invokeOperation(final AgentTracingJobInput aJobInput) {
    IAgentQueue queue = findQueue(aJobInput.getRulesetName(), aJobInput.getAgentName());
    // Covers both an unknown ruleset and an unknown agent, since findQueue returns null for
    // either.
    if (queue == null) {
      return "Agent " + aJobInput.getRulesetName() + ":" + aJobInput.getAgentName() + " is not on this node";
    }
    queue.traceNow(aJobInput.getNumberOfQueueItemsToProcess());
    return "";
  }

  /**
   * Returns the first queue of the ruleset whose agent name matches. It returns null when the
   * session has no agents, the ruleset has no entry, or no queue matches.
   */
  private static IAgentQueue findQueue(String aRulesetName, String aAgentName) {
    IAgent agents = PREngineProvider.getSession().static_Agent();
    IAgentsForRuleset agentsForRuleset = agents == null ? null : agents.getAgentMap().get(aRulesetName);
    if (agentsForRuleset == null) {
      return null;
    }
    for (IAgentQueue queue : agentsForRuleset.getQueues()) {
      // Null entries in the queue list are skipped. The input's agent name must not be null, since
      // it is the receiver of equals.
      if (queue != null && aAgentName.equals(queue.getAgentName())) {
        return queue;
      }
    }
    return null;
  }
}
