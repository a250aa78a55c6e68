/*
 * Lists the agent queues of this node for the REST API, either all of them or the single one that
 * matches a name and ruleset. getQueues gathers the queues from the session's agent map. describe
 * turns one queue into the REST field set, and format renders its timestamps. An unknown operation
 * yields INVALIDINPUT and a missing agent yields GONE, both through the base job's error JSON.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs.rest;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentManagementJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The agents of the node it runs on for the REST API, in its field names: all of them
 * ({"agents":[...]}) or one agent by name and ruleset ({"agent":{...}}).
 */
public class AgentManagementJobForRest extends AbstractSystemOperationsJob<AgentManagementJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Top-level keys of the two replies: AGENTS holds the array of the full listing, AGENT the
   * object for a single match.
   */
  static final String AGENTS = "agents";
  static final String AGENT = "agent";
  /**
   * Public because AgentManagementJSONJobForRest writes its replies with these same keys.
   */
  public static final String NAME = "name";
  public static final String RULE_SET = "rule_set";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final AgentManagementJobInput aJobInput) {
    JSONObject result = new JSONObject();
    switch (aJobInput.getAgentOperationEnum()) {
      case getAllAgentsInfoForNode:
        JSONArray agents = new JSONArray();
        // One entry per queue in the order getQueues yields them; disabled agents produce an empty
        // array rather than an error.
        for (IAgentQueue queue : getQueues()) {
          agents.add(describe(queue));
        }
        result.put(AGENTS, agents);
        break;
      case agentDetailsRest:
        // Linear scan for the first queue whose agent name and ruleset both equal the input
        // exactly (case-sensitive); the input's name and ruleset must be non-null for equals to be
        // called.
        for (IAgentQueue queue : getQueues()) {
          if (aJobInput.getAgentName().equals(queue.getAgentName()) && aJobInput.getAgentRuleset().equals(queue.getRuleSetName())) {
            result.put(AGENT, describe(queue));
            return result;
          }
        }
        // Reached only when no queue matched, including when agents are disabled and getQueues
        // returns nothing.
        return generateErrorJSON("Agent " + aJobInput.getAgentRuleset() + ":" + aJobInput.getAgentName() + " is not on this node",
            PegaManagementResultBase.Status.GONE.getHttpStatus());
      default:
        return generateErrorJSON("Unknown agent operation " + aJobInput.getAgentOperationEnum(),
            PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus());
    }
    return result;
  }

  /**
   * The agent queues of this node; none when agents are disabled ("agent/enable").
   */
  static List<IAgentQueue> getQueues() {
    // Always a fresh list, never null, so callers can iterate it without checks.
    List<IAgentQueue> queues = new ArrayList<>();
    // The setting defaults to true, so agents count as enabled unless agent/enable is explicitly
    // false.
    if (!PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true)) {
      return queues;
    }
    // No static agent means no queues to report, not an error.
    IAgent agent = PREngineProvider.getSession().static_Agent();
    if (agent == null) {
      return queues;
    }
    // Null ruleset entries and null queues are skipped, so the result holds only non-null queues.
    for (IAgentsForRuleset agentsForRuleset : agent.getAgentMap().values()) {
      if (agentsForRuleset == null) {
        continue;
      }
      for (IAgentQueue queue : agentsForRuleset.getQueues()) {
        if (queue != null) {
          queues.add(queue);
        }
      }
    }
    return queues;
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  static JSONObject describe(IAgentQueue aQueue) {
    // Used only for rendering the three run timestamps below.
    DateTimeUtils dateTimeUtils = PREngineProvider.getExec().getDateTimeUtils();
    JSONObject agent = new JSONObject();
    agent.put(NAME, aQueue.getAgentName());
    agent.put(RULE_SET, aQueue.getRuleSetName());
    agent.put("status", aQueue.getAgentStatus());
    agent.put("mode", aQueue.getModeName());
    agent.put("category", aQueue.getAgentCategory());
    agent.put("queue_class", aQueue.getQueueClass());
    agent.put("enabled", aQueue.isEnabled());
    // The reschedule interval is written as the queue returns it, without formatting.
    agent.put("scheduling", aQueue.getRescheduleInterval());
    agent.put("last_run_start", format(dateTimeUtils, aQueue.getLastRunStart()));
    agent.put("last_run_finish", format(dateTimeUtils, aQueue.getLastRunFinish()));
    agent.put("next_run_start", format(dateTimeUtils, aQueue.getNextRunStart()));
    // The exception data is added only when the status is exactly "Exception", so the key is
    // absent for any other status.
    if ("Exception".equals(aQueue.getAgentStatus())) {
      agent.put("last_exception", aQueue.getLastExceptionData());
    }
    return agent;
  }

  /**
   * A null date becomes an empty string, so the three timestamp keys are always present in the
   * JSON.
   */
  private static String format(DateTimeUtils aDateTimeUtils, Date aDate) {
    return aDate == null ? "" : aDateTimeUtils.formatDateTimeStamp(aDate);
  }
}
