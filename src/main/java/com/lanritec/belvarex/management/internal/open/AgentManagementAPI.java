/*
 * Reports the node's agent status as a JMX open-data composite. getStatus reads the agent/enable
 * setting, which counts as true when not set, then walks the agent map. Each map value counts as
 * one ruleset, and each of its queues counts as one agent. The four values are stored under the
 * field names declared in FIELDS and passed to OpenData.composite as AgentStatus, so any field
 * added to FIELDS needs a matching put in getStatus.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.async.AgentQueue;
import com.lanritec.belvarex.session.internal.async.AgentsForRuleset;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.SimpleType;

/**
 * The agents of the node as open data: whether agents run, and how many rulesets and agent queues
 * there are, enabled or not.
 */
public class AgentManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final OpenTypeField[] FIELDS = {
    OpenData.field("agentsEnabled", SimpleType.BOOLEAN),
    OpenData.field("rulesetCount", SimpleType.INTEGER),
    OpenData.field("agentCount", SimpleType.INTEGER),
    OpenData.field("enabledAgentCount", SimpleType.INTEGER) };

  public static CompositeData getStatus()
  {
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("agentsEnabled", PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true));
    int rulesets = 0;
    int agents = 0;
    int enabled = 0;
    Map agentMap = Agent.getInstance().getAgentMap();
    // A null agent map reports zero rulesets and agents instead of failing.
    if (agentMap != null)
    {
      for (Iterator it = agentMap.values().iterator(); it.hasNext();)
      {
        rulesets++;
        AgentQueue[] queues = ((AgentsForRuleset) it.next()).getQueues();
        // A ruleset whose queues are null still counts as a ruleset but adds no agents: rulesets
        // with 3 queues and with null queues, two of them enabled, give 2, 3 and 2.
        for (int i = 0; queues != null && i < queues.length; i++)
        {
          agents++;
          if (queues[i].isEnabled())
            enabled++;
        }
      }
    }
    values.put("rulesetCount", rulesets);
    values.put("agentCount", agents);
    values.put("enabledAgentCount", enabled);
    return OpenData.composite("AgentStatus", FIELDS, values);
  }
}
