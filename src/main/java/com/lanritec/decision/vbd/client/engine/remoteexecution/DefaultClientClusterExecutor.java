/*
 * Runs a cluster Job on one server node picked from a node cache, and retries when that node turns
 * out to be inactive or times out. The constructor picks a sticky or a round-robin cache from the
 * routing strategy. execute asks the cache for a UUID and resolves it to a cluster member through
 * the topology. It then submits a PRPCTask through the topology's distributed executor and waits
 * for the future up to the configured timeout. Failures that mean the node is unusable are mapped
 * to the two service exceptions, so execute drops that node from the cache and tries again, up to
 * five attempts.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hazelcast.core.MemberLeftException;
import com.lanritec.decision.vbd.client.engine.remoteexecution.nodecache.RoundRobinServerNodeCache;
import com.lanritec.decision.vbd.client.engine.remoteexecution.nodecache.ServerNodeCache;
import com.lanritec.decision.vbd.client.engine.remoteexecution.nodecache.StickyServerNodeCache;
import com.lanritec.decision.vbd.node.VBDTopology;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.decision.vbd.service.VBDServiceTimeoutException;
import com.lanritec.decision.vbd.util.ExceptionUtil;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClientClusterExecutor implements ClientClusterExecutor{

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultClientClusterExecutor.class);
	protected final VBDTopology vbdTopology;
	/**
	 * Chosen once in the constructor and shared by every execute call on this instance.
	 */
	private final ServerNodeCache serverNodeCache;
	private final RemoteExecutionVBDEngineConfig clientConfig;

	/**
	 * Upper bound on the loop in execute, which tries a node on each pass.
	 */
	private static final int MAX_ATTEMPTS = 5;

	public DefaultClientClusterExecutor(final VBDTopology vbdTopology, final RemoteExecutionVBDEngineConfig clientConfig) {
		this.vbdTopology = vbdTopology;
		// Any strategy other than Sticky, RoundRobin included, gets the round-robin cache.
		if (clientConfig.getRoutingStrategy().equals(RemoteExecutionVBDEngineConfig.RoutingStrategy.Sticky)) {
			serverNodeCache = new StickyServerNodeCache(vbdTopology);
		} else {
			serverNodeCache = new RoundRobinServerNodeCache(vbdTopology); //default behavior
		}

		this.clientConfig = clientConfig;
	}

	ServerNodeCache getServerNodeCache() {
		return serverNodeCache;
	}

	@Override
	@SuppressWarnings("squid:S00112")
	public <P extends Serializable, R extends Serializable> R execute(final Class<? extends Job<P,R>> jobClass, final P jobData)  {
		final ClusterRemoteExecutor clusterExecutor = vbdTopology.getDistributedExecutor();

		// Allows one forced reload of the cache after invalidations have emptied it; if the cache
		// empties a second time, the last node error is rethrown instead.
		boolean attemptRegenerateList = true;
		int count = 0;
		while (count++ < MAX_ATTEMPTS) {
			// An empty cache is reloaded before a node is picked, both on the first pass and after
			// the continue below.
			if (serverNodeCache.size() == 0) {
				serverNodeCache.forceReload();
			}

			// Checked on every attempt, so an executor that is not initialised ends the call at
			// once instead of invalidating nodes.
			if(!clusterExecutor.isInitialized()) {
				throw new VBDServiceNotActiveException("Cluster executor is not initialized");
			}

			final UUID targetNodeUuid = serverNodeCache.getNode();
			final ClusterMember node = vbdTopology.getClusterMember(targetNodeUuid);
			try {
				final ListenableFuture<R> response = executeOnNode(clusterExecutor, node, jobClass, jobData);
				return getResult(response);

			} catch (VBDServiceNotActiveException | VBDServiceTimeoutException e) {
				// Only these two exception types cause a failover; any other exception from
				// executeOnNode or getResult leaves execute directly.
				LOGGER.debug("VBD service on node [uuid={},address={}] is not active. Server node cache size: {}",
						node.getUUID(), node.getIpAddress(), serverNodeCache.size());

				// Drops the failed node from the cache before the next attempt.
				serverNodeCache.invalidate(targetNodeUuid);
				// Example with two cached nodes that are both inactive: attempt 1 leaves one node
				// cached; attempt 2 empties the cache and continues; attempt 3 reloads it. If the
				// cache empties again after that, the error is rethrown.
				if (serverNodeCache.size() == 0) {
					if (attemptRegenerateList) {
						attemptRegenerateList = false;
						continue;
					} else {
						throw e;
					}
				}
			}
		}

		// Reached only when all attempts failed with node errors without the cache emptying a
		// second time.
		throw new VBDServiceNotActiveException(String.format("%s attempts to execute job were unsuccessful", count));
	}

	/**
	 * Throws VBDServiceNotActiveException for an inactive member, which execute treats as a reason
	 * to try another node; otherwise submits the job by class name to that single member.
	 */
	private <P extends Serializable, R extends Serializable> ListenableFuture<R> executeOnNode(ClusterRemoteExecutor clusterExecutor, ClusterMember node, Class<? extends Job<P,R>> jobClass, P jobData) {
		if (!node.isActive()) {
			throw new VBDServiceNotActiveException(
				String.format("Target node [uuid=%s,address=%s] is no longer active", node.getUUID(), node.getIpAddress()));
		}

		Map<ClusterMember, ListenableFuture<R>> results = clusterExecutor
				.execute(new PRPCTask(jobClass.getName(), jobData), Collections.singletonList(node));

		// A null result map yields an already-completed future holding null.
		return results != null ? results.get(node) : Futures.immediateFuture(null);
	}

	/**
	 * Waits up to the configured remote execution timeout in milliseconds and translates failures
	 * into the exception types that execute reacts to.
	 */
	@SuppressWarnings({"squid:S1181", "squid:S00112"})
	private <R extends Serializable> R getResult(ListenableFuture<R> future) {
		try {
			return future.get(clientConfig.getRemoteExecutionTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) { // NOSONAR
			// Restores the interrupt flag before rethrowing, so callers further up can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw ExceptionUtil.rethrow(e);
		} catch (NullPointerException | TimeoutException e) {
			// A missing future makes future.get throw NullPointerException, because
			// results.get(node) returned null; that case and a timeout both count as an inactive
			// node, so execute fails over.
			throw new VBDServiceNotActiveException(e);
		} catch (ExecutionException e) {
			// A not-active or timeout cause in the chain is rethrown as it is, and a member that
			// left the cluster becomes not-active; every other failure goes through
			// ExceptionUtil.rethrow.
			if (ExceptionUtil.checkCause(e, VBDServiceNotActiveException.class)) {
				VBDServiceNotActiveException cause = ExceptionUtil.getCause(e, VBDServiceNotActiveException.class);
				if (cause != null) {
					throw cause;
				}
			} else if (ExceptionUtil.checkCause(e, VBDServiceTimeoutException.class)) {
				VBDServiceTimeoutException cause = ExceptionUtil.getCause(e, VBDServiceTimeoutException.class);
				if (cause != null) {
					throw cause;
				}
			} else if (ExceptionUtil.checkCause(e, MemberLeftException.class)) {
				throw new VBDServiceNotActiveException(e);
			}

			// Also reached when checkCause matched but getCause returned null.
			throw ExceptionUtil.rethrow(e);
		}
	}

}
