/*
 * Keeps the distributed and local bookkeeping behind queue item tracing. registerTraceRequest
 * posts the item key to every member of the service and stores the trace info in the shared map
 * under a distributed lock. A node processing that item finds the key locally and claims the
 * request by writing its node and requestor IDs into the map, via
 * updateTargetNodeIDAndRequestorID. The requester's poll task reads the map until the target
 * appears, and deregisterTraceRequest then removes all state of the request. A source requestor
 * holds at most one request, because its previous one is stopped first.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.CancelToken;
import com.lanritec.belvarex.pub.PollForUpdate;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.DistributedMapProvider;
import com.lanritec.platform.executor.TracerDistributedMap;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * This class is responsible to help QP tracing activity by doing all required operations.
 * 
 *
 */
public class TraceRequestRegistrar {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private static final LogHelper oLog = new LogHelper("QueueProcessorTrace");
	
	/**
	 * Upper bound, in seconds, on how long checkAndStopOngoingRequest waits when cancelling a
	 * running poll task.
	 */
	private static final long POLL_TASK_WAIT_TIMEOUT_SEC = 5L;
	
	/**
	 * This is the local cache needed for tracing.
	 * It holds the keys of queue items for which a trace request was posted to this node.
	 */
	private static final ConcurrentHashMap<String,String> localCache = new ConcurrentHashMap<> ();
	
	/**
	 * This map will be used for queueItem and backing information
	 */
	private final DistributedMap<String,IQueueProcessorTraceInfo> qpMap;
	
	/**
	 * This map will be used to keep track of any tracer request initiated (to cancel ongoing requests)
	 */
	private final DistributedMap<String, IQueueProcessorTraceInfo> sourceReqMap;
	
	/**
	 * Executes remote cluster tasks
	 */
	private final ClusterRemoteExecutor remoteExecutor;
	
	/**
	 * Provides the cluster members of a service
	 */
	private final ServiceDiscovery<ClusterMember> serviceDiscovery;
	
	/**
	 * This map is used to store CancelTokens to stop polling for item
	 */
	private final ConcurrentHashMap<String, QueueProcessorPollTaskForTrace> pollTaskCancelTokens = new ConcurrentHashMap<>();
	
	@Inject
	public TraceRequestRegistrar(final ClusterRemoteExecutor remoteExecutor, final ServiceDiscovery serviceDiscovery, 
			@TracerDistributedMap DistributedMapProvider tracerDistributedMapProvider) {
		DistributedMapProvider<IQueueProcessorTraceInfo> tracerMapProvider = tracerDistributedMapProvider;
		qpMap = tracerMapProvider.get();
		sourceReqMap = tracerMapProvider.get();
		this.serviceDiscovery = serviceDiscovery;
		this.remoteExecutor = remoteExecutor;
	}
	
