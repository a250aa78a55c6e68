/*
 * Starts, stops or restarts one agent queue through the session's AgentUtils, keyed by the agent's
 * ruleset and name from the input. Each operation maps to one AgentUtils call whose boolean result
 * decides the answer. Success is echoed with the same name and rule_set keys that
 * AgentManagementJobForRest uses, so both REST replies share field names. An unknown operation
 * yields an INVALIDINPUT error and a false result yields a FAIL error, each with the matching HTTP
 * status.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs.rest;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentManagementRestJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.context.AgentUtils;

import org.json.simple.JSONObject;

/**
 * Starts, stops or restarts one agent of the node it runs on for the REST API:
 * {"name":..., "rule_set":..., "operation":...}, or an error JSON when the agent's queue did not
 * change.
 */
public class AgentManagementJSONJobForRest extends AbstractSystemOperationsJob<AgentManagementRestJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String OPERATION = "operation";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final AgentManagementRestJobInput aJobInput) {
    AgentUtils agentUtils = PREngineProvider.getSession().getAgentUtils();
    AgentDetails agent = aJobInput.getAgentDetails();
    // Every case either assigns this or returns, so it is always set before the check below.
    boolean done;
    switch (aJobInput.getAgentOperation()) {
      case startAgents:
        done = agentUtils.startQueue(agent.getRulesetName(), agent.getAgentName());
        break;
      case stopAgents:
        done = agentUtils.terminateQueue(agent.getRulesetName(), agent.getAgentName());
        break;
      case restartAgents:
        done = agentUtils.restartQueue(agent.getRulesetName(), agent.getAgentName());
        break;
      default:
        return generateErrorJSON("Unknown agent operation " + aJobInput.getAgentOperation(),
            PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus());
    }
    // A false result from AgentUtils becomes a FAIL error naming the operation and ruleset:agent,
    // e.g. "Operation stopAgents failed for agent R:A".
    if (!done) {
      return generateErrorJSON(String.format("Operation %s failed for agent %s:%s", aJobInput.getAgentOperation(),
          agent.getRulesetName(), agent.getAgentName()), PegaManagementResultBase.Status.FAIL.getHttpStatus());
    }
    JSONObject result = new JSONObject();
    // Reuses the agent listing's public keys so clients read one field naming for both jobs.
    result.put(AgentManagementJobForRest.NAME, agent.getAgentName());
    result.put(AgentManagementJobForRest.RULE_SET, agent.getRulesetName());
    // The operation's string form, so the reply states which of the three calls ran.
    result.put(OPERATION, aJobInput.getAgentOperation().toString());
    return result;
  }
}
