/*
 * Looks up the requestor by the input's id on the current node, interrupts it, then runs cleanup
 * with the destroy flag, and returns {"terminated": id} on success. A missing or already destroyed
 * requestor yields an error object with the GONE status's HTTP code. A PassivationException from
 * cleanup yields one with the FAIL status's code.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.TerminateRequestorJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;

import org.json.simple.JSONObject;

/**
 * Ends one requestor of the node it runs on: its processing is interrupted and the requestor is
 * destroyed.
 */
public class TerminateRequestorJSONJob extends AbstractSystemOperationsJob<TerminateRequestorJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String TERMINATED = "terminated";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final TerminateRequestorJobInput aJobInput) {
    IPRRequestor requestor = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).retrieveRequestor(aJobInput.getRequestorId());
    if (requestor == null || requestor.isDestroyed()) {
      return generateErrorJSON("Requestor " + aJobInput.getRequestorId() + " not found", PegaManagementResultBase.Status.GONE.getHttpStatus());
    }
    // The interrupt comes before cleanup; if cleanup then fails, the requestor stays interrupted
    // and nothing here undoes it.
    requestor.interrupt();
    try {
      requestor.cleanup(IPRRequestor.gCleanupDestroy, null);
    } catch (PassivationException e) {
      return generateErrorJSON("Requestor " + aJobInput.getRequestorId() + " could not be terminated: " + e.getMessage(),
          PegaManagementResultBase.Status.FAIL.getHttpStatus());
    }
    JSONObject result = new JSONObject();
    result.put(TERMINATED, aJobInput.getRequestorId());
    return result;
  }
}
