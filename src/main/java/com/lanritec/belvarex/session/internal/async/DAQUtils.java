/*
 * Static helpers that build, look up and merge Data-Agent-Queue (DAQ) pages derived from a rule
 * agent queue page (raq). The main entry, createUpdateDAQAndGet, optionally purges this node's
 * agent info and switches the requestor to the RAQ's tenant. It then delegates to NodeTypeDAQUtils
 * when node classification is enabled, or to NodeIdDAQUtils otherwise, and restores the tenant
 * afterwards. The lookup helpers return null when called in the mode that is not in effect.
 * cloneDAQFromRAQ and updateAgents build a DAQ's contents and overlay an existing DAQ's per-agent
 * settings onto it, while saving goes through DAQDbUtils.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.util.Iterator;
import java.util.Set;

public class DAQUtils {

  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: DAQUtils.java 162052 2015-11-06 08:37:00Z DevUserTwo $");
  protected static final LogHelper logger = new LogHelper(
  DAQUtils.class);

  static final ClipboardPage createUpdateDAQAndGet(PRThread thread, ClipboardPage raq, String currentHash) {

    // Runs before the tenant switch and in both classification modes.
    cleanUpAgentInfo(raq);

    // First, set the tenant info. Read it from the RAQ being processed, if any
    String oldTenantName = getAndSetTenantInfoFromRAQ(thread, raq);

    // Now create the DAQ, whatever it is supposed to be
    ClipboardPage daq = null;
    // The finally block restores the requestor's tenant even when the delegate throws.
    try {
    if (AgentRuleUtils.NODE_CLASSIFICATION.isNodeClassificationEnabled()) {
      daq = NodeTypeDAQUtils.createUpdateDAQAndGet(thread, raq, currentHash);
    } else {
      daq = NodeIdDAQUtils.createUpdateDAQAndGet(thread, raq, currentHash);
    }
    } finally {
    // Restore the previous tenant
    if(oldTenantName != null){
      ((IPRRequestor) thread.getRequestor()).setTenantName(oldTenantName);
    }
    }

    return daq;
  }

  /**
   * Returns the requestor's tenant name from before the switch. Returns null when the RAQ has no
   * tenant ID or the tenant cache has no entry for it, in which case the tenant is not changed.
   */
  public static String getAndSetTenantInfoFromRAQ(PRThread thread, ClipboardPage raq){
    String oldTenantName = null;
    String tenantId = ((ClipboardPageAPI)raq).getTenantId();
    if(tenantId != null){
      ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache()
        .getInfoFromHash(tenantId);
      if(tenantInfo != null){
        oldTenantName = ((IPRRequestor)thread.getRequestor()).getTenantName();
        ((IPRRequestor)thread.getRequestor()).setTenantName(tenantInfo.getTenantName());
      }
    }
    return oldTenantName;
  }

  /**
   * Looks up the DAQ for node type "RunOnAllNodes"; this only applies with node classification
   * enabled.
   */
  static ClipboardPage getExistingImplicitNodeTypeDAQ(PRThread thread, ClipboardPage raq) {
    if (AgentRuleUtils.NODE_CLASSIFICATION.isNodeClassificationEnabled()) {
      return getExistingNodeTypeDAQ(thread, raq, "RunOnAllNodes");
    } else {
      return null;
    }
  }

  /**
   * The reverse of the node-type lookups: returns null when classification is on, otherwise the
   * DAQ keyed by this node's ID.
   */
  public static ClipboardPage getExistingDAQ(PRThread thread, ClipboardPage raq){
    if (AgentRuleUtils.NODE_CLASSIFICATION.isNodeClassificationEnabled()) {
      return null;
    } else {
      String nodeId = NodeIdDAQUtils.getNodeId(thread);
      return NodeIdDAQUtils.getExistingDAQ(thread, raq, nodeId);
    }
  }

  static ClipboardPage getExistingNodeTypeDAQ(PRThread thread, ClipboardPage raq, String nodeType){
    if (AgentRuleUtils.NODE_CLASSIFICATION.isNodeClassificationEnabled()) {
      return NodeTypeDAQUtils.getExistingDAQOfNodeType(thread, raq, nodeType);
    } else {
      return null;
    }
  }

  /**
   * Writes immediately; DAQDbUtils.saveDAQ logs a DatabaseException and returns false, and that
   * result is dropped here.
   */
  static void saveDAQ(PRThread thread, ClipboardPage daq){
    DAQDbUtils.saveDAQ(thread, daq,true);
  }

  static void saveDAQ(PRThread thread, ClipboardPage daq, boolean writeNow){
    DAQDbUtils.saveDAQ(thread, daq, writeNow);
  }

  /**
   * Always uses the node-ID variant with an immediate write, whatever the classification setting.
   */
  public static ClipboardPage createAndSaveDAQ(PRThread thread, ClipboardPage raq){
    return NodeIdDAQUtils.createAndSaveDAQ(thread, raq, true);
  }

  public static ClipboardPage createDAQOfNodeType(PRThread thread, ClipboardPage raq, String nodeType){
    return NodeTypeDAQUtils.createDAQOfNodeType(thread, raq, nodeType);
  }

  public static ClipboardPage createDAQ(PRThread thread, ClipboardPage raq){
    return NodeIdDAQUtils.createDAQ(thread, raq);
  }

  public static ClipboardPage createAndSaveDAQOfNodeType(PRThread thread, ClipboardPage raq, String nodeType,boolean writeNow){
    return NodeTypeDAQUtils.createAndSaveDAQOfNodeType(thread, raq, nodeType,writeNow);
  }

  /**
   * Same as createAndSaveDAQOfNodeType with writeNow set to true.
   */
  public static ClipboardPage createAndSaveNodeTypeDAQ(PRThread thread, ClipboardPage raq, String nodeType){
    return createAndSaveDAQOfNodeType(thread, raq, nodeType, true);
  }

  /**
   * Only acts when the master for new agents reports that cleanup is wanted. For each agent page
   * in pyFutureQueues, it removes that agent's info keyed by agent name, the RAQ's rule set and
   * this node's unique ID.
   */
  private static void cleanUpAgentInfo(ClipboardPage raq) {
    if(Agent.getInstance().getMasterForNewAgents().cleanupAgentInfo()) {
      ClipboardProperty agents = raq.getProperty("pyFutureQueues");
      Iterator<ClipboardProperty> agentsItr = agents.iterator();
      while(agentsItr.hasNext()) {
        ClipboardPage agent = agentsItr.next().getPageValue();
        // remove the agent info related to the node in the distributed map
        String agentInfoLogicalName=agent.getString("pyAgentName");
        AgentInfoManager.removeAgentInfo(agentInfoLogicalName,raq.getString("pyRuleSet"),PREngineProvider.getSession().getNodeContainer().getNodeUniqueID());
      }
  }
}

  /**
   * Order matters. Class, tenant and DB open time are set first, then the defaults, and then RAQ
   * properties are copied over the defaults. pxObjClass is never copied, so it stays
   * Data-Agent-Queue.
   */
  static ClipboardPage cloneDAQFromRAQ(PRThread thread, ClipboardPage raq) {
    ClipboardPage daq = ClipboardPageFactory.acquire();
    daq.putString("pxObjClass", "Data-Agent-Queue");
    // Copy the tenantId from the RAQ
    String tenantId = ((ClipboardPageAPI) raq).getTenantId();
    if(tenantId != null){
      ((ClipboardPageAPI)daq).setTenantId(tenantId);
    }
    ((ClipboardPageAPI) daq).setDBOpenTime(((ClipboardPageAPI)raq).getDBOpenTime());

    setPropertiesAsInDefaultDataTransform(daq);
    copyPropertiesFromRAQToDAQ(thread, raq, daq);
    return daq;
  }

  private static void setPropertiesAsInDefaultDataTransform(ClipboardPage daq) {
    // Integer division truncates, so a minimum wakeup of 1500 yields "1" and 30000 yields "30".
    daq.putString("pyTriggerInterval", Long.toString(Agent
      .getInstance().getMinimumWakeup() / 1000));
    daq.putString("pyEnable", Boolean.TRUE.toString());
    daq.putString("pyBypassActivityAuthentication", Boolean.FALSE.toString());
  }

  private static void copyPropertiesFromRAQToDAQ(PRThread thread,
    ClipboardPage raq, ClipboardPage daq) {
    Set<String> keySet = raq.keySet();
    Iterator<String> i = keySet.iterator();
    Dictionary dictionary = thread.getDictionary();
    while (i.hasNext()) {
      String reference = i.next();
      // A property is copied only if it is not on the skip list and the dictionary accepts the
      // reference for class Data-Agent-Queue.
      if (!skipCopyOfProp(reference)
        && dictionary.validateReference("Data-Agent-Queue",
          reference)) {
        ClipboardProperty prop = raq.getProperty(reference);
        daq.put(prop);
      }
    }
  }

  /**
   * The match is exact and case-sensitive.
   */
  private static boolean skipCopyOfProp(String reference) {
    return reference.equals("pxObjClass")
    || reference.equals("pxRuleReferences");
  }

  /**
   * Walks only the target's agents. Targets with no same-named source agent stay unchanged, and
   * source agents missing from the target are ignored.
   */
  static void updateAgents(ClipboardPage targetDAQ,
    ClipboardPage existingDAQ, boolean updateAgentError) {
    ClipboardProperty targetAgents = targetDAQ
    .getProperty("pyFutureQueues");
    ClipboardProperty sourceAgents = existingDAQ
    .getProperty("pyFutureQueues");

    Iterator<ClipboardProperty> targetAgentsItr = targetAgents
    .iterator();
    while (targetAgentsItr.hasNext()) {
      ClipboardPage targetAgent = targetAgentsItr.next()
      .getPageValue();
      String agentName = targetAgent.getString("pyAgentName");
      ClipboardPage sourceAgent = getAgent(sourceAgents, agentName);
      updateAgent(targetAgent, sourceAgent, updateAgentError);
    }
  }

  /**
   * With a matching source, pyEnable, pyBypassActivityAuthentication and pyAccessGroup are always
   * overwritten. Execution type and trigger interval are overwritten only when non-empty in the
   * source, and the fatal message only when updateAgentError is set.
   */
  static void updateAgent(ClipboardPage targetAgent,
    ClipboardPage sourceAgent, boolean updateAgentError) {

    String ruleClass = targetAgent.getString("pyQueueClass");
    String ruleActivity = targetAgent.getString("pyDequeueActivity");

    if (logger.isDebugEnabled()) {

      logger.debug("Examining Agent " + ruleClass + "." + ruleActivity);
    }

    if (sourceAgent != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Overriding Agent " + ruleClass + "."
          + ruleActivity + " with settings from " + "Data-Agent-Queue");
      }
      targetAgent.put(sourceAgent.getProperty("pyEnable"));
      targetAgent.putString("pyBypassActivityAuthentication", sourceAgent.getString("pyBypassActivityAuthentication"));

      targetAgent.putString("pyAccessGroup", sourceAgent.getString("pyAccessGroup"));
      updateAgentExecutionType(targetAgent, sourceAgent);
      updateAgentTriggerInterval(targetAgent, sourceAgent);

      if (updateAgentError) {
        // Runs after pyEnable was copied, so it sees the source agent's enable flag.
        updateAgentError(targetAgent, sourceAgent);
      }
    } else {
      //for debug purposes
      if (logger.isDebugEnabled()) {
        logger.debug("Agent " + ruleClass + "." + ruleActivity
          + " not found in " + "Data-Agent-Queue");
      }
    }
  }

  private static void updateAgentExecutionType(ClipboardPage targetAgent,
    ClipboardPage sourceAgent) {
    String executionType = sourceAgent.getString("pyExecutionType");

    // An empty source value keeps the target's type. "RECURRING" in any case also brings the
    // recurrence details, and the type string is stored as the source spelled it.
    if (executionType.length() > 0) {
      if (executionType.equalsIgnoreCase("RECURRING")) {
        targetAgent.put(sourceAgent
          .getProperty("pyRecurrenceDetails"));
      }
      targetAgent.putString("pyExecutionType", executionType);
    }
  }

  private static void updateAgentTriggerInterval(ClipboardPage targetAgent,
    ClipboardPage sourceAgent) {
    String triggerInterval = sourceAgent
    .getString("pyTriggerInterval");
    // An empty source interval keeps the target's value, such as the default set when cloning.
    if (triggerInterval.length() != 0) {
      targetAgent.putString("pyTriggerInterval", triggerInterval);
    }
  }

  private static void updateAgentError(ClipboardPage targetAgent,
    ClipboardPage sourceAgent) {
    // A disabled agent takes the source's fatal message; an enabled one has its message cleared to
    // "".
    if (targetAgent.getBoolean("pyEnable") == false) {
      targetAgent.put(sourceAgent.getProperty("pyFatalMessage"));
    } else {
      targetAgent.putString("pyFatalMessage", "");
    }
  }

  /**
   * Returns the first agent whose name matches ignoring case, or null if none does, which makes
   * updateAgent only log.
   */
  private static ClipboardPage getAgent(ClipboardProperty agents,String agentName) {

    Iterator<ClipboardProperty> agentsItr = agents.iterator();
    while (agentsItr.hasNext()) {
      ClipboardPage currentAgent = agentsItr.next().getPageValue();
      String currentAgentName = currentAgent.getString("pyAgentName");
      if (currentAgentName.equalsIgnoreCase(agentName)) {
        return currentAgent;
      }
    }
    return null;
  }
}// end of class DAQUtils
