/*
 * Builds one info page per agent and node type for a node classification screen by merging agent
 * definitions (RAQ pages) with per-node-type schedules (DAQ pages), and also lists agents with
 * their rulesets. For each RAQ, the DAQ pass runs first and writes schedule data into a shared map
 * of agent name to node type to page. The RAQ pass then adds definition data to those pages and
 * creates pages for any further node types. Agents absent from the RAQ are then pruned, the pages
 * are appended to the output property, and the map is cleared. The order matters because the
 * scheduled-to-run value reads the schedule key that only the DAQ pass sets.
 */
package com.lanritec.belvarex.session.internal.async;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.nodeclassification.NodeClassificationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class provides helper methods to be used in Node Classification
 * reporting and screens. This implements the interface
 * com.lanritec.belvarex.management.nodeclassification.NodeClassificationUtils
 * 
 */
@SuppressWarnings("squid:S1192")
public class NodeClassificationUtilsImpl implements NodeClassificationUtils {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Value written to pxObjClass on every page this class creates, both the agent/ruleset listing
   * pages and the per-node-type info pages.
   */
  public static final String AGENT_NODE_CLASSFICATION_INFO = "Embed-SystemOperations-NodeClassification-AgentInfo";
  public static final String RULESET_LOCKED = "pzIsRulesetLocked";
  public static final String SCHEDULED_TO_RUN = "pzScheduledToRun";
  public static final String CURRENT_SCHEDULE = "pzCurrentSchedule";
  public static final String SCHEDULE_INFO = "pzScheduleInfo";
  public static final String REMAINING_ASSOCIATIONS = "pzRemainingNodeAssociations";
  public static final String CURRENT_ASSOCIATIONS = "pzCurrentAssociations";
  public static final String CURRENT_ASSOCIATIONS_TEXT = "pyCurrentAssociationsText";
  public static final String AGENT_SCHEDULE_KEY = "pzAgentScheduleKey";
  public static final String AGENT_DEFINITION_KEY = "pzAgentDefinitionKey";
  public static final String AGENT_SCHEDULE_ENABLED = "pzEnabledInAgentSchedule";
  public static final String AGENT_DEFINITION_ENABLED = "pzEnabledInAgentDefinition";
  public static final String AGENT_NODETYPE = "pzNodeType";
  public static final String ENABLED = "Enabled";
  public static final String DISABLED = "Disabled";
  public static final String AGENT_NODE_CLASSFICATION_SCHEDULE_INFO = "Embed-SystemOperations-NodeClassification-AgentSchedule";
  public static final String MAPPED_TO_NODE_TYPE_IN_RAQ = "pzMappedInAgent";
  public static final String AGENT_NODE_CLASSFICATION_ASSOCIATION = "Embed-SystemOperations-NodeClassification-Association";
  public static final String ALL_NODE_TYPES = "All";

  private static final LogHelper oLog = new LogHelper(NodeClassificationUtilsImpl.class);

  /**
   * Created eagerly at class load and handed out by getInstance; the private constructor keeps
   * other code from creating more instances.
   */
  private static NodeClassificationUtils gInstance = new NodeClassificationUtilsImpl();

  /**
   * Private Constructor
   *
   */
  private NodeClassificationUtilsImpl() {

  }

  /**
   * Static method to return this class's instance
   *
   * @return NodeClassificationUtils
   */
  public static NodeClassificationUtils getInstance() {
    return gInstance;
  }

  /**
   * Method to create and save a new DAQ for given Node Type.
   *
   * @param thread
   *            The PRThread
   * @param raq
   *            The RAQ for the agent
   * @param nodeType
   *            The selected node type
   *
   */
  @Override
  public ClipboardPage createDAQForNodeType(PRThread thread, ClipboardPage raq, String nodeType) {
    return DAQUtils.createAndSaveNodeTypeDAQ(thread, raq, nodeType);
  }

  /**
   * Method to associate an agent to the specified node type
   *
   * @param thread
   *            The PRThread
   * @param raq
   *            The RAQ for the agent
   * @param agentName
   *            The name of the agent
   * @param nodeType
   *            The selected node type
   *
   */
  @Override
  public ClipboardPage associateAgentToNodeType(PRThread thread, ClipboardPage raq, String agentName,
      String nodeType) {
    return AgentRuleUtils.associateAgentToNodeType(thread, raq, agentName, nodeType);
  }

