package com.lanritec.platform.remoteexecution.internal.RemoteExecutionAdapters;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.RemoteExecutionAdapters.PRLegacyRemoteExecutor;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 *
 *
 * An instance of an adapter bridging the current {@code PRJobExecutor} APIs to the new {@code RemoteExecutor} APIs.
 *
 */
@Deprecated
public class PRLegacyRemoteExecutionAdapter implements PRLegacyRemoteExecutor {

    public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
	private static final String VERSION = ModuleVersion.register("$Id:$");
	final static LogHelper oLog = new LogHelper(PRLegacyRemoteExecutor.class);
	private final RemoteExecutor remoteExecutor;


	@Inject
	public PRLegacyRemoteExecutionAdapter(RemoteExecutor jobExecutor) {
		remoteExecutor = jobExecutor;
	}


	/**
	 * Wraps the single node in a one-element set so the multi-node execute call can be reused; the
	 * caller receives only that node's future.
	 */
	@Override
	public <P extends Serializable, R extends Serializable> ListenableFuture<R> executeOnNode(Task<P, R> task, final UUID node) {
		// A null node is rejected before the task is checked, so a null node is reported ahead of
		// an invalid task.
		Preconditions.checkNotNull(node);
		validateTask(task);

		Collection<UUID> nodeList = new HashSet<>();
		nodeList.add(node);

		Map<UUID, ListenableFuture<R>> resultMap = remoteExecutor.execute(task, nodeList);

		// Returns null if the executor's result map has no entry for the requested node.
		return resultMap.get(node);
	}

	@Override
	public boolean canExecuteOn(UUID node, Collection<UUID> allUuids) {
		// True only when the node appears in allUuids; a null or empty collection always yields
		// false.
		return getMember(node, allUuids) != null;
	}

	/**
	 *
	 * <p>Validate the task passed to executeOnNode. This method makes sure
	 * that the task, its class name and its job data are not null.
	 *
	 * @throws IllegalArgumentException
	 *             The exception thrown when the argument values are invalid
	 *
	 */
	private <P extends Serializable, R extends Serializable>  void validateTask(Task<P, R> task) {
		// All three of task, class name and job data must be non-null; any missing one causes the
		// same IllegalArgumentException.
		if (task != null && task.getClassName() != null && task.getJobData() != null) {
			return;
		}

		throw new IllegalArgumentException("Invalid Job details passed as arguments");
	}


	/**
	 * Returns the memberID if it present in the provided member set.
	 * @param node the member ID
	 * @param allUuids the member IDs
	 * @return the member ID or null if member not found in the provided member set
	 */
	private UUID getMember(UUID node, Collection<UUID> allUuids) {
		// The node is checked even when allUuids is empty, so a null node throws instead of
		// returning null.
		Preconditions.checkNotNull(node);
		if (allUuids == null || allUuids.isEmpty()) {
			return null;
		}
		// Linear scan using equals, so it costs O(n) even when allUuids is a Set.
		for (UUID uuid : allUuids) {
			boolean firstMemberSupportsSerialVersionUUID = node.equals(uuid);
			if (firstMemberSupportsSerialVersionUUID)
				return uuid;
		}
		return null;
	}

}
