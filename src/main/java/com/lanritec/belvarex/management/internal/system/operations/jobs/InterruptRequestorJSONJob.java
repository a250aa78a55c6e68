/*
 * Looks up the local node and asks it to interrupt the requestor named in the input, answering
 * either {"interrupted": id} or an error JSON.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.InterruptRequestorJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import org.json.simple.JSONObject;

/**
 * Interrupts the processing of one requestor of the node it runs on.
 */
public class InterruptRequestorJSONJob extends AbstractSystemOperationsJob<InterruptRequestorJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String INTERRUPTED = "interrupted";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final InterruptRequestorJobInput aJobInput) {
    // The session's node container is cast to IPRNode for its management methods; any other type
    // fails with ClassCastException.
    IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    // A false answer from the node becomes a GONE error, and no interruption is reported as done.
    if (!node.interruptRequestor(aJobInput.getRequestorId())) {
      return generateErrorJSON("Requestor " + aJobInput.getRequestorId() + " could not be interrupted",
          PegaManagementResultBase.Status.GONE.getHttpStatus());
    }
    JSONObject result = new JSONObject();
    result.put(INTERRUPTED, aJobInput.getRequestorId());
    return result;
  }
}
