/*
 * Runs agent-management operations for the current node and returns a JSON object whose "result"
 * entry holds the outcome. Start, stop, restart and mode requests take the caller's agent list
 * filed under this node's unique ID. They pass each entry's ruleset and agent name to the
 * session's AgentUtils. The all-agents request instead walks every ruleset's agent queues from the
 * session's agent service and turns each queue into a JSON record of status, run times and
 * scheduling. The string constants are the property names used as JSON keys in both kinds of
 * output.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentManagementJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AgentManagementJob extends AbstractSystemOperationsJob<AgentManagementJobInput, JSONObject> {
  private static final String VERSION = ModuleVersion.register("$Id: AgentManagementJob.java 207606 2016-08-11 05:54:56Z DevUser $");

  /**
   * AGENT_NAME and RULESET_NAME appear in both queue records and failure records, while NODE_ID
   * appears only in failure records.
   */
  public static final String AGENT_NAME = "pyName";
  public static final String NODE_NAME = "pyNodeName";
  public static final String RULESET_NAME = "pyRuleSet";
  static final String AGENT_STATUS = "pyStatus";
  static final String LAST_RUN_START = "pyLastRunStart";
  static final String LAST_RUN_END = "pyLastRunEnd";
  static final String LAST_RUN_DURATION = "pyRunDuration";
  static final String NEXT_RUN_START = "pyNextRunStart";
  static final String LAST_EXCEPTION = "pyLastException";
  static final String AGENT_MODE = "pyMode";
  static final String AGENT_CATEGORY = "pyCategory";
  static final String AGENT_SCHEDULING = "pyScheduling";
  static final String IS_ENABLED = "pyIsEnabled";
  static final String QUEUE_CLASS = "pyQueueClass";
  public static final String NODE_ID = "pySelectedNode";
  static final String RESULT = "result";

  /**
   * The input may hold lists for several nodes, but only the list keyed by this node's unique ID
   * is used, so entries filed under other nodes are ignored here. An operation not matched by a
   * case leaves the returned object empty.
   */
  @Override
  public JSONObject invokeOperation(final AgentManagementJobInput aJobInput) {
    JSONObject result = new JSONObject();
    switch (aJobInput.getAgentOperationEnum()) {

      case startAgents:
        @SuppressWarnings("unchecked")
        JSONArray resultFromStartAgent = startAgents(aJobInput.getAgentsListByNode().get(getNodeId()), getAgentUtils());
        result.put(RESULT, resultFromStartAgent);
        break;
      case stopAgents:
        @SuppressWarnings("unchecked")
        JSONArray resultFromStopAgent = stopAgents(aJobInput.getAgentsListByNode().get(getNodeId()), getAgentUtils());
        result.put(RESULT, resultFromStopAgent);
        break;
      case restartAgents:
        @SuppressWarnings("unchecked")
        JSONArray resultFromRestartAgent = restartAgents(aJobInput.getAgentsListByNode().get(getNodeId()), getAgentUtils());
        result.put(RESULT, resultFromRestartAgent);
        break;
      case getAllAgentsInfoForNode:
        @SuppressWarnings("unchecked")
        JSONArray resultFromGetAllAgent = getAllAgentsDetailsAsJSON();
        result.put(RESULT, resultFromGetAllAgent);
        break;
      case getAgentMode:
        String resultFromGetAgentMode = getAgentMode(aJobInput.getAgentsListByNode().get(getNodeId()), getAgentUtils());
        result.put(RESULT, resultFromGetAgentMode);
        break;
    }
    return result;
  }

  /**
   * Requires a non-empty list; only the first entry's ruleset and agent name are looked up, and
   * any further entries are ignored.
   */
  String getAgentMode(List<AgentDetails> listOfAgentDetails, AgentUtils agentUtils) {
    AgentDetails agentDetails = listOfAgentDetails.get(0);
    return agentUtils.getAgentMode(agentDetails.getRulesetName(), agentDetails.getAgentName());
  }

  /**
   * Builds one JSON record per non-null queue across all rulesets. The array stays empty when
   * agents are disabled by setting or the session has no agent service.
   */
  private JSONArray getAllAgentsDetailsAsJSON() {

    JSONArray resultArray = new JSONArray();

    // A missing setting counts as enabled, so agents are listed unless "agent/enable" is
    // explicitly false.
    if (PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true)) {

      IAgent ia = PREngineProvider.getSession().static_Agent();
      if (ia != null) {
        // Null ruleset entries in the agent map are skipped before their queues are read.
        ia.getAgentMap().values().stream().filter(Objects::nonNull).forEach(iAgentsForRuleset -> addAgentsOfRulesetToResult(resultArray, iAgentsForRuleset));
      }
    }
    return resultArray;
  }

  /**
   * Appends queues in array order; null slots are dropped by addAgentQueueToResult.
   */
  private void addAgentsOfRulesetToResult(JSONArray resultArray, IAgentsForRuleset afrs) {
    IAgentQueue[] aqArray = afrs.getQueues();
    for (int i = 0; i < aqArray.length; i++) {
      IAgentQueue aq = aqArray[i];
      addAgentQueueToResult(resultArray, aq);
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void addAgentQueueToResult(JSONArray resultArray, IAgentQueue aq) {
    if (aq != null) {
      resultArray.add(getAgentDetails(aq));
    }
  }

  @SuppressWarnings("deprecation")
  private DateTimeUtils getDateTimeUtils() {
    return PREngineProvider.getExec().getDateTimeUtils();
  }

  /**
   * "pxObjClass" tags each record with its data class; the other keys come from the constants
   * above.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private JSONObject getAgentDetails(IAgentQueue aq) {
    JSONObject agentQueueDetails = new JSONObject();
    agentQueueDetails.put("pxObjClass", "Data-SystemOperations-AgentManagement-AgentInfo");
    agentQueueDetails.put(AGENT_NAME, aq.getAgentName());
    agentQueueDetails.put(RULESET_NAME, aq.getRuleSetName());
    agentQueueDetails.put(QUEUE_CLASS, aq.getQueueClass());
    agentQueueDetails.put(AGENT_MODE, aq.getModeName());
    String agentStatus = aq.getAgentStatus();
    agentQueueDetails.put(AGENT_STATUS, agentStatus);
    // Exception data is added only when the status string is exactly "Exception", so other records
    // carry no such key.
    if ("Exception".equals(agentStatus)) {
      agentQueueDetails.put(LAST_EXCEPTION, aq.getLastExceptionData());
    }
    Date lastRunStart = aq.getLastRunStart();
    agentQueueDetails.put(LAST_RUN_START, getDateTimeUtils().formatDateTimeStamp(lastRunStart));
    Date lastRunEnd = aq.getLastRunFinish();
    agentQueueDetails.put(LAST_RUN_END, getDateTimeUtils().formatDateTimeStamp(lastRunEnd));
    // The duration is computed from the raw dates, not from the formatted strings.
    agentQueueDetails.put(LAST_RUN_DURATION, getTimeDiff(lastRunStart, lastRunEnd));
    agentQueueDetails.put(NEXT_RUN_START, getDateTimeUtils().formatDateTimeStamp(aq.getNextRunStart()));
    agentQueueDetails.put(IS_ENABLED, aq.isEnabled());
    agentQueueDetails.put(AGENT_CATEGORY, aq.getAgentCategory());
    agentQueueDetails.put(AGENT_SCHEDULING, aq.getRescheduleInterval());
    // The node type is reported when set; an empty node type falls back to the queue's node ID.
    if ("".equals(aq.getNodeType())) {
      agentQueueDetails.put(NODE_NAME, aq.getNodeId());
    } else {
      agentQueueDetails.put(NODE_NAME, aq.getNodeType());
    }
    return agentQueueDetails;
  }

  /**
   * Formats the gap between two dates as hh:mm:ss:mmm, or returns an empty string if either date
   * is null. Example: 10:00:00.000 and 11:02:03.045 differ by 3723045 ms, which splits into 45 ms,
   * 3723 s, 62 min and 1 h, giving "01:02:03:045". Hours are not wrapped into days, so 100 hours
   * prints as "100".
   */
  private String getTimeDiff(Date dateOne, Date dateTwo) {
    String timeFormatted = "";
    if (dateOne != null && dateTwo != null) {
      // Taking the absolute value makes the argument order irrelevant.
      Long milliseconds = Math.abs(dateOne.getTime() - dateTwo.getTime());
      Long milli = milliseconds % 1000;
      Long seconds = milliseconds / 1000;
      Long minutes = seconds / 60;
      seconds = seconds % 60;
      Long hours = minutes / 60;
      minutes = minutes % 60;
      String h = hours > 9 ? hours.toString() : "0" + hours;
      String m = minutes > 9 ? minutes.toString() : "0" + minutes;
      String s = seconds > 9 ? seconds.toString() : "0" + seconds;
      // Milliseconds are padded to three digits, e.g. 7 becomes "007" and 45 becomes "045".
      String ms = (milli < 10) ? ("00" + milli) : (milli < 100) ? ("0" + milli) : milli.toString();
      timeFormatted = h + ":" + m + ":" + s + ":" + ms;
    }
    return timeFormatted;
  }

  /**
   * The node container is cast to IPRNode, and its unique ID is the key used to pick this node's
   * list out of the job input.
   */
  private String getNodeId() {
    return ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
  }

  /**
   * Restarts each listed agent's queue in order and collects only the agents whose restart
   * returned false. An empty array therefore means every call succeeded, and an empty input list
   * also yields an empty array.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  JSONArray restartAgents(List<AgentDetails> agentsList, AgentUtils agentUtils) {
    JSONArray resultObject = new JSONArray();
    for (AgentDetails agent : agentsList) {
      boolean result = agentUtils.restartQueue(agent.getRulesetName(), agent.getAgentName());
      if (!result) {
        resultObject.add(generateJSONObject(agent));
      }
    }
    return resultObject;
  }

  /**
   * Follows the same pattern as restartAgents but terminates each queue; the array holds only the
   * agents whose stop returned false.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  JSONArray stopAgents(List<AgentDetails> agentsList, AgentUtils agentUtils) {
    JSONArray resultObject = new JSONArray();
    for (AgentDetails agent : agentsList) {
      boolean result = agentUtils.terminateQueue(agent.getRulesetName(), agent.getAgentName());
      if (!result) {
        resultObject.add(generateJSONObject(agent));
      }
    }
    return resultObject;
  }

  /**
   * AgentUtils is passed into the start, stop, restart and mode methods as a parameter, so those
   * methods work with whatever instance the caller supplies.
   */
  AgentUtils getAgentUtils()
  {
    return PREngineProvider.getSession().getAgentUtils();
  }

  /**
   * Follows the same pattern but starts each queue; the array holds only the agents whose start
   * returned false.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  JSONArray startAgents(List<AgentDetails> agentsList, AgentUtils agentUtils) {
    JSONArray resultObject = new JSONArray();
    for (AgentDetails agent : agentsList) {
      boolean result = agentUtils.startQueue(agent.getRulesetName(), agent.getAgentName());
      if (!result) {
        resultObject.add(generateJSONObject(agent));
      }
    }
    return resultObject;
  }

  /**
   * Echoes a failed agent's name, ruleset and the node ID it carried in the request, so the caller
   * can tell which entries did not take effect.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private JSONObject generateJSONObject(AgentDetails agent) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(AGENT_NAME, agent.getAgentName());
    jsonObject.put(RULESET_NAME, agent.getRulesetName());
    jsonObject.put(NODE_ID, agent.getNodeId());
    return jsonObject;
  }
}
