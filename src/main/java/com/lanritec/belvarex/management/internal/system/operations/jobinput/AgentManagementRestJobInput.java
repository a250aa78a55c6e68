/*
 * Pairs one IAgentManagementAPI.AgentMgmt operation with the AgentDetails of the agent it acts on.
 * Both are set in the constructor, and no method here changes them afterwards.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.api.IAgentManagementAPI;

public class AgentManagementRestJobInput extends SystemOperationsJobInput {

  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private AgentDetails agentDetails;
  private IAgentManagementAPI.AgentMgmt agentOperation;

  public AgentDetails getAgentDetails() {
	return agentDetails;
  }

  public IAgentManagementAPI.AgentMgmt getAgentOperation() {
	return agentOperation;
  }

  public AgentManagementRestJobInput(IAgentManagementAPI.AgentMgmt aAgentOperation, AgentDetails aAgentDetails) {
    agentOperation = aAgentOperation;
    agentDetails = aAgentDetails;
  }

  @Override
  public String toString() {
    // Reports only the operation, not the agent details, and throws NullPointerException if the
    // constructor got a null operation.
    return agentOperation.toString();
  }

}
