/*
 * Overrides only onError: a node failure becomes a member entry with status "unreachable" and the
 * exception message. The entry goes through the parent's onSuccess, so it lands in results with
 * its node id. Node failures then leave errors empty, and the parent's getResult can still report
 * SUCCESS.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONObject;

/**
 * Gathers the member description of each node into the list of the cluster's members. A node that
 * does not answer is still a member: it is listed with the status "unreachable" and the error,
 * instead of making the listing a partial failure.
 */
public class MultiNodeJSONObjectResultHandlerForClusterMembers extends MultiNodeJSONObjectResultHandler
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	static final String STATUS = "status";
	static final String UNREACHABLE = "unreachable";
	static final String ERROR_MESSAGE = "errorMessage";

	public MultiNodeJSONObjectResultHandlerForClusterMembers(String currentNodeID, JSONObject links)
	{
		super(currentNodeID, links);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void onError(Throwable aTh, String nodeID)
	{
		// A failure of the dispatch itself belongs to no member.
		if (nodeID == null)
		{
			super.onError(aTh, nodeID);
			return;
		}
		JSONObject member = new JSONObject();
		member.put(STATUS, UNREACHABLE);
		member.put(ERROR_MESSAGE, aTh.getMessage());
		// onSuccess is synchronized on the same handler, so calling it from this synchronized
		// method re-enters the lock the caller already holds.
		onSuccess(member, nodeID);
	}
}
