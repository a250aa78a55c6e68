/*
 * Holds the status of one agent on one node: fixed ruleset, agent and node identifiers plus
 * mutable run times, status text, last exception data, tracing flags, queue mode and trigger
 * interval. Setters store values as given with no validation, and toString summarizes only the
 * fields that are set.
 */
package com.lanritec.belvarex.session.internal.async;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.IAgentInfo;

import java.io.Serializable;
import java.util.Date;

public class AgentInfo implements Serializable, IAgentInfo {

  /** Subversion Id Version String for this instance. */
  private static final String VERSION = ModuleVersion.register("$Id: AgentInfo.java 207727 2016-08-12 09:52:23Z devuser $");
  
  /**
   * Fixed at 1, so Java serialization treats all versions of this class as compatible regardless
   * of field changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * ruleset, agent and node are set only by the constructor and have no setters, so they stay
   * fixed for the object's life.
   */
  private String ruleset;
  private String agent;
  private String node;
  /**
   * Set separately from node, so it stays null until setNodeName is called.
   */
  private String nodeName;
  /**
   * Date setters store the caller's object itself, so changing that Date afterwards changes the
   * value held here too.
   */
  private Date mLastRunStart;
  private Date mLastRunFinish;
  private Date mNextRunStart;
  private String mAgentStatus;
  private String mLastExceptionData;
  /**
   * Both trace flags start false and change only through their setters.
   */
  private boolean mTraceNextRun;
  private String mBatchRequestorIDForTracing;
  private boolean mTraceNow;
  /**
   * queueMode and triggerInterval are kept as raw strings with no parsing or checks.
   */
  private String queueMode;
  private String triggerInterval;

  public String getTriggerInterval() {

	  return triggerInterval;
  }

  public void setTriggerInterval(String triggerInterval) {

	  this.triggerInterval = triggerInterval;
  }

  public String getQueueMode() {

	  return queueMode;
  }

  public void setQueueMode(String queueMode) {

	  this.queueMode = queueMode;
  }

  public boolean isTraceNextRun() {

    return mTraceNextRun;
  }

  public void setTraceNextRun(boolean aTraceNextRun) {

    mTraceNextRun = aTraceNextRun;
  }

  public String getBatchRequestorIDForTracing() {

    return mBatchRequestorIDForTracing;
  }

  public void setBatchRequestorIDForTracing(String aBatchRequestorIDForTracing) {

    mBatchRequestorIDForTracing = aBatchRequestorIDForTracing;
  }

  /**
   * Every other field stays null or false until its setter runs.
   */
  public AgentInfo(String ruleset, String agent, String node) {
    this.ruleset = ruleset;
    this.agent = agent;
    this.node = node;
  }

  public Date getLastRunStart() {
    return mLastRunStart;
  }

  public void setLastRunStart(Date aLast) {
    mLastRunStart = aLast;
  }

  public Date getLastRunFinish() {
    return mLastRunFinish;
  }

  public void setLastRunFinish(Date aLast) {
    mLastRunFinish = aLast;
  }

  public String getRuleset() {
    return ruleset;
  }

  public String getAgent() {
    return agent;
  }

  public String getNode() {
    return node;
  }

  public String getAgentStatus() {
    return mAgentStatus;
  }

  public void setAgentStatus(String mAgentStatus) {
    this.mAgentStatus = mAgentStatus;
  }

  public String getLastExceptionData() {
    return mLastExceptionData;
  }

  public void setLastExceptionData(String mLastExceptionData) {
    this.mLastExceptionData = mLastExceptionData;
  }

  public Date getNextRunStart() {
    return mNextRunStart;
  }

  public void setNextRunStart(Date aNextRunStart) {
    this.mNextRunStart = aNextRunStart;
  }

  public boolean isTraceNow() {
    return mTraceNow;
  }

  public void setTraceNow(boolean traceNow) {
    this.mTraceNow = traceNow;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  @java.lang.Override
  public java.lang.String toString() {
    // omitNullValues skips unset fields, but the two boolean flags are boxed and never null, so
    // they always appear; new AgentInfo("R", "A", "N") prints AgentInfo{agent=A, ruleset=R,
    // node=N, trace-now=false, trace-next-Run=false}.
    return MoreObjects.toStringHelper(this).
                omitNullValues().
                add("agent", agent).
                add("ruleset", ruleset).
                add("node", node).
                add("nodeName", nodeName).
                add("status", mAgentStatus).
                add("lastRunStart", mLastRunStart).
                add("lastRunFinish", mLastRunFinish).
                add("nextRunStart", mNextRunStart).
                add("lastExceptionData", mLastExceptionData).
                add("batchRequestorIDForTracing", mBatchRequestorIDForTracing).
                add("trace-now",mTraceNow).
                add("trace-next-Run",mTraceNextRun).
                add("queue-mode",queueMode).
                add("trigger-interval",triggerInterval).
                toString();
  }
}
