/*
 * Collects per-node outcomes as they arrive and turns them into one result at the end. onSuccess
 * and onError append to the shared arrays results and errors, and getResult reads both to pick the
 * status and build the JSON envelope. All three methods are synchronized on the handler, so
 * appends from several callers and the final read do not interleave. getResult reflects only the
 * nodes that have reported by the time it is called.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.handler.MultiNodeOperationsResultHandler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Gathers the JSONObject results of a job run on every node into one PegaManagementStringResult,
 * in the envelope of {@link JSONObjectResultHandler}: "status", "servedBy", "data" (the node
 * results, each tagged with its "nodeId", and the "_links" given) and "error" (one entry a failed
 * node). All nodes answered: SUCCESS, the envelope is the result. Some failed: PARTIAL, none
 * answered: FAIL; then the envelope is the message, as for a failed single node.
 */
public class MultiNodeJSONObjectResultHandler implements MultiNodeOperationsResultHandler<JSONObject, PegaManagementStringResult>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper O_LOG = new LogHelper(MultiNodeJSONObjectResultHandler.class);

	/**
	 * The id of the node that builds the envelope, written as "servedBy".
	 */
	private final String currentNodeID;
	/**
	 * Optional; when it is null the data element has no "_links".
	 */
	private final JSONObject links;
	private final JSONArray results = new JSONArray();
	private final JSONArray errors = new JSONArray();

	public MultiNodeJSONObjectResultHandler(String currentNodeID, JSONObject links)
	{
		this.currentNodeID = currentNodeID;
		this.links = links;
	}

	/**
	 * A node result carrying an "Error" object is a failure of that node, as in
	 * {@link JSONObjectResultHandler#onSuccess(JSONObject)}.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void onSuccess(JSONObject myResult, String nodeID)
	{
		// A node that answered with an "Error" object goes into errors, not results, and counts as
		// failed for the status.
		if (myResult.containsKey("Error"))
		{
			JSONObject errorJSON = (JSONObject) myResult.get("Error");
			// The HTTP status is dropped from each node's error and result; the envelope carries
			// one overall status instead.
			errorJSON.remove(JSONObjectResultHandler.HTTP_STATUS);
			addError(errorJSON, nodeID);
			return;
		}
		myResult.remove(JSONObjectResultHandler.HTTP_STATUS);
		if (nodeID != null)
		{
			myResult.put("nodeId", nodeID);
		}
		results.add(myResult);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void onError(Throwable aTh, String nodeID)
	{
		O_LOG.error(aTh, "Operation failed on node " + nodeID);
		JSONObject errorJSON = new JSONObject();
		errorJSON.put("errorMessage", aTh.getMessage());
		addError(errorJSON, nodeID);
	}

	@SuppressWarnings("unchecked")
	private void addError(JSONObject errorJSON, String nodeID)
	{
		// A failure not tied to one node (the dispatch itself) has no node id.
		if (nodeID != null)
		{
			errorJSON.put("nodeId", nodeID);
		}
		errors.add(errorJSON);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized PegaManagementStringResult getResult()
	{
		Status status;
		// With three nodes and one error, results has two entries and errors one, so the status is
		// PARTIAL. Three errors and no results give FAIL. No errors give SUCCESS, even with no
		// results at all.
		if (errors.isEmpty())
		{
			status = Status.SUCCESS;
		}
		else if (results.isEmpty())
		{
			status = Status.FAIL;
		}
		else
		{
			status = Status.PARTIAL;
		}

		JSONObject resultWrapper = new JSONObject();
		resultWrapper.put("status", status.getHttpStatus());
		resultWrapper.put("servedBy", currentNodeID);
		// A FAIL envelope has no "data" element, since results is empty in that case.
		if (status != Status.FAIL)
		{
			JSONObject dataElement = new JSONObject();
			dataElement.put("result", results);
			if (links != null)
			{
				dataElement.put("_links", links);
			}
			resultWrapper.put("data", dataElement);
		}
		if (!errors.isEmpty())
		{
			resultWrapper.put("error", errors);
		}

		PegaManagementStringResult result = new PegaManagementStringResult();
		result.setStatus(status);
		if (status == Status.SUCCESS)
		{
			result.setResult(resultWrapper.toJSONString());
		}
		else
		{
			result.setMessage(resultWrapper.toJSONString());
		}
		return result;
	}
}
