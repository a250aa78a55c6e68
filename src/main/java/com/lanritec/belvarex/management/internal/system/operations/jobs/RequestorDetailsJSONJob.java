/*
 * Resolves one requestor on the local node and rejects it as not found when it is missing,
 * destroyed or of another tenant. Otherwise it extends the requestor list's description of that
 * requestor with its thread names and its ruleset list.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorDetailsJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The details of one requestor of the node it runs on: what the requestor list tells of it, the
 * estimated size of its data, its threads and the ruleset list it runs with.
 */
public class RequestorDetailsJSONJob extends AbstractSystemOperationsJob<RequestorDetailsJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String THREADS = "threads";
  static final String RULESET_LIST = "rulesetList";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final RequestorDetailsJobInput aJobInput) {
    IPRRequestor requestor = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).retrieveRequestor(aJobInput.getRequestorId());
    // A null tenant in the input skips the tenant check, so a requestor of any tenant matches; a
    // given tenant must equal the requestor's exactly.
    if (requestor == null || requestor.isDestroyed()
        || (aJobInput.getTenantName() != null && !aJobInput.getTenantName().equals(requestor.getTenantName()))) {
      return generateErrorJSON("Requestor " + aJobInput.getRequestorId() + " not found", PegaManagementResultBase.Status.GONE.getHttpStatus());
    }
    // The extra keys are added to the object that describe returns, so they sit beside the list
    // fields in one flat answer.
    JSONObject details = RequestorsListJobForJSON.describe(requestor, true);
    JSONArray threads = new JSONArray();
    // Thread names are copied into a JSONArray so they are written as a JSON list.
    threads.addAll(requestor.getThreadNames());
    details.put(THREADS, threads);
    details.put(RULESET_LIST, requestor.getProcessedRuleSetList());
    return details;
  }
}
