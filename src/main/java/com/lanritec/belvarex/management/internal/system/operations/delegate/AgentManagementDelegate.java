/*
 * Routes agent management service calls to an agent REST endpoint and maps the string results onto
 * clipboard pages. doAction reads nodeId and agentId and switches on the uppercased service
 * action. For start, stop, restart and detail it builds an AgentDetails from an agentId written as
 * name|ruleset. Fetching all agents uses the node-type overload only when a NodeType parameter is
 * present. Every branch, the unknown-action default included, ends in
 * mapJSONResultToClipboardPage, which writes the HTTP status code and either the result or an
 * error message.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.AgentManagementRestEndPointImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IAgentManagementRestEndPoint;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.modules.PRModulesProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Delegate Class for Agents
 */
public class AgentManagementDelegate extends SystemOperationsManagementDelegate {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final static LogHelper oLog = new LogHelper(AgentManagementDelegate.class);
  public static final String STOP_AGENT = "STOP_AGENT";
  public static final String FETCH_ALL_AGENTS = "FETCH_ALL_AGENTS";
  public static final String AGENT_DETAIL = "AGENT_DETAIL";
  public static final String START_AGENT = "START_AGENT";
  public static final String RESTART_AGENT = "RESTART_AGENT";
  public static final String PARAM_NODE_TYPE = "NodeType";

  /**
   * For a null result, mapJSONResultToClipboardPage casts this field to
   * AgentManagementRestEndPointImpl, so only that implementation can serve the default branch.
   */
  private IAgentManagementRestEndPoint mAgentManagementRestEndPointImpl;

  /**
   * Builds the endpoint from the cluster remote execution adapter and the current session's node
   * unique id; the other constructor accepts any endpoint, for example a test double.
   */
  public AgentManagementDelegate() {
    this(new AgentManagementRestEndPointImpl(PRModulesProvider.get().getClusterRemoteExecutionAdapter(), ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID()));
  }

  public AgentManagementDelegate(final IAgentManagementRestEndPoint aIAgentManagementAPI) {
    this.mAgentManagementRestEndPointImpl = aIAgentManagementAPI;
  }

  @Override
  public String getObjClass() {
    return "Pega-API-System-Operations-Agents"; //$NON-NLS-1$
  }

  @Override
  public ClipboardPage doAction(final ClipboardPage aMyStepPage, final ParameterPage aParamPage, final ClipboardPage aHttpResponsePage) {
    final String nodeId = aParamPage.getString("nodeId");
    final String agentIdentifier = aParamPage.getString("agentId");

    final String operationType = aMyStepPage.getString("pyServiceAction").toUpperCase();
    // Declared outside the switch because four cases assign it; FETCH_ALL_AGENTS uses a variable
    // of its own instead.
    PegaManagementResultBase<String> result = null;
    switch (operationType) {
    case STOP_AGENT:
      result = mAgentManagementRestEndPointImpl.stopAgents(getAgentDetails(agentIdentifier, nodeId));
      mapJSONResultToClipboardPage(aMyStepPage, aHttpResponsePage, result);
      break;
    case START_AGENT:
      result = mAgentManagementRestEndPointImpl.startAgents(getAgentDetails(agentIdentifier, nodeId));
      mapJSONResultToClipboardPage(aMyStepPage, aHttpResponsePage, result);
      break;
    case RESTART_AGENT:
      result = mAgentManagementRestEndPointImpl.restartAgents(getAgentDetails(agentIdentifier, nodeId));
      mapJSONResultToClipboardPage(aMyStepPage, aHttpResponsePage, result);
      break;
    case AGENT_DETAIL:
      result = mAgentManagementRestEndPointImpl.retrieveAgentDetail(getAgentDetails(agentIdentifier, nodeId));
      mapJSONResultToClipboardPage(aMyStepPage, aHttpResponsePage, result);
      break;
    case FETCH_ALL_AGENTS:
      final String nodeType = aParamPage.getString(PARAM_NODE_TYPE);
      PegaManagementStringResult agentsListResult = null;
      // A blank NodeType, meaning null, empty or whitespace under commons-lang3, selects the
      // node-only overload. Otherwise the type is passed along with null as the third argument.
      if (StringUtils.isBlank(nodeType)) {
        agentsListResult = mAgentManagementRestEndPointImpl.retrieveListOfAgents(nodeId);
      } else {
        agentsListResult = mAgentManagementRestEndPointImpl.retrieveListOfAgents(nodeId, nodeType, null);
      }

      mapJSONResultToClipboardPage(aMyStepPage, aHttpResponsePage, agentsListResult);
      break;
    default:
      // Unknown actions pass null, so the mapper writes the invalid-input status and an error
      // JSON.
      mapJSONResultToClipboardPage(aMyStepPage, aHttpResponsePage, null);
      break;
    }

    return aHttpResponsePage;
  }

  /**
   * Splits at the first pipe: MyAgent|Rules gives agent MyAgent and ruleset Rules, and a|b|c gives
   * a and b|c. Without a pipe, both names stay empty strings. AgentDetails takes the ruleset
   * before the agent name.
   */
  private AgentDetails getAgentDetails(final String agentIdentifier, final String nodeId) {
    String agentName = "";
    String rulesetName = "";
    final int separatorIndex = agentIdentifier.indexOf("|");
    if (separatorIndex != -1) {

      agentName = agentIdentifier.substring(0, separatorIndex);
      rulesetName = agentIdentifier.substring(separatorIndex + 1);
    }
    return new AgentDetails(rulesetName, agentName, nodeId);
  }

  /**
   * This function is a common function to map json which will be received with the ClipboardPage
   * used by Agent REST APIs.
   * @param myStepPage
   * @param httpResponsePage
   * @param baseResult result object from the API call.
   */
  protected void mapJSONResultToClipboardPage(final ClipboardPage myStepPage, final ClipboardPage httpResponsePage, final PegaManagementResultBase<String> baseResult) {
    if (null != baseResult) {
      final int statusCode = baseResult.getStatus().getHttpStatus();
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));

      // SUCCESS and CREATED both count as success here, whereas the reports delegate accepts
      // SUCCESS or a 207 code.
      if ((baseResult.getStatus() == PegaManagementResultBase.Status.SUCCESS) || (baseResult.getStatus() == PegaManagementResultBase.Status.CREATED)) {
        httpResponsePage.putString("pyMessage", baseResult.getResult());

      } else {

        // The error text is the result's message as it stands, not wrapped in error JSON.
        httpResponsePage.putString("pyErrorMessage", baseResult.getMessage());
      }
    } else {
      // For a null result the status code has to be set here, since the branch above that writes
      // it did not run.
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
      httpResponsePage.putString("pyErrorMessage", ((AgentManagementRestEndPointImpl) mAgentManagementRestEndPointImpl).getErrorJSONMessage("Invalid Input", PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));

    }

  }

}
