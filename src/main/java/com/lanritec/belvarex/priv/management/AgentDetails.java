/*
 * An immutable key naming an agent by its ruleset, agent name and node id. Equality and hashing
 * both come from the concatenated text of the three fields.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class AgentDetails implements Serializable
{

  private static final long serialVersionUID = 1L;

  public static final String VERSION         = ModuleVersion.register("$Id: AgentDetails.java 0 2019-10-10 14:59:46Z - $");

  public static final String COPYRIGHT       = "Copyright (c) 2016  Example Corp.";

  private final String       rulesetName;

  private final String       agentName;

  private final String       nodeId;

  public AgentDetails(String rulesetName, String agentName, String nodeId)
  {
    this.rulesetName = rulesetName;
    this.agentName = agentName;
    this.nodeId = nodeId;
  }

  public String getAgentName()
  {
    return agentName;
  }

  public String getRulesetName()
  {
    return rulesetName;
  }

  public String getNodeId()
  {
    return nodeId;
  }

  @Override
  public String toString()
  {
    // Joins agentName, rulesetName and nodeId with no separator. A null field is rendered as the
    // text "null".
    return agentName + rulesetName + nodeId;
  }

  @Override
  public boolean equals(Object aObj)
  {
    if (aObj != null && aObj instanceof AgentDetails)
    {
      AgentDetails b = (AgentDetails) aObj;
      // Compares only the joined text. For example, agent "ab" with ruleset "c" equals agent "a"
      // with ruleset "bc" when the node id is the same, since both give "abc" plus that id.
      return b.toString().equals(toString()) ? true : false;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Hashes the same joined text that equals compares, so objects that are equal always get equal
    // hashes in hash-based collections.
    return toString().hashCode();
  }
}