  /**
   * Loads the best available RAQs from the thread's database and passes them to the private
   * overload, which appends pages to agentsProp.
   */
  @Override
  public void addNodeTypeAssociationsForAgents(PRThread thread, ClipboardProperty agentsProp) throws DatabaseException {
    List<ClipboardPage> raqList = AgentRuleUtils.getBestAvailableRAQs(thread.getDatabase());
    addNodeTypeAssociationsForAgents(thread, raqList, agentsProp);
  }

  /**
   * Appends one page per agent entry per RAQ; an agent listed under several RAQs is added once for
   * each of them, and nothing is deduplicated.
   */
  @Override
  public void populateAgentAndRulesetNames(PRThread thread, ClipboardProperty agentNamesWithRuleSetName)
      throws DatabaseException {
    for (ClipboardPage cpage : getAllAgentAndRulesetNames(thread)) {
      agentNamesWithRuleSetName.add(cpage);
    }
  }

  @VisibleForTesting
  static List<ClipboardPage> getAllAgentAndRulesetNames(PRThread thread) throws DatabaseException {
    List<ClipboardPage> agentRulesetList = new ArrayList<>();
    List<ClipboardPage> raqList = AgentRuleUtils.getBestAvailableRAQs(thread.getDatabase());
    for (ClipboardPage raq : raqList) {
      addAllAgentsForRuleset(agentRulesetList, raq);
    }
    return agentRulesetList;
  }

  /**
   * Makes one page per pyFutureQueues entry, each carrying that entry's agent name and the ruleset
   * of the enclosing RAQ.
   */
  private static void addAllAgentsForRuleset(List<ClipboardPage> agentRulesetList, ClipboardPage raq) {
    String rulesetName = raq.getString("pyRuleSet");

    Iterator<ClipboardProperty> iter = raq.getProperty("pyFutureQueues").iterator();
    while (iter.hasNext()) {
      ClipboardPage futureQueuePage = iter.next().getPageValue();
      String agentName = futureQueuePage.getString("pyAgentName");
      ClipboardPage cPage = ClipboardPageFactory.acquire();
      cPage.putString("pxObjClass", AGENT_NODE_CLASSFICATION_INFO);
      cPage.putString("pyAgentName", agentName);
      cPage.putString("pyRuleSet", rulesetName);
      agentRulesetList.add(cPage);
    }

  }

  /**
   * One map is reused across RAQs, and each RAQ is handled completely, from merge through output,
   * before the next one starts.
   */
  private static void addNodeTypeAssociationsForAgents(PRThread thread, List<ClipboardPage> raqList,
      ClipboardProperty agentsProp) {
    Iterator<ClipboardPage> raqIter = raqList.iterator();
    Map<String, Map<String, ClipboardPage>> agentsInfoMap = new HashMap<>();
    ClipboardPage raq;
    while (raqIter.hasNext()) {
      raq = raqIter.next();
      Map<String, ClipboardPage> daqMap = AgentRuleUtils.getAllAvailableDAQs(thread, raq);
      populateNodeTypeInfoFromDAQs(thread, agentsInfoMap, daqMap, raq);
      populateNodeTypeInfoFromRAQ(thread, agentsInfoMap, raq);
      // Pruning runs after both passes, so agents that only a DAQ mentions are dropped before
      // their pages reach the output.
      removeAgentsFromDAQ(thread, agentsInfoMap, raq);
      addAgentsInfoPagesToClipboardProperty(agentsInfoMap, agentsProp);
      // Clearing prevents the pages of this RAQ from being appended again while the next RAQ is
      // processed.
      agentsInfoMap.clear();
    }
  }

  /**
   * Collects the agent names listed in the RAQ and then deletes every map entry whose agent is not
   * among them. Removal goes through the iterator, because deleting from the map inside the loop
   * would end the iteration with an exception.
   */
  @VisibleForTesting
  static void removeAgentsFromDAQ(PRThread thread, Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      ClipboardPage raq) {
    List<String> raqAgents = new ArrayList<>();
    Iterator<ClipboardProperty> raqAgentsIter = raq.getProperty("pyFutureQueues").iterator();
    while (raqAgentsIter.hasNext()) {
      ClipboardPage raqAgentPage = raqAgentsIter.next().getPageValue();
      raqAgents.add(raqAgentPage.getString("pyAgentName"));
    }

    Iterator<String> agentsInMapiter = agentsInfoMap.keySet().iterator();
    while (agentsInMapiter.hasNext()) {
      if (!raqAgents.contains(agentsInMapiter.next())) {
        agentsInMapiter.remove();
      }
    }
  }

