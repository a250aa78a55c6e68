/*
 * Takes the current node's requestor names and looks each one up again, skipping any that are
 * gone, and turns every live requestor into a JSON object through describe. The objects are
 * collected into an array stored under the requestors key. The string constants are the JSON keys
 * of that output and are package-visible.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorsListJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The requestors of the node it runs on as JSON, {"requestors":[...]}: each with its id, type,
 * user, tenant, last access and, when asked, the estimated size of its data.
 */
public class RequestorsListJobForJSON extends AbstractSystemOperationsJob<RequestorsListJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String REQUESTORS = "requestors";
  static final String REQUESTOR_ID = "requestorId";
  static final String TYPE = "type";
  static final String USER_ID = "userId";
  static final String TENANT_NAME = "tenantName";
  static final String LAST_ACCESS = "lastAccess";
  /**
   * Present in an entry only when the input's estimate flag is set; otherwise the key is absent,
   * not null.
   */
  static final String DATA_SIZE = "estimatedDataSize";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final RequestorsListJobInput aJobInput) {
    IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    JSONArray requestors = new JSONArray();
    for (String requestorId : node.getRequestorNames()) {
      IPRRequestor requestor = node.retrieveRequestor(requestorId);
      // A requestor can end between the listing and the lookup.
      if (requestor != null && !requestor.isDestroyed()) {
        requestors.add(describe(requestor, aJobInput.isEstimateDataSize()));
      }
    }
    JSONObject result = new JSONObject();
    result.put(REQUESTORS, requestors);
    return result;
  }

  @SuppressWarnings("unchecked")
  static JSONObject describe(IPRRequestor aRequestor, boolean aEstimateDataSize) {
    JSONObject requestor = new JSONObject();
    requestor.put(REQUESTOR_ID, aRequestor.getId());
    requestor.put(TYPE, aRequestor.getTypeName());
    ClipboardPage requestorPage = aRequestor.getRequestorPage();
    requestor.put(USER_ID, requestorPage == null ? null : requestorPage.getString("pyUserIdentifier"));
    requestor.put(TENANT_NAME, aRequestor.getTenantName());
    requestor.put(LAST_ACCESS, PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(new java.util.Date(aRequestor.getLastAccess())));
    if (aEstimateDataSize) {
      requestor.put(DATA_SIZE, aRequestor.estimateDataSize());
    }
    return requestor;
  }
}
