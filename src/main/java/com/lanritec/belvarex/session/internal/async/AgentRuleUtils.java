package com.lanritec.belvarex.session.internal.async;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that read agent queue pages and map agents to node types.
 */
public class AgentRuleUtils {

  private static final String VERSION = ModuleVersion.register("$Id: AgentRuleUtilsNew.java 162052 2015-11-06 08:37:00Z DevUserTwo $");
  final static LogHelper oLog = new LogHelper(AgentRuleUtils.class);

  /**
   * Read once when the class loads, so node classification changes after that are not seen here.
   */
  public static final NodeClassification NODE_CLASSIFICATION = PREngineProvider.getCluster().getNodeClassification();

  public static final String DATA_AGENT_QUEUE_CLASS = "Data-Agent-Queue";
  public static final String RECURRENCE_DETAILS = "pyRecurrenceDetails";
  public static final String EXECUTION_TYPE_RECURRING = "RECURRING";
  public static final String DEFAULT_NODETYPE_FOR_UNASSOCIATED_AGENTS = NodeClassification.NODE_TYPE.BACKGROUNDPROCESSING.getName();
  public final static String RUNONALLNODES = "RunOnAllNodes";
  public final static String ALL_NODE_TYPES = "All";
  public final static String HASH_PROPERTY = "pzHash";

  /**
   * fetches unique node Types defined against all agents defined in a given RAQ page and returns it. In other words,
   * it collates the set of all unique node types defined in RAQ page
   *
   * @param raq
   *          page to be looked at for node Types
   * @return set of unique node Types defined in RAQ page
   */
  @VisibleForTesting
  static Set<String> getNodeTypesDefinedInRAQ(ClipboardPage raq) {
    ClipboardProperty agents = raq.getProperty("pyFutureQueues");
    Iterator<ClipboardProperty> itr = agents.iterator();
    Set<String> uniqueNodeTypes = new HashSet<>();
    while (itr.hasNext()) {
      ClipboardProperty agent = itr.next();
      // Every agent adds at least one entry, because agents with no node types fall back to the
      // default type.
      uniqueNodeTypes.addAll(getMappedNodeTypesForAgent(agent.getPageValue()));
    }
    return uniqueNodeTypes;
  }

  /**
   * fetch node types as a collection of mapped node Type names for a given agent. Returned node types can be:
   * 1) all (i.e. RunOnAllNodes) 2) a set of names of actual node Types corresponding to mapped node types 3) default
   * node type
   * 
   * @param agent
   *          for which node Types are to be fetched
   * @return collection of mapped node Types for given agent
   */
  static List<String> getMappedNodeTypesForAgent(ClipboardPage agent) {
    List<String> mappedNodeTypes = new ArrayList<>();
    ClipboardProperty nodeTypes = agent.getIfPresent("pyNodeTypes");

    // if nodeTypes not defined against agent for any particular node Type, return default node type.
    if ((nodeTypes != null) && !nodeTypes.isEmpty()) {
      // nodeTypes defined. Map it to one of the possible node types and add them to mappedNodetypes.
      Iterator<ClipboardProperty> itrNodeTypes = nodeTypes.iterator();
      while (itrNodeTypes.hasNext()) {
        addNodeTypeToList(mappedNodeTypes, itrNodeTypes.next());
      }
    }
    else {
      // Agents with no pyNodeTypes, or an empty list, go to the background processing node type.
      mappedNodeTypes.add(DEFAULT_NODETYPE_FOR_UNASSOCIATED_AGENTS);
    }

    return mappedNodeTypes;
  }

  /**
   * given a node Type ClipboardProperty, map the node Type value to one of possible node types and add the same to
   * provided list of mappedNodeType
   * 
   * @param mappedNodeTypes
   *          list to which a node type is to be added after mapping
   * @param nodeTypeProp
   *          property on clipboard corresponding to a single node Type
   */
  private static void addNodeTypeToList(List<String> mappedNodeTypes, ClipboardProperty nodeTypeProp) {
    String mappedNodeType = nodeTypeProp.getPageValue().getString("pxSubscript");
    // RunOnAllNodes matches in any case but is always stored in this exact spelling.
    if (RUNONALLNODES.equalsIgnoreCase(mappedNodeType)) {
      // if RunOnAllNodes found, just add RunOnAllNodes to mappedNodeType list and return
      mappedNodeTypes.add(RUNONALLNODES);
    }
    else {
      // map the nodetype with one of the possible node types in the cluster. add the same to list. if nodeType null
      // doesn't add it so list.
      String nodetype = NODE_CLASSIFICATION.getNameFromApplicableNodeTypes(mappedNodeType);
      // Node type names not known to the cluster are dropped, so an agent with only unknown types
      // gets an empty list, not the default.
      if (nodetype != null) {
        mappedNodeTypes.add(nodetype);
      }
    }
  }

