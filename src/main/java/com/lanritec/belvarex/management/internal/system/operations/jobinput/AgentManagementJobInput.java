/*
 * Carries an agent management operation plus either a per-node map of agent details or a single
 * agent name and ruleset. Which of these is filled depends on the constructor used; the fields the
 * other constructor would set stay null. getAgentOperationEnum maps the stored operation onto
 * IAgentManagementAPI.AgentMgmt by enum constant name.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.api.IAgentManagementAPI;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.ArrayList;
import java.util.Map;

/**
 * Job input to invoke Agent management APIs
 */


public class AgentManagementJobInput extends SystemOperationsJobInput {

 private static final String VERSION = ModuleVersion.register("$Id: AgentManagementJobInput.java 207606 2016-08-11 05:54:56Z JaneDoe $");
 private static final long serialVersionUID = 1L;
 /**
  * Agent details grouped under a String key per node; null when the name-and-ruleset constructor
  * built this input.
  */
 private Map<String, ArrayList<AgentDetails>> agentListByNode;
 private SystemOperation agentOperation;
 private String mAgentName = null;
 private String mAgentRuleSet = null;

 public AgentManagementJobInput(SystemOperation agentOperation , Map<String, ArrayList<AgentDetails>> agentList) {
	 this.agentOperation = agentOperation;
	 agentListByNode = agentList ;
 }

 public AgentManagementJobInput(SystemOperation agentOperation , String aAgentName, String aAgentRuleset) {
	 this.agentOperation = agentOperation;
	 this.mAgentName = aAgentName;
	 this.mAgentRuleSet = aAgentRuleset;
 }

 public SystemOperation getAgentOperation() {
	 return agentOperation;
 }

 public Map<String, ArrayList<AgentDetails>> getAgentsListByNode() {
    return agentListByNode;
}

	// Converts the operation to the AgentMgmt type used by IAgentManagementAPI
 public IAgentManagementAPI.AgentMgmt getAgentOperationEnum() {

	 // The cast needs agentOperation to be an enum constant. valueOf then throws
	 // IllegalArgumentException unless AgentMgmt has a constant with the same name: a constant
	 // named X maps only if AgentMgmt.X exists.
	 String OperationName = ((Enum) agentOperation).name();
	 return Enum.valueOf(IAgentManagementAPI.AgentMgmt.class, OperationName);
 }

 @Override
 public String toString() {

 	// Unlike getAgentOperationEnum, this casts directly, so it throws ClassCastException unless
 	// the stored operation is itself an AgentMgmt.
 	return ((IAgentManagementAPI.AgentMgmt)agentOperation).name();
 }

 /**
  * Gets agent name
  *
  * @return the name of agent.
  */
  public String getAgentName() {
	return mAgentName;
  }

 /**
  * Gets agent ruleset
  *
  * @return the name of ruleset to which agent belongs to.
  */
  public String getAgentRuleset() {
	return mAgentRuleSet;
  }

}
