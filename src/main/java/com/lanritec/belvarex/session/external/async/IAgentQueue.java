/*
 * Read-only view of one agent queue: its agent name, ruleset, node, activity, schedule times,
 * enablement and run status, plus traceNow, which starts tracing with an int option.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.Map;

public abstract interface IAgentQueue
{
  public static final String VERSION = ModuleVersion.register("$Id: IAgentQueue.java 207742 2016-08-12 11:49:28Z DeveloperD $");

  /**
   * String values for agent status; getAgentStatus returns a String, and nothing in the interface
   * restricts it to these three.
   */
  public static final String Agent_Status_Running = "Running";

  public static final String Agent_Status_Exception = "Exception";

  public static final String Agent_Status_Stopped = "Stopped";

  public abstract int getMaxRecords();

  /**
   * The mode is a char, and getModeName gives its name as a String.
   */
  public abstract char getMode();

  public abstract String getModeName();

  /**
   * Redeclaring toString adds no duty, because Object's toString already satisfies it in any
   * implementing class.
   */
  public abstract String toString();

  public abstract String getQueueClass();

  public abstract String getActivityClass();

  public abstract String getActivityName();

  public abstract String getAgentName();

  public abstract String getNodeId();

  public abstract String getNodeType();

  public abstract String getRuleSetName();

  /**
   * Returns the queue number as a String, while IAgent takes queue numbers as int.
   */
  public abstract String getQueueNumber();

  public abstract String getQueueDescription();

  public abstract boolean isEnabled();

  public abstract boolean isRunnable();

  public abstract String getRescheduleInterval();

  public abstract Date getLastRunStart();

  public abstract Date getLastRunFinish();

  public abstract Date getNextRunStart();

  public abstract String getLastExceptionData();

  public abstract String getDefaultAccessGroup();

  public abstract Map getActivityParameters();

  public abstract boolean useAutomaticQueueManagement();

  public abstract boolean getBypassAuthentication();

  public abstract boolean getNoItemsToProcess();

  public abstract boolean getSkipUpdateStats();

  public abstract boolean isRunning();

  public abstract String getAgentStatus();

  public abstract String getAgentCategory();

  public abstract void traceNow(int aTraceOption);
}
