/*
 * Takes the node from the session and compares the requested operation with the two supported
 * values. It calls the matching node method and then reads the node's quiesce state into the
 * answer.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.QuiesceJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IQuiesceManagementAPI.QuiesceMgmt;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import org.json.simple.JSONObject;

/**
 * Begins or cancels the quiesce of the node it runs on, as a request made on that node, and
 * reports the node's quiesce state afterwards.
 */
public class QuiesceJob extends AbstractSystemOperationsJob<QuiesceJobInput, JSONObject> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public static final String QUIESCE_STATE = "quiesceState";

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject invokeOperation(QuiesceJobInput aJobInput) {
		IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
		QuiesceMgmt operation = aJobInput.getQuiesceOperation();
		if (operation == QuiesceMgmt.beginQuiesce) {
			node.beginQuiesce(true);
		} else if (operation == QuiesceMgmt.cancelQuiesce) {
			node.cancelQuiesce(true);
		} else {
			// Any other operation, a null one included since the checks use ==, answers
			// INVALIDINPUT and leaves the node untouched.
			return generateErrorJSON("Unsupported quiesce operation: " + operation,
					PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus());
		}
		JSONObject result = new JSONObject();
		// The state is read after the call has returned, and String.valueOf turns a null state
		// into "null".
		result.put(QUIESCE_STATE, String.valueOf(node.getQuiesceState()));
		return result;
	}
}