  /**
   * associates a single agent with the given name to a node Type.
   * 
   * @param thread
   *          for operation
   * @param raq
   *          AgentQueuePage
   * @param agentName
   *          name of agent to be associated to node type
   * @param nodeType
   *          name to which agent is to be associated
   * @return DAQ page associated with node type.
   */
  static ClipboardPage associateAgentToNodeType(PRThread thread, ClipboardPage raq, String agentName, String nodeType) {
    return NodeTypeDAQUtils.associateAgentToNodeType(thread, raq, agentName, nodeType);
  }

  /**
   * create and returns a map containing agent names for keys and corresponding agent Pages as values
   * 
   * @param agents
   * @return map containing agent name and agent page
   */
  static Map<String, ClipboardPage> getAgentNameToAgentMap(ClipboardProperty agents) {
    Map<String, ClipboardPage> agentNameToAgentMap = new HashMap<>();

    Iterator<ClipboardProperty> agentsItr = agents.iterator();

    while (agentsItr.hasNext()) {
      ClipboardPage agent = agentsItr.next().getPageValue();
      String agentName = agent.getString("pyAgentName");

      // If two agents share a name, the later page replaces the earlier one.
      agentNameToAgentMap.put(agentName, agent);
    }
    return agentNameToAgentMap;
  }

  public static ClipboardPage getAgentPage(ClipboardPage raq, String agentName) {
    Iterator<ClipboardProperty> itr = raq.getProperty("pyFutureQueues").iterator();

    ClipboardPage agent = null;
    while (itr.hasNext()) {
      agent = itr.next().getPageValue();

      // Throws if an agent page has no pyAgentName; returns null when no agent matches.
      if (agent.getString("pyAgentName").equals(agentName))
        return agent;
    }

    return null;
  }

  static Map<String, ClipboardPage> getAllAvailableDAQs(PRThread thread, ClipboardPage raq) {
    Map<String, ClipboardPage> daqMap = new HashMap<>();

    List<String> allNodeTypes = getAllNodeTypesEligibleForAgentMapping();
    for (String nodeType : allNodeTypes) {
      // Compares by reference, so this skips only when both sides are the same String instance.
      if(nodeType == NodeClassification.NODE_TYPE.UNIVERSAL.getName()) {
        continue;
      }
      // Only node types that already have a queue page are added to the map; none are created
      // here.
      ClipboardPage daqPage = NodeTypeDAQUtils.getExistingDAQOfNodeType(thread, raq, nodeType);

      if (daqPage != null) {
        daqMap.put(nodeType, daqPage);
      }
    }

    return daqMap;
  }

  static public List<ClipboardPage> getBestAvailableRAQs(Database db) throws DatabaseException {
    List<ClipboardPage> raqs = getRAQsOfHighestRulesetVersion(db);
    // Order matters: the highest version is picked first, then removed if personal, blocked or
    // withdrawn. The ruleset is then left out, not replaced by a lower version.
    removePrivateBlockedAndWithdrawnRAQs(raqs);
    return raqs;
  }

  /**
   * Returns the latest version of Rule-Agent-Queue pages for each rule set. Excludes those which are not available.
   */
  private static List<ClipboardPage> getRAQsOfHighestRulesetVersion(Database db) throws DatabaseException {
    List<ClipboardPage> raqs = new ArrayList<>();

    Set<String> rulesetsNameSet = new HashSet<>();

    ResultIteratorResultPackager rirpMatchingRules = null;
    try {
      BasicListSpecification blsContents = PREngineProvider.getData().ctorBasicListSpecification("Rule-Agent-Queue", null, false, false, db);

      // Rows from every tenant are read, with the tenant id fetched for each row.
      blsContents.disableTenantQualifier();
      blsContents.fetchTenantId();

      blsContents.addSort("pyRuleSet", SortOrder.Direction.ASCENDING);
      // Sorting by ruleset, then version descending, puts the highest version of each ruleset
      // first, so the first row seen for a name is the one kept.
      blsContents.addSort("pyRuleSetVersion", SortOrder.Direction.DESCENDING);

      rirpMatchingRules = blsContents.getResultIteratorPackager();

      ((EngineDatabase) db).list(blsContents, rirpMatchingRules);

      ResultPageIterator rpi = rirpMatchingRules.getResultIter();
      while (rpi.hasNext()) {
        ClipboardPage raq = (ClipboardPage) rpi.next();

        // Ignore it if it is not available, because we don't want to execute its agents
        if ("No".equals(raq.getString("pyRuleAvailable"))) {
          // Skipped before the name is recorded, so the next version of the same ruleset can still
          // be chosen.
          continue;
        }

        String rulesetName = raq.getString("pyRuleSet");

        // Select before adding to list, because we always want to add the highest one
        if (!rulesetsNameSet.contains(rulesetName)) {
          rulesetsNameSet.add(rulesetName);
          raqs.add(raq);
        }
      }
    }
    finally {
      // Closed in finally so the result iterator is released even when listing or reading throws.
      if (rirpMatchingRules != null)
        rirpMatchingRules.close();
    }

    return raqs;
  }

