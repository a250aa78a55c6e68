/*
 * Runs node-settings management requests: it reads the service action from the step page, calls
 * either the configuration API or the cluster-members API, and writes the HTTP status code onto
 * the step page and the body (pyMessage or pyErrorMessage) onto the response page. The no-argument
 * constructor builds both APIs from the same cluster remote execution adapter and local node id;
 * the other constructor accepts them ready-made. The two mapping methods render failures
 * differently. The string mapper wraps error text in JSON through the configuration API and writes
 * an error for a null result. The JSON mapper copies the error text unchanged and writes nothing
 * for null.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.ClusterMembersManagementAPI;
import com.lanritec.belvarex.management.internal.system.operations.ConfigurationManagementAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.modules.PRModulesProvider;

public class NodeSettingsManagementDelegate extends SystemOperationsManagementDelegate {

  private static final String VERSION = ModuleVersion.register("$Id:$");


  private static final String SERVICE_ACTION_DOWNLOAD_PR_CONFIG ="DOWNLOAD_PR_CONFIG";
  private static final String SERVICE_ACTION_GET_CONFIG_SETTINGS ="GET_CONFIG_SETTINGS";
  public static final String SERVICE_ACTION_CONFIGURATION_SETTINGS_INJSON = "CONFIGURATION_SETTINGS_INJSON";
  public static final String SERVICE_ACTION_GET_CLUSTER_MEMBERS_LIST = "GET_CLUSTER_MEMBERS_LIST";

  private ConfigurationManagementAPI api;

  private ClusterMembersManagementAPI clusterMembersAPI;

  public NodeSettingsManagementDelegate(){
    // Needs an active engine session: the local node id is read twice, once for each API, by
    // casting the session's node container to IPRNode.
    this(new ConfigurationManagementAPI(PRModulesProvider.get().getClusterRemoteExecutionAdapter(),
        ((IPRNode) (PREngineProvider.getSession().getNodeContainer())).getNodeUniqueID()),new ClusterMembersManagementAPI(
        PRModulesProvider.get().getClusterRemoteExecutionAdapter(), ((IPRNode) (PREngineProvider.getSession().getNodeContainer())).getNodeUniqueID()));
  }

  public NodeSettingsManagementDelegate(ConfigurationManagementAPI aAPI,ClusterMembersManagementAPI aClusterMembersAPI){
    this.api = aAPI;
    this.clusterMembersAPI = aClusterMembersAPI;
  }

  @Override
  public String getObjClass(){
    return "Pega-API-System-Operations-NodeSettings";
  }

  @Override
  public ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage,
      ClipboardPage httpResponsePage) {
    PegaManagementBytesResult result;
    PegaManagementStringResult jsonresult;
    String nodeId = aParamPage.getString("NodeId");

    // Upper-casing makes the match ignore case, so "get_config_settings" selects
    // GET_CONFIG_SETTINGS.
    String serviceAction = myStepPage.getString("pyServiceAction").toUpperCase();

    switch (serviceAction) {
      case SERVICE_ACTION_DOWNLOAD_PR_CONFIG:
        // The bytes result goes through the string mapper, so a failure here gets the JSON-wrapped
        // error body, not the raw message.
        result = api.getPRConfigFile(nodeId);
        mapStringResultsToResponsePage(myStepPage, httpResponsePage, result);
        break;

      case SERVICE_ACTION_GET_CONFIG_SETTINGS:
        // The API version comes from the step page, while the node id comes from the parameter
        // page.
        jsonresult = api.getConfigurationSettingsInJSON(nodeId,myStepPage.getString("pyAPIVersion"));
        mapJSONResultToClipboardPage(myStepPage, httpResponsePage, jsonresult);
        break;

      case SERVICE_ACTION_GET_CLUSTER_MEMBERS_LIST:
        // Lists the whole cluster, so NodeId is ignored for this action.
        jsonresult  = clusterMembersAPI.getListOfAllNodes();
        mapJSONResultToClipboardPage(myStepPage, httpResponsePage, jsonresult);
        break;

      default:
        // The status code is set here because the string mapper's null branch writes only the
        // error body. Passing null then produces the "Invalid input" error.
        myStepPage.putString("pyHTTPResponseCode",
            String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
        mapStringResultsToResponsePage(myStepPage, httpResponsePage, null);
    }
    return httpResponsePage;
  }

  @Override
  public void mapStringResultsToResponsePage(ClipboardPage myStepPage, ClipboardPage httpResponsePage,
      PegaManagementResultBase<String> baseResult) {
    // For null, only pyErrorMessage is written and the step page gets no status code, so callers
    // must set one first.
    if (baseResult != null) {
      int statusCode = baseResult.getStatus().getHttpStatus();
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));

      if (baseResult.getStatus() == PegaManagementResultBase.Status.SUCCESS) {
        httpResponsePage.putString("pyMessage", baseResult.getResult());
      } else {
        // The JSON error text is built by the configuration API and carries the same HTTP status
        // that was written to the step page.
        httpResponsePage.putString("pyErrorMessage", api.getErrorJSONMessage(baseResult.getMessage(), baseResult.getStatus().getHttpStatus()));
      }
    } else {
      httpResponsePage.putString("pyErrorMessage", api
          .getErrorJSONMessage("Invalid input",PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
    }
  }

  public void mapJSONResultToClipboardPage(ClipboardPage myStepPage, ClipboardPage httpResponsePage,
                                                  PegaManagementResultBase<String> baseResult) {
    // A null result leaves both pages untouched: no status code and no body.
    if (baseResult != null) {
      int statusCode = baseResult.getStatus().getHttpStatus();
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));

      if (baseResult.getStatus() == PegaManagementResultBase.Status.SUCCESS) {
        httpResponsePage.putString("pyMessage", baseResult.getResult());
      } else {
        // Copied as is, unlike the string mapper, which wraps it in an error JSON.
        httpResponsePage.putString("pyErrorMessage", baseResult.getMessage());
      }
    }
  }
}
