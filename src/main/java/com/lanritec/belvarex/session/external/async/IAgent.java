/*
 * Contract for the agent subsystem: enabling it, per-queue control, timing settings, a thread pool
 * and batch work queueing. Queues are addressed either by ruleset name plus an int queue number or
 * by ruleset name plus agent name, giving the two overload sets of restartQueue and
 * terminateQueue. getAgentMap exposes IAgentsForRuleset entries, each holding IAgentQueue objects.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Map;

public abstract interface IAgent
{
  public static final String VERSION = ModuleVersion.register("$Id: IAgent.java 97920 2014-07-16 07:13:47Z DeveloperC $");

  public abstract boolean isEnabled();

  public abstract boolean setEnabled(boolean aEnabled);

  public abstract boolean isQueueEnabled(String aRuleSetName, int aQueueNumber);

  /**
   * Map keyed by String whose values hold the IAgentQueue arrays.
   */
  public abstract Map<String, IAgentsForRuleset> getAgentMap();

  public abstract boolean restartQueue(String aRuleSetName, int aQueueNumber);

  public abstract boolean terminateQueue(String aRuleSetName, int aQueueNumber);

  public abstract boolean delayExecution(String aRuleSetName, int aQueueNumber);

  public abstract long getMinimumWakeup();

  public abstract long getMasterWakeup1();

  public abstract long getMasterWakeup2();

  public abstract long getMasterDelay();

  public abstract int getThreadPoolSize();

  public abstract Object queueBatchActivity(IPRRequestor aRequestor, String aActivityClass, String aActivityName, ParameterPage aParams, ClipboardPage aPrimaryPage, List aPages, String aDescription, boolean aFlag, ClipboardPage aStepPage);

  public abstract void stop();

  /**
   * Batch tasks go in through queueBatchAsyncLoad and can be taken back out by key with
   * removeBatchRequestorTask, which returns the task.
   */
  public abstract boolean queueBatchAsyncLoad(IBatchRequestorTask aTask);

  public abstract IBatchRequestorTask removeBatchRequestorTask(Object aKey);

  public abstract int getThreadPoolQueueSize();

  public abstract boolean restartQueue(String aRuleSetName, String aAgentName);

  public abstract boolean terminateQueue(String aRuleSetName, String aAgentName);

  public abstract void checkLongWaitingBatchRequestsAndGenerateAlert();

  public abstract void awaitForGracefulShutdown();
}
