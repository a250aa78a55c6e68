/*
 * Lists, inspects, stops or interrupts requestors on a node through a
 * RequestorManagementRestEndpoint. NodeId and RequestorId are taken from the parameter page and
 * the action from the step page. Each endpoint result is copied onto the pages by
 * mapJSONResultToClipboardPage. An unknown action or a null result leaves both pages untouched, so
 * no HTTP status code is set in either case.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.RequestorManagementRestEndpointImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.RequestorManagementRestEndpoint;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Collections;

public class RequestorManagementDelegate extends SystemOperationsManagementDelegate {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String PARAM_NODE_ID = "NodeId";
  private static final String PARAM_REQUESTOR_ID = "RequestorId";


  public static final String PARAM_ESTIMATE_DATA_SIZE = "EstimateDataSize";

  public static final String FETCH_REQUESTORS_LIST = "FETCH_REQUESTORS_LIST";
  public static final String GET_REQUESTOR_DETAILS = "GET_REQUESTOR_DETAILS";
  public static final String STOP_REQUESTOR = "STOP_REQUESTOR";
  public static final String INTERRRUPT_REQUESTOR = "INTERRUPT_REQUESTOR";
  private RequestorManagementRestEndpoint mRequestorManagement;

  public RequestorManagementDelegate(RequestorManagementRestEndpoint aRequestorManagement) {
    mRequestorManagement = aRequestorManagement;
  }

  /**
   * The default endpoint uses the cluster remote execution adapter and the local node id, read
   * from the current session's node container cast to IPRNode, so a session must exist.
   */
  public RequestorManagementDelegate() {
    this(new RequestorManagementRestEndpointImpl(PRModulesProvider.get().getClusterRemoteExecutionAdapter(),
        ((IPRNode) (PREngineProvider.getSession().getNodeContainer())).getNodeUniqueID()));
  }

  @Override
  public String getObjClass() {
    return "Pega-API-System-Operations-Requestors";
  }

  @Override
  public ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage,
                                            ClipboardPage httpResponsePage) {
    String nodeId = aParamPage.getString(PARAM_NODE_ID);
    String requestorId = aParamPage.getString(PARAM_REQUESTOR_ID);

    String serviceAction = myStepPage.getString("pyServiceAction").toUpperCase();

    switch (serviceAction) {
      case FETCH_REQUESTORS_LIST:
        // The flag selects the overload. With EstimateDataSize true, the three-argument list is
        // called; otherwise the two-argument list is called, rather than the flag being passed as
        // false.
        boolean shouldEstimateDataSize = aParamPage.getAsBoolean(PARAM_ESTIMATE_DATA_SIZE);
        PegaManagementResultBase<String> result = null;
        if (shouldEstimateDataSize) {
          // Every endpoint call here passes an empty map as its last argument.
          result = mRequestorManagement.list(nodeId, shouldEstimateDataSize, Collections.emptyMap());
        } else {
          result = mRequestorManagement.list(nodeId, Collections.emptyMap());
        }
        mapJSONResultToClipboardPage(myStepPage, httpResponsePage, result);
        break;
      case GET_REQUESTOR_DETAILS:
        // Declared in this case but in scope for the whole switch, which is why the interrupt case
        // assigns peStringResult without declaring it.
        PegaManagementStringResult peStringResult = mRequestorManagement.getDetails(nodeId, requestorId, Collections.emptyMap());
        mapJSONResultToClipboardPage(myStepPage, httpResponsePage, peStringResult);
        break;
      case STOP_REQUESTOR:
        PegaManagementResultBase<String> stringResult = mRequestorManagement.stop(nodeId, requestorId, Collections.emptyMap());
        mapJSONResultToClipboardPage(myStepPage, httpResponsePage, stringResult);
        break;
      case INTERRRUPT_REQUESTOR:
        peStringResult = mRequestorManagement.interrupt(nodeId, requestorId, Collections.emptyMap());
        mapJSONResultToClipboardPage(myStepPage, httpResponsePage, peStringResult);
        break;
      default:
        // An unknown action writes neither a status code nor a body, so the response page is
        // returned unchanged.
        break;
    }
    return httpResponsePage;
  }

  public void mapJSONResultToClipboardPage(ClipboardPage myStepPage, ClipboardPage httpResponsePage,
                                                  PegaManagementResultBase<String> baseResult) {
    // A null result is skipped silently, leaving the step page without pyHTTPResponseCode.
    if (baseResult != null) {
      int statusCode = baseResult.getStatus().getHttpStatus();
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));

      if (baseResult.getStatus() == PegaManagementResultBase.Status.SUCCESS) {
        httpResponsePage.putString("pyMessage", baseResult.getResult());
      } else {
        // The endpoint's error text is copied unchanged, with no JSON wrapping.
        httpResponsePage.putString("pyErrorMessage", baseResult.getMessage());
      }
    }
  }
}
