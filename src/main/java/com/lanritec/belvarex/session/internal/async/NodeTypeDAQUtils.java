/*
 * Builds one merged agent queue page for a ruleset from its agent queue page (raq), by way of one
 * stored queue page per applicable node type. The entry method updates or creates each node-type
 * page, then saves it, then merges the pages that are still enabled into one result. Each
 * node-type page is a clone of raq that is given a node name, agent defaults and per-agent enable
 * flags, then overlaid with the settings of the stored copy if one exists. A hash of update
 * timestamps decides whether the pending saves are committed or cancelled.
 */
package com.lanritec.belvarex.session.internal.async;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeTypeDAQUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: NodeTypeDAQUtils.java 162052 2015-11-06 08:37:00Z SampleUser $");
  protected static final LogHelper logger = new LogHelper(NodeTypeDAQUtils.class);

  /**
   * Returns null when no enabled node-type page is left. Otherwise it returns the last page in the
   * list, changed in place, with the merged agents and pzHash set.
   */
  static final ClipboardPage createUpdateDAQAndGet(PRThread thread, ClipboardPage raq, String currentHash)
  {
    ClipboardPage mergedDAQ = null;

    List<String> applicableNodeTypes = AgentRuleUtils.getApplicableNodeTypes();
    List<ClipboardPage> nodeTypeDAQsList = createUpdateNodeTypeDAQsAndGet(thread, raq, applicableNodeTypes);
    // The hash is computed before disabled pages are dropped, so it covers disabled node-type
    // pages too. Integer.toHexString never returns null, so the comparison below is safe even when
    // currentHash is null.
    String hash = calculateHash(raq, nodeTypeDAQsList);

    removeDisabledNodeTypeDAQs(nodeTypeDAQsList);

    if (!(nodeTypeDAQsList.isEmpty()))
    {
      mergedDAQ = mergeNodeTypeDAQsInReverseOrder(nodeTypeDAQsList);
      mergedDAQ.putString("pzHash", hash);

      // When the universal node type is applicable, disabled agents stay in the merged page. When
      // it is not, they are stripped out.
      if ((!(applicableNodeTypes.contains(NodeClassification.NODE_TYPE.UNIVERSAL.getName()))))
      {
        removeDisabledAgents(mergedDAQ);
      }

    }

    // A null or different currentHash commits the saves that are waiting. A matching hash means
    // nothing changed since the last run, so those saves are cancelled.
    if (!(hash.equals(currentHash)))
    {
      DAQDbUtils.commitDeferredSaves(thread);
    }
    else
    {
      DAQDbUtils.cancelDeferredSaves(thread);
    }
    return mergedDAQ;
  }

  /**
   * Rebuilds the node-type page from raq and overlays the global settings and agents of the stored
   * copy, if there is one. It then enables both the queue and the named agent and saves right away
   * under raq's tenant. The previous tenant name, when one is returned, is put back on the
   * requestor after the save.
   */
  static ClipboardPage associateAgentToNodeType(PRThread thread, ClipboardPage raq, String agentName, String nodeType)
  {
    ClipboardPage existingNodeTypeDAQ = getExistingDAQOfNodeType(thread, raq, nodeType);
    ClipboardPage updatedNodeTypeDAQ = createDAQOfNodeType(thread, raq, nodeType);

    if (existingNodeTypeDAQ != null)
    {
      updateDAQ(updatedNodeTypeDAQ, existingNodeTypeDAQ, false);
    }

    updatedNodeTypeDAQ.putString("pyEnable", Boolean.TRUE.toString());

    enableAgentInDAQ(agentName, updatedNodeTypeDAQ);
    String oldTenantName = DAQUtils.getAndSetTenantInfoFromRAQ(thread, raq);
    DAQDbUtils.saveDAQ(thread, updatedNodeTypeDAQ, true);

    if (oldTenantName != null)
    {
      ((IPRRequestor)thread.getRequestor()).setTenantName(oldTenantName);
    }

    return updatedNodeTypeDAQ;
  }

  /**
   * Only the first agent whose pyAgentName matches is enabled. If no agent matches, the page is
   * returned unchanged. A null agentName throws a NullPointerException.
   */
  private static ClipboardPage enableAgentInDAQ(String agentName, ClipboardPage daq)
  {
    Iterator<ClipboardProperty> agentsItr = daq.getProperty("pyFutureQueues").iterator();
    while (agentsItr.hasNext()) {
      ClipboardProperty agentClipboardProp = agentsItr.next();
      ClipboardPage agent = agentClipboardProp.getPageValue();
      if ((!(agentName.equals(agent.getString("pyAgentName")))))
        continue;
      agent.putString("pyEnable", Boolean.TRUE.toString());
      break;
    }
    return daq;
  }

  @VisibleForTesting
  static ClipboardPage mergeNodeTypeDAQsInReverseOrder(List<ClipboardPage> nodeTypeDAQList)
  {
    // The list must not be empty. For example, with [A, B, C] the merge starts from C, then
    // applies B, then A, so earlier entries take precedence over later ones.
    ClipboardPage mergedDAQ = nodeTypeDAQList.get(nodeTypeDAQList.size() - 1);
    setNodeTypeForAgents(mergedDAQ);

    for (int i = nodeTypeDAQList.size() - 2; i >= 0; --i)
    {
      ClipboardPage daq = nodeTypeDAQList.get(i);
      mergeAgents(mergedDAQ, daq);
    }
    return mergedDAQ;
  }

  /**
   * Works on the caller's list in place, dropping every page whose queue-level pyEnable is false.
   */
  private static void removeDisabledNodeTypeDAQs(List<ClipboardPage> nodeTypeDAQList)
  {
    if (logger.isDebugEnabled())
      logger.debug("Ignoring disabled Data-Agent-Queues for merging.");

    Iterator<ClipboardPage> itr = nodeTypeDAQList.iterator();
    while (itr.hasNext()) {
      ClipboardPage daq = itr.next();

      if (daq.getBoolean("pyEnable"))
        continue;
      if (logger.isDebugEnabled()) {
        logger.debug("Ignoring disabled Data-Agent-Queue: '" + daq.getString("pyRuleSet") + "." + daq.getString("pyNodeName") + "' for merging.");
      }

      itr.remove();
    }
  }

  @VisibleForTesting
  static void removeDisabledAgents(ClipboardPage daq)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Removing disabled agents from merged Data-Agent-Queue.");
    }

    ClipboardProperty agents = daq.getProperty("pyFutureQueues");
    Iterator<ClipboardProperty> daqAgentsItr = agents.iterator();

    while (daqAgentsItr.hasNext()) {
      ClipboardProperty daqAgentProp = daqAgentsItr.next();

      ClipboardPage daqAgent = daqAgentProp.getPageValue();
      if (isAgentEnabled(daqAgent))
        continue;
      if (logger.isDebugEnabled()) {
        logger.debug("Removing disabled agent '" + daqAgent.getString("pyQueueClass") + "." + daqAgent.getString("pyDequeueActivity") + "' from merged Data-Agent-Queue.");
      }

      daqAgentProp.removeFromClipboard();
    }
  }

  @VisibleForTesting
  static ClipboardPage mergeAgents(ClipboardPage mergedDAQ, ClipboardPage daq)
  {
    ClipboardProperty mergedDAQAgents = mergedDAQ.getProperty("pyFutureQueues");
    // Every agent name in daq must also be present in mergedDAQ. A missing name makes mergedAgent
    // null, and the enable check below then fails.
    Map<String, ClipboardPage> nameAgentMap = AgentRuleUtils.getAgentNameToAgentMap(mergedDAQAgents);

    ClipboardProperty daqAgents = daq.getProperty("pyFutureQueues");
    Iterator<ClipboardProperty> daqAgentsItr = daqAgents.iterator();

    while (daqAgentsItr.hasNext()) {
      ClipboardPage agent = daqAgentsItr.next().getPageValue();
      ClipboardPage mergedAgent = nameAgentMap.get(agent.getString("pyAgentName"));

      // A disabled agent never overrides one that is already enabled in the merged queue
      if (!(agent.getBoolean("pyEnable")) && (mergedAgent.getBoolean("pyEnable"))) {
        continue;
      }

      String daqNodeType = daq.getString("pyNodeName");

      if (logger.isDebugEnabled()) {
        logger.debug("Using agent '" + agent.getString("pyQueueClass") + "." + agent.getString("pyDequeueActivity") + "' from '" + daqNodeType + "' " + "Data-Agent-Queue" + ".");
      }

      // The agent settings are copied onto the merged agent, which then records the node type that
      // supplied it.
      DAQUtils.updateAgent(mergedAgent, agent, false);
      mergedAgent.putString("pyNodeType", daqNodeType);
    }

    return mergedDAQ;
  }

  /**
   * List.hashCode mixes the elements in order, so both the timestamp values and the node-type
   * order affect the result. For example, [raqTime, t1, t2] hashes differently from [raqTime, t2,
   * t1]. A changed stored timestamp usually changes the hash.
   */
  private static String calculateHash(ClipboardPage raq, List<ClipboardPage> nodeTypeDAQList)
  {
    List<String> updateDateTimeList = new ArrayList<>();
    updateDateTimeList.add(raq.getString("pxUpdateDateTime"));
    Iterator<ClipboardPage> itr = nodeTypeDAQList.iterator();

    while (itr.hasNext()) {
      ClipboardPage daq = itr.next();
      updateDateTimeList.add(daq.getString("pxUpdateDateTime"));
    }

    return Integer.toHexString(updateDateTimeList.hashCode());
  }

  @VisibleForTesting
  static ClipboardPage setNodeTypeForAgents(ClipboardPage daq)
  {
    String nodeType = daq.getString("pyNodeName");
    ClipboardProperty daqAgents = daq.getProperty("pyFutureQueues");
    Iterator<ClipboardProperty> daqAgentsItr = daqAgents.iterator();

    while (daqAgentsItr.hasNext()) {
      ClipboardPage agent = daqAgentsItr.next().getPageValue();

      if (!("".equals(agent.getString("pyNodeType"))))
        continue;
      agent.putString("pyNodeType", nodeType);
    }

    return daq;
  }

  /**
   * The result follows the order of applicableNodeTypes, and that order sets merge precedence. A
   * stored page is rebuilt from raq and saved with the false flag. A new page is made only for
   * types that raq maps, or for the universal type, and is saved with the true flag. Any other
   * type is skipped.
   */
  private static List<ClipboardPage> createUpdateNodeTypeDAQsAndGet(PRThread thread, ClipboardPage raq, List<String> applicableNodeTypes)
  {
    List<ClipboardPage> nodeTypeDAQList = new ArrayList<>();
    Set<String> nodeTypesInRAQ = AgentRuleUtils.getNodeTypesDefinedInRAQ(raq);

    for (String nodeType : applicableNodeTypes)
    {
      ClipboardPage existingNodeTypeDAQ = getExistingDAQOfNodeType(thread, raq, nodeType);

      if (existingNodeTypeDAQ != null)
      {
        if (logger.isDebugEnabled()) {
          String daqKey = existingNodeTypeDAQ.getString("pyRuleSet") + "." + existingNodeTypeDAQ.getString("pyNodeName");
          logger.debug("Updating Data-Agent-Queue: '" + daqKey + "'.");
        }

        ClipboardPage updatedNodeTypeDAQ = createDAQOfNodeType(thread, raq, nodeType);
        updateDAQ(updatedNodeTypeDAQ, existingNodeTypeDAQ, false);
        DAQDbUtils.saveDAQ(thread, updatedNodeTypeDAQ, false);
        nodeTypeDAQList.add(updatedNodeTypeDAQ);
        continue;
      }

      if (shouldCreateNodeTypeDAQ(nodeType, nodeTypesInRAQ))
      {
        if (logger.isDebugEnabled()) {
          logger.debug("Creating Data-Agent-Queue for ruleset '" + raq.getString("pyRuleSet") + "' for node type: '" + nodeType + "'.");
        }

        ClipboardPage newNodeTypedDAQ = createAndSaveDAQOfNodeType(thread, raq, nodeType, true);
        nodeTypeDAQList.add(newNodeTypedDAQ);
      }
    }

    return nodeTypeDAQList;
  }

  @VisibleForTesting
  static boolean shouldCreateNodeTypeDAQ(String nodeType, Set<String> nodeTypesMappedInRAQ)
  {
    return ((nodeTypesMappedInRAQ.contains(nodeType)) || (NodeClassification.NODE_TYPE.UNIVERSAL.getName().equals(nodeType)));
  }

  @VisibleForTesting
  static boolean shouldAgentBeEnabled(ClipboardPage raqAgent, String nodeType)
  {
    if ((AgentRuleUtils.DEFAULT_NODETYPE_FOR_UNASSOCIATED_AGENTS.equalsIgnoreCase(nodeType)) && (isAgentUntyped(raqAgent)))
    {
      return isAgentEnabled(raqAgent);
    }

    return (((NodeClassification.NODE_TYPE.UNIVERSAL.getName().equalsIgnoreCase(nodeType)) || (isAgentAssosiatedWithNodeType(raqAgent, nodeType))) && (isAgentEnabled(raqAgent)));
  }

  private static boolean isAgentUntyped(ClipboardPage raqAgent)
  {
    // An agent counts as untyped when pyNodeTypes is absent or its page holds no entries.
    return ((raqAgent.getIfPresent("pyNodeTypes") == null) || (raqAgent.getIfPresent("pyNodeTypes").getPageValue().isEmpty()));
  }

  private static boolean isAgentEnabled(ClipboardPage raqAgent)
  {
    return raqAgent.getBoolean("pyEnable");
  }

  private static boolean isAgentAssosiatedWithNodeType(ClipboardPage raqAgentRow, String nodetype)
  {
    // Association is tested by key membership in the agent's node-types page.
    return raqAgentRow.getProperty("pyNodeTypes").getPageValue().containsKey(nodetype);
  }

  static ClipboardPage createAndSaveDAQOfNodeType(PRThread thread, ClipboardPage raq, String nodeType, boolean writeNow)
  {
    ClipboardPage nodeTypeDAQ = createDAQOfNodeType(thread, raq, nodeType);
    DAQDbUtils.saveDAQ(thread, nodeTypeDAQ, writeNow);
    return nodeTypeDAQ;
  }

  @VisibleForTesting
  static ClipboardPage createDAQOfNodeType(PRThread thread, ClipboardPage raq, String nodeType)
  {
    ClipboardPage daq = DAQUtils.cloneDAQFromRAQ(thread, raq);
    setNodeRelatedInformationInDAQ(daq, thread, nodeType);
    String dbHandle = DAQDbUtils.getHandle(daq, thread);
    if (!("".equals(dbHandle)))
    {
      daq.putString("pzInsKey", dbHandle);
    }

    setDefaultValuesForAgents(thread, daq);
    enableAgentsMappedToDAQNodeType(daq, raq);
    return daq;
  }

  @VisibleForTesting
  static void enableAgentsMappedToDAQNodeType(ClipboardPage daq, ClipboardPage raq)
  {
    String nodeType = daq.getString("pyNodeName");
    ClipboardProperty raqAgents = raq.getProperty("pyFutureQueues");
    ClipboardProperty daqAgents = daq.getProperty("pyFutureQueues");
    // The loop count comes from raq. It relies on daq's agent list being a clone of raq's, so that
    // index i points to the same agent in both lists.
    int noOfAgents = raqAgents.size();

    // Page list entries are 1-based
    for (int i = 1; i <= noOfAgents; ++i)
    {
      // The enable flag is stored as the string "true" or "false".
      daqAgents.getPageValue(i).putString("pyEnable", Boolean.toString(shouldAgentBeEnabled(raqAgents.getPageValue(i), nodeType)));
    }
  }

  static ClipboardPage getExistingDAQOfNodeType(PRThread thread, ClipboardPage raq, String nodeType)
  {
    // Defaults are applied to the stored page so its agents carry that page's access group,
    // authentication bypass setting and interval before they are copied elsewhere.
    ClipboardPage existingDAQ = DAQDbUtils.getDAQFromDB(thread, raq, nodeType);
    if (existingDAQ != null)
    {
      setDefaultValuesForAgents(thread, existingDAQ);
    }

    return existingDAQ;
  }

  private static void setNodeRelatedInformationInDAQ(ClipboardPage daq, PRThread thread, String nodeType)
  {
    daq.putString("pyHostName", "N/A");
    daq.putString("pyNodeName", nodeType);
  }

  static void updateDAQ(ClipboardPage targetDAQ, ClipboardPage sourceDAQ, boolean updateAgentError)
  {

      // Queue-level settings are copied before the agents.
      updateGlobalConfiguration(targetDAQ, sourceDAQ);

      DAQUtils.updateAgents(targetDAQ, sourceDAQ, updateAgentError); }

  private static void updateGlobalConfiguration(ClipboardPage targetDAQ, ClipboardPage sourceDAQ)
  {
    // The update audit fields are copied too, so an updated node-type page keeps the stored
    // pxUpdateDateTime. calculateHash depends on that value.
    targetDAQ.put(sourceDAQ.getProperty("pyEnable"));
    targetDAQ.putString("pyTriggerInterval", sourceDAQ.getString("pyTriggerInterval"));
    targetDAQ.put(sourceDAQ.getProperty("pyAccessGroup"));
    targetDAQ.put(sourceDAQ.getProperty("pyBypassActivityAuthentication"));
    targetDAQ.put(sourceDAQ.getProperty("pxUpdateDateTime"));
    targetDAQ.put(sourceDAQ.getProperty("pxUpdateOperator"));
    targetDAQ.put(sourceDAQ.getProperty("pxUpdateOpName"));
  }

  private static void setDefaultValuesForAgents(PRThread thread, ClipboardPage daq)
  {
    String bypassAuthentication = daq.getString("pyBypassActivityAuthentication");
    String accessGroup = daq.getString("pyAccessGroup");
    String triggerInterval = daq.getString("pyTriggerInterval");

    ClipboardProperty agents = daq.getProperty("pyFutureQueues");
    Iterator<ClipboardProperty> agentsItr = agents.iterator();

    while (agentsItr.hasNext())
    {
      ClipboardPage agent = agentsItr.next().getPageValue();
      String agentTriggerInterval = agent.getString("pyTriggerInterval");
      // Only agents with an empty interval take the queue interval. Access group and
      // authentication bypass are overwritten on every agent.
      if (agentTriggerInterval.length() == 0)
      {
        agent.putString("pyTriggerInterval", triggerInterval);
      }

      agent.putString("pyBypassActivityAuthentication", bypassAuthentication);
      agent.putString("pyAccessGroup", accessGroup);
    }
  }
}