	//used for test case mainly
	static ConcurrentHashMap<String,String> getLocalCache(){
		return localCache;
	}

	
	/**
	 * It registers a trace with QPMap (which is a DMAP with locking feature).
	 * The protocol of operation is
	 * 1. stop any ongoing request of the same source requestor
	 * 2. lock QPMap, failing if the key is already traced
	 * 3. collect all nodes in pega service and ask them to update their local cache
	 * 4. update trace information in QPMap
	 * 5. release the lock and return true so that it can remove items when polling is stopped
	 *
	 * @param key is the key of queue item
	 * @param tracerInfo instance which holds trace related metadata
	 * @return true
	 * @throws QueueProcessorTraceException thrown when trace request could not be registered
	 */
	public boolean registerTraceRequest(final String key, final IQueueProcessorTraceInfo tracerInfo) throws QueueProcessorTraceException {
		
		// Runs first so that a requestor tracing again cancels and deregisters its own earlier
		// request instead of colliding with it.
		checkAndStopOngoingRequest(tracerInfo.getSourceRequestor());
		
		sourceReqMap.put(tracerInfo.getSourceRequestor(), tracerInfo);//for tracking it 
	
		// Created before any distributed step, so getPollTask can return it as soon as this method
		// returns. A later request from the same requestor replaces it.
		pollTaskCancelTokens.put(tracerInfo.getSourceRequestor(), new QueueProcessorPollTaskForTrace(key, this));
		
		oLog.debug("Current requestor %s is eligible for tracing.", tracerInfo.getSourceRequestor());
		
		try {
			// Fails when the key is already in the map, which keeps two requestors from tracing
			// the same item at once.
			boolean acquiredLock = acquireLockToCreate(key, tracerInfo.getSourceRequestor());
		
			if (!acquiredLock) {
				throw new QueueProcessorTraceException("Trace request failed due to some intermittent issues.");
			}
			
			oLog.debug("Acquired lock on key %s to trace from current requestor: %s ", key, tracerInfo.getSourceRequestor());
					
			try {
				
				// Runs while the key's lock is held, so a second requestor for the same key fails
				// in acquireLockToCreate instead of racing this registration.
				postTraceRequestToAllNodes(key);
				
				oLog.debug("Posted Trace request to all nodes: %s", key);

				updateTraceRequestInDMap(key, tracerInfo);

				return true;
			} finally {
				releaseLock(key);
			}
		} catch (QueueProcessorTraceException ex) {
			// Removes the tracking entry so that a failed registration does not count as an
			// ongoing request for this requestor.
			sourceReqMap.remove(tracerInfo.getSourceRequestor());
			oLog.debug("Releasing lock on %s to trace from current requestor: %s , due to exception.", key, tracerInfo.getSourceRequestor());
			throw ex;
		}
	}
	
	
    void checkAndStopOngoingRequest(final String sourceRequestor) {
		Objects.requireNonNull(sourceRequestor);
		
		final IQueueProcessorTraceInfo tracerInfo = sourceReqMap.get(sourceRequestor);
		
		if (tracerInfo == null) {
			return;
		}
		
		try {
			CancelToken runningTaskToken = (CancelToken) pollTaskCancelTokens.get(sourceRequestor);
			
			if (runningTaskToken != null) {
				oLog.debug("Cancelling current polling task");
				
				// Gives the running task up to POLL_TASK_WAIT_TIMEOUT_SEC (5 s). The finally block
				// deregisters whether the wait ends normally or is interrupted.
				runningTaskToken.cancel(POLL_TASK_WAIT_TIMEOUT_SEC, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			oLog.warn(e, "Cancel wait for poll task finished abruptly");
		} finally {
			deregisterTraceRequest(tracerInfo.getTraceKey(), tracerInfo);
		}
	}

	
	/**
	 * Tries to lock the DMAP entry for further operation.
	 * If a trace is already registered there or the lock is not available it throws exceptions
	 * Else it returns true.
	 */
	private boolean acquireLockToCreate(final String tracerKey, final String sourceRequestor) throws QueueProcessorTraceException {
		// The && short-circuits, so no lock is attempted for a key already present. If the key is
		// absent but tryLock returns false, the same exception is thrown.
		if (!qpMap.containsKey(tracerKey) && qpMap.tryLock(tracerKey)) {
			return true;
		}	
		
		throw new QueueProcessorTraceException(String.format("%s is being traced currently by requestor: %s. Please try after sometime.",
				tracerKey, sourceRequestor));
	}

	/**
	 * This method blindly posts messages to all the nodes to update their respective Local caches
	 * @param tracerKey - to add to the local caches
	 * @throws QueueProcessorTraceException thrown when no node accepted the request
	 */
	private void postTraceRequestToAllNodes(final String tracerKey) throws QueueProcessorTraceException {
		boolean isRequestPosted = false;
		
		Collection<ClusterMember> members = serviceDiscovery.getMembersByServiceName("pega");
		
		// it goes out and does the work of sending the requests
		Map<ClusterMember, ListenableFuture<Boolean>> futures = remoteExecutor.execute(new UpdateCacheTask(tracerKey), members);
		
		for (Map.Entry<ClusterMember, ListenableFuture<Boolean>> entry : futures.entrySet()) {

			
			try {
				// a node that cannot be reached makes its future fail
				isRequestPosted = isRequestPosted || entry.getValue().get().booleanValue();
			} catch (InterruptedException | ExecutionException e) {
				// A node whose future fails, or whose wait is interrupted, is logged and skipped
				// rather than failing the whole post.
				oLog.debug("Issue posting request to a node", e);
			}
		}
		
		//if no node got the request, nothing would ever update the DMap
		if (!isRequestPosted) {
			// Also thrown when the service has no members, since then no future exists to set the
			// flag.
			throw new QueueProcessorTraceException("No active node found in cluster. Please enable debug logs for more details");
		}
	}
	
	
	/**
	 * It checks in QPMap (DMAP) to find if a trace request is already created.
	 * Else, it stores the tracer Information in DMAP
	 * @param key
	 * @param tracerInfo
	 * @throws QueueProcessorTraceException
	 */
	@VisibleForTesting
	boolean updateTraceRequestInDMap(final String key, final IQueueProcessorTraceInfo tracerInfo) throws QueueProcessorTraceException {
		// Check and put are separate calls. registerTraceRequest holds the key's lock around them,
		// so another registration cannot insert the key in between.
		if (!qpMap.containsKey(key)) {
			qpMap.put(key, tracerInfo);
		} else {
			throw new QueueProcessorTraceException("Item is already being traced");
		}
		return true;
	}
	
	private void releaseLock(final String key) {
		qpMap.unlock(key);
	}
	
	
	/**
	 * It checks in local cache if a key exists
	 * Notice localCache is a CONCURRENTMAP
	 * @param key
	 */
	boolean checkForTraceRequest(final String key) {
	    oLog.debug("Checking for %s in ID %s",key,System.identityHashCode(getLocalCache()));
		return getLocalCache().containsKey(key);
	}
	
	/**
	 * It acquires lock on DMap and check if this is still unassigned.
	 * Then it updates it
	 * @param key
	 * @param currentNodeID
	 * @param currentRequestor
	 * @return the source requestor, or null if the request was not assigned here
	 */
	String updateTargetNodeIDAndRequestorID(String key, String currentNodeID, String currentRequestor) {
	    
		try {
			// The unlocked first read lets the common cases, no entry or an already answered one,
			// skip the distributed lock.
			IQueueProcessorTraceInfo tracerInfo = qpMap.get(key);
			
			if (tracerInfo != null && StringUtils.isBlank(tracerInfo.getTargetNodeID())) {
				// If the lock is held elsewhere, for example by a registration or another node's
				// claim, this call gives up and returns null.
				if (qpMap.tryLock(key)) {
					try {
						// Re-read under the lock because another node may have claimed the request
						// between the first read and tryLock.
						tracerInfo = qpMap.get(key);
						
						if (tracerInfo != null && StringUtils.isBlank(tracerInfo.getTargetNodeID())) {
							updateTraceInfo(key, currentNodeID, currentRequestor, tracerInfo);
							return tracerInfo.getSourceRequestor();
						}
					} finally {
					
						qpMap.unlock(key);
					}
				}
			}
		} finally {
			// The local key is removed on every path, so this node tries to claim each posted key
			// once. Later items with that key skip the distributed map.
			getLocalCache().remove(key);
		}
		return null;
	}

	private void updateTraceInfo(String key, String currentNodeID, String currentRequestor, IQueueProcessorTraceInfo tracerInfo) {
		tracerInfo.setTargetNodeID(currentNodeID);
		tracerInfo.setTargetRequestor(currentRequestor);
		
		// The put stores the updated info in the map, where the requesting node's poll task looks
		// for it.
		qpMap.put(key, tracerInfo);
		
		oLog.debug("Updated DMap with current node id for %s. Tracer Info is %s", key, tracerInfo);
	}
	
	/**
	 * This method checks QPMap for an answered trace request
	 * @return the tracer info once a target node is set, else null
	 */
	IQueueProcessorTraceInfo pollDMapForUpdate(final String tracerKey) {
		final IQueueProcessorTraceInfo tracerInfo = qpMap.get(tracerKey);
		
		oLog.debug("Polling for %s in DMap. Found %s", tracerKey, tracerInfo);
		
		if (tracerInfo == null || StringUtils.isBlank(tracerInfo.getTargetNodeID())) {
			return null;
		}
		
		return qpMap.get(tracerKey);
	}
	
	/**
	 * It removes the request from QPMap and the source requestor map and finishes its poll task
	 * @param tracerKey
	 * @param traceInfo
	 */
	void deregisterTraceRequest(final String tracerKey, final IQueueProcessorTraceInfo traceInfo) {
		oLog.debug("Removed %s from DMap", tracerKey);
		// May run twice for one request, from trace and from checkAndStopOngoingRequest. Repeated
		// removals find nothing, and cancelFinished runs only for the call that still finds the
		// token.
		qpMap.remove(tracerKey);
		
		sourceReqMap.remove(traceInfo.getSourceRequestor());
		
		CancelToken cancelToken = (CancelToken) pollTaskCancelTokens.remove(traceInfo.getSourceRequestor());
		
		if (cancelToken != null) {
			cancelToken.cancelFinished();
		}
	}
	
	public PollForUpdate.CancelableTask<IQueueProcessorTraceInfo> getPollTask(IQueueProcessorTraceInfo traceInfo) {
		// Returns null when no task is registered for the requestor, for example after its request
		// was stopped.
		return (PollForUpdate.CancelableTask) pollTaskCancelTokens.get(traceInfo.getSourceRequestor());
	}
}