  static void removePrivateBlockedAndWithdrawnRAQs(List<ClipboardPage> raqs) {
    Iterator<ClipboardPage> raqsItr = raqs.iterator();
    while (raqsItr.hasNext()) {
      ClipboardPage raq = raqsItr.next();

      String ruleSetName = raq.getString("pyRuleSet");
      String ruleSetVersion = raq.getString("pyRuleSetVersion");
      String label = raq.getString("pyLabel");
      String ruleAvailable = raq.getString("pyRuleAvailable");

      // a personal (checked-out) ruleset name contains '@'
      boolean containsPersonalRule = ruleSetName.indexOf('@') > -1;
      // Throws if pyRuleAvailable is null on a page.
      boolean ruleAvailableEquals = ruleAvailable.equals("Blocked") || ruleAvailable.equals("Withdrawn");

      if (!(containsPersonalRule || ruleAvailableEquals)) {
        continue;
      }

      if (containsPersonalRule) {
        Agent.oLog.debug("Ignoring Rule-Agent-Queue [%s], [%s], [%s] (personal checked-out rules)", label,
        ruleSetName, ruleSetVersion);
      }
      if (ruleAvailableEquals) {
        Agent.oLog.debug("Ignoring Rule-Agent-Queue [%s], [%s], [%s] which is [%s]", label, ruleSetName, ruleSetVersion, ruleAvailable);
      }

      raqsItr.remove();
    }
  }

  /**
   * Checks if the ruleset the given RAQ refers to is locked or not.
   *
   * @param thread
   *          thread in which the ruleset version is opened
   * @param raq
   *          against which code to be checked for the ruleset it belongs.
   * @return true if the ruleset is locked, false otherwise
   */
  @VisibleForTesting
  static boolean isRulesetLocked(PRThread thread, ClipboardPage raq) {
    boolean isRulesetLocked = false;
    if ((thread != null) && (raq != null)) {
      ClipboardPage insPage = openRulesetVersion(thread, raq.getString("pyRuleSet"), raq.getString("pyRuleSetVersion"));
      // Only the exact lower-case string "true" counts as locked.
      isRulesetLocked = ("true".equals(insPage.getString("pyVersionSecure")));
    }
    return isRulesetLocked;
  }

  /**
   * Opens the Rule-RuleSet-Version page for the given ruleset and version.
   *
   * @param thread
   * @param ruleSet
   * @param version
   * @return the insPage of the Rule-RuleSet-Version instance
   * @throws PRSecurityException
   */
  private static ClipboardPage openRulesetVersion(PRThread thread, String ruleSet, String version) throws PRSecurityException {
    ClipboardPage insPage = null;
    StringMap insParam = new HashStringMap();
    insParam.putString("pxObjClass", "Rule-RuleSet-Version");
    insParam.putString("pyRuleSetName", ruleSet);
    insParam.putString("pyRuleSetVersionID", version);
    try {
      // A database error or a missing record is turned into a PRSecurityException, so a missing
      // version fails the check instead of counting as unlocked.
      insPage = thread.getDatabase().open(insParam, false);
    }
    catch (DatabaseException e) {
      oLog.error("Cannot find Rule-RuleSet-Version instance: " + ruleSet + "/" + version, e);
      throw new PRSecurityException("Cannot find Rule-RuleSet-Version instance: " + ruleSet + "/" + version);
    }
    if (insPage == null) {
      oLog.error("The Rule-RuleSet-Version definition " + ruleSet + ":" + version + " cannot be found");
      throw new PRSecurityException("The Rule-RuleSet-Version definition cannot be found");
    }
    return insPage;
  }

  /**
   * returns all node types supported in Agent Scheduling for a given cluster.
   * the returned collection will include list of all current node types along with RunOnAllNodes node type.
   * 
   * @return collection of all the node types supported in Agent Scheduling Creation
   */
  static List<String> getApplicableNodeTypes() {
    // Copied so adding RunOnAllNodes leaves the classification's own list unchanged.
    List<String> nodeTypes = new ArrayList<>(NODE_CLASSIFICATION.getCurrentNodeTypes());
    nodeTypes.add(RUNONALLNODES);
    return nodeTypes;
  }

  public static String getDefaultNodeTypeForUntyped() {
    return DEFAULT_NODETYPE_FOR_UNASSOCIATED_AGENTS;
  }

  /**
   * returns list of all node type that can be associated with agents mapping for the current cluster.
   * 
   * @return list of all eligible node types for agent mapping
   */
  static List<String> getAllNodeTypesEligibleForAgentMapping() {
    List<String> allNodeTypes = NODE_CLASSIFICATION.getApplicableNodeTypesList();
    // Adds to the list the classification returns; whether that changes shared state depends on
    // whether the list is a copy.
    allNodeTypes.add(RUNONALLNODES);
    return allNodeTypes;
  }

}
