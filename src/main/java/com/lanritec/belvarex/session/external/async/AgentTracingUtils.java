/*
 * Operations on agents addressed by agent name and ruleset: scheduling tracing for a node, running
 * an agent queue now, resetting tracing fields in agent info, and setting a requestor id in agent
 * info for a node.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface AgentTracingUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: AgentDebugUtils.java 207839 2016-08-16 13:32:44Z DeveloperB $");

  public abstract boolean scheduleTracingForAgent(String aAgentName, String aAgentRuleset, String aNodeId, boolean aTrace);

  public abstract boolean runAgentNow(String aAgentName, String aAgentRuleset, int aQueueNumber);

  public abstract void resetTracingFieldsInAgentInfo(String aAgentName, String aAgentRuleset, String aNodeId);

  public abstract void updateRequestorIdInAgentInfo(String aAgentName, String aAgentRuleset, String aNodeId, String aRequestorId);
}
