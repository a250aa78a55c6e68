package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * This interface defines operations for getting agent information.
 *
 */
public interface IAgentInfo
{
  /**
   * Lists the agent's last and next run times, its owning ruleset and node, its status, and its
   * trace flags.
   */
  public static final String COPYRIGHT =
      "Copyright (c) 2016  Example Vendor Co.";
  /**
   * Module version identifier.
   */
  public static final String VERSION = ModuleVersion.register(
      "$Id: IAgentInfo.java 0 2019-10-10 14:59:53Z - $");

  /**
   * Returns the start time of the last run for this agent.
   * 
   * @return Date The start time of the last run for this agent.
   */
  abstract public Date getLastRunStart();

  /**
   * Returns the finish time of the last run for this agent.
   * 
   * @return Date The finish time of the last run for this agent.
   */
  abstract public Date getLastRunFinish();

  /**
   * Gets the Ruleset property for this agent.
   * 
   * @return String The ruleset.
   */
  abstract public String getRuleset();

  /**
   * Gets the name of this agent.
   * 
   * @return String The agent name.
   */
  abstract public String getAgent();

  /**
   * Gets the node that this agent is running on.
   * 
   * @return String The node where the agent is running.
   */
  abstract public String getNode();

  /**
   * Gets the agent status.
   * 
   */
  abstract public String getAgentStatus();

  /**
   * Gets last exception data.
   * 
   * @return String The last exception data.
   */
  abstract public String getLastExceptionData();

  /**
   * Gets the batch requestor id used for tracing.
   * 
   * @return String The batch requestor id.
   */
  abstract public String getBatchRequestorIDForTracing();

  /**
   * Returns whether the agent's next run is to be traced.
   * 
   * @return boolean
   */
  abstract public boolean isTraceNextRun();

  /**
   * Returns the start time of the next run for this agent.
   * 
   * @return Date The start time of the next run for this agent.
   */
  abstract public Date getNextRunStart();

  /**
   * Returns the flag indicating whether this agent's trace is currently
   * turned on
   *
   * @return boolean
   */
  abstract public boolean isTraceNow();

}