  private static void addAgentsInfoPagesToClipboardProperty(Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      ClipboardProperty agentsProp) {
    // Iterates a HashMap, so the order of the appended pages is not defined.
    for (Entry<String, Map<String, ClipboardPage>> agentEntry : agentsInfoMap.entrySet()) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Adding info for Agent: " + agentEntry.getKey() + ". NodeTypes:" + agentEntry.getValue().keySet());
      }
      for (Entry<String, ClipboardPage> nodeTypeEntry : agentEntry.getValue().entrySet()) {
        agentsProp.add(nodeTypeEntry.getValue());
      }
    }
  }

  @VisibleForTesting
  static void populateNodeTypeInfoFromRAQ(PRThread thread, Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      ClipboardPage raqPage) {
    Iterator<ClipboardProperty> raqAgentsIter = raqPage.getProperty("pyFutureQueues").iterator();
    // The lock state is looked up once per RAQ and shared by all of its agents.
    boolean isRulesetLocked = AgentRuleUtils.isRulesetLocked(thread, raqPage);

    while (raqAgentsIter.hasNext()) {
      ClipboardPage raqAgentPage = raqAgentsIter.next().getPageValue();
      populateNodeTypeInfoForAgentFromRAQ(agentsInfoMap, thread, raqPage, raqAgentPage, isRulesetLocked);
    }
  }

  /**
   * Example: the RAQ maps an agent to [A], and the DAQ pass already created page B. The union is
   * then {A, B}. Page A gets MAPPED_TO_NODE_TYPE_IN_RAQ true, page B gets false, and both receive
   * the definition key, enabled flag and ruleset.
   */
  private static void populateNodeTypeInfoForAgentFromRAQ(Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      PRThread thread, ClipboardPage raq, ClipboardPage raqAgentPage, boolean raqRulesetLocked) {
    boolean raqEnabled = raq.getBoolean("pyEnable");
    String raqKey = raq.getString("pzInsKey");
    String raqRuleset = raq.getString("pyRuleSet");
    String agentName = raqAgentPage.getString("pyAgentName");
    List<String> mappedNodeTypesForAgentInRAQ = AgentRuleUtils.getMappedNodeTypesForAgent(raqAgentPage);

    // The union is a new HashSet rather than the agent map's live key set, so adding node types to
    // that map inside the loop does not affect the iteration.
    Set<String> allMappedNodeTypes = getAllNodeTypesMappedForAgent(agentsInfoMap, agentName,
        mappedNodeTypesForAgentInRAQ);
    for (String nodeType : allMappedNodeTypes) {
      ClipboardPage agentNodeTypeInfo = createAndGetAgentNodeTypeInfo(agentsInfoMap,
          raqAgentPage.getString("pyAgentName"), nodeType);
      agentNodeTypeInfo.putString(AGENT_DEFINITION_KEY, raqKey);
      // The result is true only when both the RAQ as a whole and this agent's entry have pyEnable
      // set.
      agentNodeTypeInfo.putString(AGENT_DEFINITION_ENABLED,
          Boolean.toString(raqEnabled && raqAgentPage.getBoolean("pyEnable")));
      agentNodeTypeInfo.putString("pyRuleSet", raqRuleset);
      agentNodeTypeInfo.putString(RULESET_LOCKED, Boolean.toString(raqRulesetLocked));
      agentNodeTypeInfo.putString(MAPPED_TO_NODE_TYPE_IN_RAQ,
          Boolean.toString(isAgentMappedToNodetypeInRAQ(mappedNodeTypesForAgentInRAQ, nodeType)));
      // Must come after the two puts above, since getScheduledToRun reads the definition-enabled
      // and mapped flags from this same page.
      agentNodeTypeInfo.putString(SCHEDULED_TO_RUN, getScheduledToRun(agentNodeTypeInfo));
      // Built from the whole union, so every node-type page of an agent lists the same remaining
      // associations.
      setRemainingAssociations(agentNodeTypeInfo, allMappedNodeTypes);
    }
  }

  /**
   * Cases: with no schedule key, meaning no DAQ page touched this entry, the answer follows the
   * definition flag, so an enabled definition gives "Yes". With a schedule key, an "Enabled"
   * schedule gives "Yes" when the RAQ maps this node type and "Yes (No Association in Definition)"
   * when it does not. Any other schedule state gives "No".
   */
  private static String getScheduledToRun(ClipboardPage agentNodeTypeInfo) {
    String scheduledToRun = "";
    boolean agentEnabledInRAQ = agentNodeTypeInfo.getBoolean(AGENT_DEFINITION_ENABLED);
    if (agentNodeTypeInfo.getIfPresent(AGENT_SCHEDULE_KEY) == null) {
      scheduledToRun = agentEnabledInRAQ ? "Yes" : "No";
    } else {
      if (agentNodeTypeInfo.getBoolean(MAPPED_TO_NODE_TYPE_IN_RAQ)) {
        scheduledToRun = ENABLED.equals(agentNodeTypeInfo.getString(AGENT_SCHEDULE_ENABLED)) ? "Yes" : "No";
      } else {
        scheduledToRun = ENABLED.equals(agentNodeTypeInfo.getString(AGENT_SCHEDULE_ENABLED))
            ? "Yes (No Association in Definition)"
            : "No";
      }

    }
    return scheduledToRun;
  }

  /**
   * The union of the node types the RAQ maps for this agent and those already present as keys in
   * the agent's map, for example from the DAQ pass.
   */
  private static Set<String> getAllNodeTypesMappedForAgent(Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      String agentName, List<String> mappedNodeTypesForAgentInRAQ) {
    Set<String> nodetypeSet = new HashSet<>(mappedNodeTypesForAgentInRAQ);
    nodetypeSet.addAll(getAllMappedNodeTypesForAgent(agentsInfoMap, agentName));
    return nodetypeSet;
  }

  private static boolean isAgentMappedToNodetypeInRAQ(List<String> mappedNodeTypesForAgentInRAQ, String nodeType) {
    return mappedNodeTypesForAgentInRAQ.contains(nodeType);
  }

  private static Set<String> getAllMappedNodeTypesForAgent(Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      String agentName) {
    Map<String, ClipboardPage> agentNodeTypeInfoMap = agentsInfoMap.get(agentName);
    // Returns the live key set of the agent's map, or an empty set when the agent has no entry
    // yet.
    return (agentNodeTypeInfoMap != null) ? agentNodeTypeInfoMap.keySet() : Collections.<String> emptySet();
  }

  /**
   * Example: applicable types [Web, Batch, universal], mapped {Batch}. Adding "RunOnAllNodes" and
   * then removing Batch and the universal type leaves [RunOnAllNodes, Web] after the sort.
   */
  private static void setRemainingAssociations(ClipboardPage agentNodeTypeInfo, Set<String> allMappedNodeTypes) {
    List<String> remainingNodeTypes = AgentRuleUtils.NODE_CLASSIFICATION.getApplicableNodeTypesList();
    remainingNodeTypes.add("RunOnAllNodes");
    remainingNodeTypes.removeAll(allMappedNodeTypes);
    remainingNodeTypes.remove(NodeClassification.NODE_TYPE.UNIVERSAL.getName());

    Collections.sort(remainingNodeTypes);
    for (String nodeType : remainingNodeTypes) {
      // The <APPEND> reference adds a new list entry on each call instead of overwriting the
      // previous one, so the order of entries follows the sort.
      agentNodeTypeInfo.putString(".pzRemainingNodeAssociations(<APPEND>).pyNodeName", nodeType);
    }
  }

  @VisibleForTesting
  static void populateNodeTypeInfoFromDAQs(PRThread thread, Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      Map<String, ClipboardPage> nodeTypeToDAQMap, ClipboardPage raq) {
    // Indexes the RAQ's agents by name once, so every DAQ agent can be checked with a single map
    // lookup.
    Map<String, ClipboardPage> raqAgentQueueMap = AgentRuleUtils
        .getAgentNameToAgentMap(raq.getProperty("pyFutureQueues"));
    for (Entry<String, ClipboardPage> entry : nodeTypeToDAQMap.entrySet()) {
      populateAgentsInfoFromNodeTypeDAQ(thread, agentsInfoMap, entry.getValue(), entry.getKey(), raqAgentQueueMap);
    }
  }

  private static void populateAgentsInfoFromNodeTypeDAQ(PRThread thread,
      Map<String, Map<String, ClipboardPage>> agentsInfoMap, ClipboardPage daqPage, String daqNodeType,
      Map<String, ClipboardPage> raqAgentQueueMap) {
    String daqKey = daqPage.getString("pzInsKey");
    // These values describe the whole DAQ; the lock state here comes from the DAQ page itself, not
    // from the RAQ.
    boolean daqEnabled = daqPage.getBoolean("pyEnable");
    String rulesetName = daqPage.getString("pyRuleSet");
    boolean isRulesetLocked = AgentRuleUtils.isRulesetLocked(thread, daqPage);
    Iterator<ClipboardProperty> daqAgentsIter = daqPage.getProperty("pyFutureQueues").iterator();

    while (daqAgentsIter.hasNext()) {
      ClipboardPage daqAgentPage = daqAgentsIter.next().getPageValue();
      String agentName = daqAgentPage.getString("pyAgentName");
      // The schedule counts as enabled only when both the DAQ and this agent's entry in it have
      // pyEnable set.
      boolean agentEnabledInDAQ = daqEnabled && daqAgentPage.getBoolean("pyEnable");
      // The lookup returns null for agents that the RAQ does not list, and shouldShowAgentFromDAQ
      // accepts that null.
      if (shouldShowAgentFromDAQ(agentEnabledInDAQ, raqAgentQueueMap.get(agentName), daqNodeType, agentName)) {
        ClipboardPage agentNodeTypeData = createAndGetAgentNodeTypeInfo(agentsInfoMap, agentName, daqNodeType);
        setAgentScheduleInfo(agentNodeTypeData, agentEnabledInDAQ, daqKey, rulesetName, isRulesetLocked);
      }
    }
  }

  /**
   * A DAQ entry gets a page if it is enabled, or if the RAQ maps the agent to this node type. A
   * disabled schedule for an unmapped node type therefore produces no page.
   */
  private static boolean shouldShowAgentFromDAQ(boolean agentEnabledInDAQ, ClipboardPage raqAgent, String nodeType,
      String agentName) {
    if (agentEnabledInDAQ) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Adding agent: " + agentName + " as it is enabled in " + nodeType + " schedule.");
      }
      return true;
    }
    if (raqAgent != null && AgentRuleUtils.getMappedNodeTypesForAgent(raqAgent).contains(nodeType)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Adding agent: " + agentName + " as it is mapped to " + nodeType + " in agent definition.");
      }
      return true;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("Not adding agent: " + agentName + " as it is disabled in " + nodeType
          + " schedule and not mapped to" + nodeType + " in agent definition.");
    }
    return false;
  }

  /**
   * For agents that the RAQ lists, the RAQ pass later overwrites pyRuleSet and the lock flag with
   * the RAQ's values. Of what is written here, only the schedule key and the enabled state remain.
   */
  private static void setAgentScheduleInfo(ClipboardPage agentNodeTypeInfo, boolean agentEnabledInDAQ, String daqKey,
      String rulesetName, boolean isRulesetLocked) {
    agentNodeTypeInfo.putString(AGENT_SCHEDULE_ENABLED, agentEnabledInDAQ ? ENABLED : DISABLED);
    agentNodeTypeInfo.putString(AGENT_SCHEDULE_KEY, daqKey);
    agentNodeTypeInfo.putString("pyRuleSet", rulesetName);
    agentNodeTypeInfo.putString(RULESET_LOCKED, Boolean.toString(isRulesetLocked));
  }

  /**
   * Creates the page on first request and returns the existing one afterwards, so the DAQ pass and
   * the RAQ pass write to the same page for each agent and node type. A duplicate agent in one DAQ
   * overwrites the schedule fields.
   */
  private static ClipboardPage createAndGetAgentNodeTypeInfo(Map<String, Map<String, ClipboardPage>> agentsInfoMap,
      String agentName, String nodeType) {
    if (!agentsInfoMap.containsKey(agentName) || !agentsInfoMap.get(agentName).containsKey(nodeType)) {
      Map<String, ClipboardPage> nodeTypeMap = createAndGetAgentInfoMap(agentsInfoMap, agentName);
      ClipboardPage agentNodeTypeInfo = ClipboardPageFactory.acquire();
      agentNodeTypeInfo.putString("pxObjClass", AGENT_NODE_CLASSFICATION_INFO);
      agentNodeTypeInfo.putString("pyName", agentName);
      agentNodeTypeInfo.putString(AGENT_NODETYPE, nodeType);

      nodeTypeMap.put(nodeType, agentNodeTypeInfo);
    }
    // Valid in both branches, because the block above guarantees that both map levels exist.
    return agentsInfoMap.get(agentName).get(nodeType);
  }

  /**
   * Method to create or return the map for nodetypes and schedule info for an
   * agent. The structure is as follows Map<AgentName, Map<NodeType, Page of
   * type AgentInfo>>
   *
   * @param agentsInfo
   *            Map populated on the basis of RAQ and DAQ information
   * @param agentName
   *            Name of Agent
   * @return Map of node type to AgentInfo page for the agent
   */
  private static Map<String, ClipboardPage> createAndGetAgentInfoMap(Map<String, Map<String, ClipboardPage>> agentsInfo,
      String agentName) {
    // The inner map is created on first use for an agent and kept for every later node type of
    // that agent.
    if (!agentsInfo.containsKey(agentName)) {
      Map<String, ClipboardPage> nodetypeMap = new HashMap<>();
      agentsInfo.put(agentName, nodetypeMap);

    }
    return agentsInfo.get(agentName);
  }
}
