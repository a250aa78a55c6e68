/*
 * Keeps this node's tracer sessions, one per target requestor id, and drives their lifecycle:
 * creating or reusing them, removing them with a command to the client, expiring idle ones and
 * reporting queue statistics. Sessions live in a concurrent map, and a separate field holds the
 * one for the null id because the map cannot hold null keys; the private put, get, containsKey,
 * remove and values helpers hide that split. getSessionWithWatch looks for a session in three
 * places in turn: an existing session, the main requestor's session for an associate requestor,
 * and then a pending user watch. For rule traces across the cluster, the distributed rule watch
 * map lets one node claim the rule. That node builds the rule watch locally and copies its
 * settings, break points and watches into the session.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionStatisticsBean;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages the tracer sessions, keyed by target requestor id, and issues
 * commands to them by putting them on the session command queue.
 * 
 * Think of this object as being the commander for all Tracer sessions.
 * 
 */
public class TracerSessionRackImpl implements TracerSessionRack
{

	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
			.register("$Id: TracerSessionRackImpl.java 116446 2014-12-12 06:36:46Z jdoe $");

	private static final LogHelper oLog = new LogHelper(
			TracerSessionRackImpl.class);
	private static final String KEY_TRACER_IS_USER_WATCH_ENABLED = "tracer/EnableUserWatch";
	/**
	 * Read once when the class loads, defaulting to true when the setting is absent; later changes
	 * to the setting are not seen by this class.
	 */
	private static final boolean gEnableUserWatch = PREngineProvider.getExec()
			.getSettings()
			.getAsBoolean(KEY_TRACER_IS_USER_WATCH_ENABLED, true);

	private final ConcurrentHashMap<String, TracerSession> theRack = new ConcurrentHashMap<>();

	/**
	 * Declared after oLog and gEnableUserWatch, so both are already set when this constructor runs
	 * during static initialisation.
	 */
	private static final TracerSessionRack gInstance = new TracerSessionRackImpl(
			TracerUtils::getSystemSetting);

	private final TracerSystemSettings systemSettings;

	/**
	 * Session stored under a null key, which the concurrent map cannot hold.
	 */
	private TracerSession tracerSessionMapToNullKey = null;

	@Override
	public boolean isTracing(String targetRequestorId)
	{
		return containsKey(targetRequestorId);
	}

	/**
	 * Get the singleton.
	 */
	public static TracerSessionRack getInstance()
	{
		return gInstance;
	}

	TracerSessionRackImpl(Supplier<TracerSystemSettings> systemSettingsSupplier)
	{
		Objects.requireNonNull(systemSettingsSupplier);

		// The supplier is called exactly once, so the settings object is fixed for the life of
		// this rack.
		systemSettings = systemSettingsSupplier.get();
	}


	@Override
	public boolean deleteSession(String requestorId)
	{
		return deleteSession(requestorId, null, false);
	}

	@Override
	public boolean deleteSession(String targetId, String sourceId,
			boolean destroyQueue)
	{
		return deleteSession(targetId, sourceId, destroyQueue, false);
	}

	/**
	 * Returns false without touching any queue when sourceId is given, differs from the session's
	 * source and validation is not skipped. For example, deleteSession("T", "S2", true, false) on
	 * a session whose source is "S1" leaves both the session and queue "T" in place. When no
	 * session exists, the queue can still be destroyed and the result is false.
	 */
	@Override
	public boolean deleteSession(String targetId, String sourceId,
			boolean destroyQueue, boolean skipSourceRequestorValidation)
	{
		TracerSessionImpl session = (TracerSessionImpl) get(targetId);

		if (session != null)
		{

			if (sourceId != null && !session.getSourceRequestorId().equals(sourceId) && !skipSourceRequestorValidation)
			{
				return false;
			}
			session = (TracerSessionImpl) remove(targetId);
			if (oLog.isInfoEnabled())
				oLog.info("Tracer session *remove* " + targetId);
			// Marked disconnected before the queue is closed, so that code woken by the close sees
			// the session as gone.
			session.setClientConnected(false);

			// unblock any processes blocked on the queue
			session.closeQueue();
			
			// queue a command for the client
			TraceCommand traceCommand = new TraceCommand(1);
			session.getCommandQueue().putCommand(traceCommand);
			session.closeEventWriter();
		}

		// Runs whether or not a session was found, so stray queues for the id are removed too.
		if (destroyQueue && targetId != null)
		{
			if (oLog.isDebugEnabled()){
			  oLog.debug("Destroying any queues with id: " + targetId);
			}
			boolean result = TracerQueueFactory.destroyQueue(targetId);
			if (oLog.isDebugEnabled()){
			  oLog.debug("Queue with id " + targetId + " destroyed? " + result);
			}
		}else{
			if (oLog.isDebugEnabled()){
			  oLog.debug("Not destroying queue " + targetId + " " + destroyQueue);
			}
		}

		return session != null;
	}

	/**
	 * Remove the session.
	 */
	protected TracerSession removeSession(String requestorId)
	{
		return remove(requestorId);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TracerSession establishSessionForAssociateRequestor(
			String aSourceRequestorId, String aTargetRequestorId,
			String aSourceOperatorId, String aTargetOperatorId, Map aParamMap)
	{
		// Reuses any session already stored for the target. The client is marked connected again
		// in either case.
		TracerSession session = get(aTargetRequestorId);
		if (session == null)
		{
			session = new MultiRequestorTracerSessionImpl(true, this,
					aSourceRequestorId, aTargetRequestorId, aSourceOperatorId,
					aTargetOperatorId, aParamMap);
			put(aTargetRequestorId, session);
		}

		session.setClientConnected(true);

		return session;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public TracerSession establishSession(String aSourceRequestorId,
			String aTargetRequestorId, String aSourceOperatorId,
			String aTargetOperatorId, Map aParamMap)
	{

		TracerSessionImpl session = (TracerSessionImpl) get(aTargetRequestorId);
		if (session == null)
		{
			session = new MultiRequestorTracerSessionImpl(this,
					aSourceRequestorId, aTargetRequestorId, aSourceOperatorId,
					aTargetOperatorId, aParamMap);
			put(aTargetRequestorId, session);
		}

		session.setClientConnected(true);
		oLog.debug("Creating Session with source RequestId" + " "
				+ aSourceRequestorId + " Target Requester ID "
				+ aTargetRequestorId);
		return session;
	}

	@Override
	public TracerSession establishSession(String aSourceRequestorId,
			String aTargetRequestorId, String aSourceOperatorId,
			String aTargetOperatorId, TracerSettings aSettings)
	{
		TracerSessionImpl session = (TracerSessionImpl) get(aTargetRequestorId);
		if (session == null)
		{
			session = new MultiRequestorTracerSessionImpl(this,
					aSourceRequestorId, aTargetRequestorId, aSourceOperatorId,
					aTargetOperatorId, aSettings);
			put(aTargetRequestorId, session);
		}

		session.setClientConnected(true);
		return session;
	}

	/**
	 * Get the tracer session for a given requestor.
	 */
	@Override
	public TracerSessionImpl getSession(String targetRequestorId)
	{
		return (TracerSessionImpl) get(targetRequestorId);
	}

	@Override
	public TracerSession getSessionWithWatch(PRRequestor targetRequestor,
			String pzInsKey)
	{
		TracerSession session = getSession(targetRequestor.getId());
		if (session == null) {
			session = getRuleWatchRack().checkRuleWatch(targetRequestor, pzInsKey);
		} else {
			// An existing session only has watching switched on for this rule key; no new session
			// is created.
			session.enableIfWatching(pzInsKey);
		}
		return session;
	}

	@Override
	public TracerSession getSessionWithWatch(IPRRequestor requestor)
	{
		TracerSession session = get(requestor.getId());
		// An associate requestor with no session of its own inherits one only while the main
		// requestor's client is connected and not suspended. The new session copies the main
		// session's source ids and settings map and is registered with the main session.
		if (session == null && requestor.isAssociateRequestor())
		{
			String mainRequestorId = requestor.getMainRequestorId();
			IMultiRequestorSessionTracer mainRequestorTracer = (IMultiRequestorSessionTracer) get(mainRequestorId);
			if (mainRequestorTracer != null
					&& mainRequestorTracer.isClientConnected()
					&& !mainRequestorTracer.isSuspended())
			{
				session = establishSessionForAssociateRequestor(
						mainRequestorTracer.getSourceRequestorId(),
						requestor.getId(),
						mainRequestorTracer.getSourceOperatorId(),
						mainRequestorTracer.getSourceOperatorId(),
						mainRequestorTracer.getSettings().toMap());
				mainRequestorTracer.addAssociateRequestorSession(
						requestor.getId(), session);
			}
		}
		// The user watch path runs only when both earlier lookups found nothing.
		if (session == null && gEnableUserWatch)
		{
			IAuthentication auth = requestor.getAuthentication();

			// removeUser consumes the pending watch, so a user's watch starts at most one session.
			// Later requests find that session through get.
			if (auth.isAuthenticated()
					&& TracerUserWatchRack.getInstance().removeUser(
							auth.getUserName()))
			{

				MultiRequestorTracerSessionImpl newSession = new MultiRequestorTracerSessionImpl(
						this, requestor.getId(), PREngineProvider.getSession()
								.getOperatorIdOfRequestor(requestor.getId()));
				newSession.initialWait = true;
				newSession.backgroundWatch = true;

				try
				{
					// The session is wrapped in SafeTracerSession before it is stored. If building
					// it throws, nothing is stored and null is returned after a warning.
					IMultiRequestorSessionTracer multiRequestorSessionTracer = new SafeTracerSession(
							newSession);
					this.put(multiRequestorSessionTracer.getTargetRequestorId(),
							multiRequestorSessionTracer);
					session = multiRequestorSessionTracer;
				}
				catch (Exception th)
				{
					session = null;
					oLog.warn("Unable to create tracer session for user "
							+ auth.getUserName() + ".", th);
				}
				
			}
		}
		
		if (session == null && !gEnableUserWatch)
		{
			oLog.debug("%s setting is false", KEY_TRACER_IS_USER_WATCH_ENABLED);
		}
		return session;
	}

	@Override
	public TracerSessionStatisticsBean getSessionStatistics()
	{

		TracerSessionStatisticsBeanImpl stats = new TracerSessionStatisticsBeanImpl();

		long sizes = 0;
		int sessions = 0;
		int depths = 0;

		// Counts only the map entries, so a session stored under the null id is left out of the
		// totals. Sizes are summed as a long, while depths and counts are ints.
		Map<String, TracerSession> map = cloneRack();

		for (TracerSession session : map.values())
		{
			sizes += session.getApproximateEventQueueSize();
			sessions++;
			depths += session.getEventQueueDepth();
		}

		stats.setApproximateTotalQueueSizes(sizes);
		stats.setTotalQueueDepths(depths);
		stats.setTotalSessionCount(sessions);

		return stats;
	}

	/**
	 * Thread safe
	 */
	private Map<String, TracerSession> cloneRack()
	{
		// Gives a snapshot copy so that the loop works on a fixed set while sessions are added or
		// removed concurrently.
		return new ConcurrentHashMap<>(theRack);
	}

	/**
	 * ConcurrentHashMap throws on a null key, so the session for the null id goes into its own
	 * field instead.
	 */
	private void put(String key, TracerSession value)
	{
		if (key == null)
			tracerSessionMapToNullKey = value;
		else
			theRack.put(key, value);
	}

	public TracerSession get(String key)
	{
		if (key == null)
			return tracerSessionMapToNullKey;
		return theRack.get(key);
	}

	private boolean containsKey(String key)
	{
		return key == null ? tracerSessionMapToNullKey != null: theRack.containsKey(key);
	}
	
	private boolean hasSessions()
	{
		// Adds the null-key slot to the map size. For example, an empty map plus a null-key
		// session gives 1, so the result is true.
		int size = tracerSessionMapToNullKey != null ? theRack.size() + 1: theRack.size();
		return size > 0;
	}

	private TracerSession remove(String key)
	{
		if (key == null)
		{
			if (tracerSessionMapToNullKey != null)
			{
				TracerSession tracerSessionToReturn = tracerSessionMapToNullKey;
				tracerSessionMapToNullKey = null;
				return tracerSessionToReturn;
			}
			// Reached only when no null-key session exists, so it returns null.
			return tracerSessionMapToNullKey;
		}

		if (oLog.isDebugEnabled())
		{
			// The Exception is built only to log the stack trace of the caller that removes the
			// session.
			oLog.debug(new Exception("Remove tracer session for requestor : " + "'" + theRack.get(key).getTargetRequestorId() + "'"));
		}
			

		return theRack.remove(key); // Thread safe remove
	}
	
	private Collection<TracerSession> values()
	{
		// Copies the map values into a new list and appends the null-key session, so callers may
		// change the rack while they iterate.
		Collection<TracerSession> values = new ArrayList<>(theRack.values());
		if (tracerSessionMapToNullKey != null)
		{
			values.add(tracerSessionMapToNullKey);
		}
		
		return values;
	}

	@Override
	public void deleteOldSessions()
	{
		if (!hasSessions())
		{
			return;
		}

		long curTime = System.currentTimeMillis();
		// For a timeout of 600 seconds this is 600000 ms. A session last read 700000 ms ago is
		// deleted, and one read 500000 ms ago is kept.
		final long TIMEOUT = TimeUnit.SECONDS.toMillis(systemSettings.getTracerSessionTimeoutSeconds());
		
		// Copied first because deleteSession removes entries from the rack during the loop.
		final Set<TracerSession> sessions = new HashSet<TracerSession>(values());
		final Set<String> protectedList = new HashSet<String>(sessions.size());

		// Build whitelist and delete old sessions
		for (TracerSession session : sessions)
		{
			
			String sourceId = session.getSourceRequestorId();
			String targetId = session.getTargetRequestorId();

			if (curTime - session.getLastQueueRead() > TIMEOUT)
			{
				oLog.info("Removing tracer session for "
						+ "(target requestor / source requestor): "
						+ targetId + " / " + sourceId);
				
				// Passes the session's own source id, so the source check in deleteSession always
				// matches here, and its queue is destroyed.
				deleteSession(targetId, sourceId, true);
				
			}
			else
			{
				// Target ids of live sessions are handed to the queue factory so their queues
				// survive the sweep that follows.
				protectedList.add(targetId);
			}
		}

		// Remove all queues with no sessions
		TracerQueueFactory.destroySessionlessQueues(protectedList, curTime,
				TIMEOUT);
	}

	
	public void createRuleWatchIfRequired(String aRuleInsKey)
	{
		// No requestor is watching, so create the watch from the cluster
		if (!requestorIsWatching(aRuleInsKey))
		{
			createRuleWatchFromDistributedMap(aRuleInsKey);
		}
	}

	private boolean requestorIsWatching(String aRuleInsKey)
	{
		// Non-null means the rule watch rack already has a watch for the requestor that the
		// distributed map lists for this rule.
		return getRuleWatchRack()
				.requestorIsWatching(
						getDistributedRuleWatchMap().getClientRequestorID(
								aRuleInsKey)) != null;
	}

	/*
	 * Create a rule watch on this node from the entries in the distributed
	 * map, including its settings, break points and watched variables.
	 */
	private void createRuleWatchFromDistributedMap(String aRuleInsKey)
	{
		// Builds the local watch from the requestor and operator the distributed map lists for
		// this rule, then applies the map's settings, break points and watches in that order.
		TracerRuleWatch ruleWatch = getRuleWatchRack().watchRule(
				getDistributedRuleWatchMap().getClientRequestorID(aRuleInsKey),
				getDistributedRuleWatchMap().getClientOperatorID(aRuleInsKey),
				aRuleInsKey);
		ruleWatch.setSettings(getDistributedRuleWatchMap().getTracerSettings(
				aRuleInsKey));
		HashMap<String, TraceBreakPoint> breakPoints = getDistributedRuleWatchMap()
				.getBreakPoints(aRuleInsKey);
		if (breakPoints != null)
			((TracerRuleWatchImpl) ruleWatch).addBreakPoints(breakPoints.values());
		HashMap<String, TraceWatch> watchedVars = getDistributedRuleWatchMap()
				.getWatchedVars(aRuleInsKey);
		// If adding watches throws, the error is logged and the break points added just before
		// stay in place.
		if (watchedVars != null)
			try
			{
				((TracerRuleWatchImpl) ruleWatch).addWatches(watchedVars.values());
			}
			catch (PRException ex)
			{

				oLog.error("Unable to add a WatchedVar to the the RuleWatch object" + ex.getMessage());
			}
	}

	public void copyBreakAndWatchPointsFromDM(String aRuleInsKey,
			TracerSession aTracer)
	{
		DistributedRuleWatchImpl distributedRuleWatchMap = getDistributedRuleWatchMap();
		// Settings are copied to any kind of session. Break points and watches are copied only
		// when the session is an IMultiRequestorSessionTracer.
		aTracer.setSettings(distributedRuleWatchMap
				.getTracerSettings(aRuleInsKey));
		
		Optional.of(aTracer)
		.filter(IMultiRequestorSessionTracer.class::isInstance)
		.map(IMultiRequestorSessionTracer.class::cast)
		.ifPresent(multiRequestorSession -> {
			Map<String, TraceBreakPoint> breakPointMap = distributedRuleWatchMap.getBreakPoints(aRuleInsKey);
			if (breakPointMap != null) {
				breakPointMap.values().forEach(multiRequestorSession::addBreakPoint);
			}
			
			Map<String, TraceWatch> myWatchMap = distributedRuleWatchMap.getWatchedVars(aRuleInsKey);
			if (myWatchMap != null)
			{
				myWatchMap.values().forEach(multiRequestorSession::addWatch);
			}
		});
	}

	@Override
	public TracerSession getTracerSessionIfEnabled(String aRuleInsKey,
			PRRequestor aRequestor)
	{
		boolean gotDibs = false;
		DistributedRuleWatchImpl distributedRuleWatchMap = getDistributedRuleWatchMap();
		// Tries to claim the rule for this node, using its unique node id, only when the cluster
		// traces the rule and this node does not. Only the node that gets the claim builds the
		// rule watch and later copies break and watch points.
		if (distributedRuleWatchMap != null && doINeedDibsFlag(aRuleInsKey))
		{
			gotDibs = getDistributedRuleWatchMap().dibsRuleWatchIfExists(aRuleInsKey,
					aRequestor.getNode().getNodeUniqueID());
			if (gotDibs)
				createRuleWatchIfRequired(aRuleInsKey);
		}
		else
			logRuleAlreadyBeingWatchedMessage(aRuleInsKey);
		// Looks the session up through the singleton rather than this instance.
		TracerSession tracerSession = TracerSessionRackImpl.getInstance()
				.getSessionWithWatch(aRequestor, aRuleInsKey);
		if (tracerSession != null && gotDibs)
			copyBreakAndWatchPointsFromDM(aRuleInsKey, tracerSession);
		return tracerSession;
	}

	private void logRuleAlreadyBeingWatchedMessage(String aRuleInsKey)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug(String
					.format("Rule %s is already being traced in current node, skipping "
							+ "rule watch check in cluster",
							aRuleInsKey));
		}
	}

	/**
	 * We need the dibs flag only if this rule is being traced in the cluster
	 * but not being traced on the current node
	 */
	private boolean doINeedDibsFlag(String aRuleInsKey)
	{
		String requestorIdFromDistributedMap = getDistributedRuleWatchMap().getClientRequestorID(
				aRuleInsKey);
		TracerRuleWatch tracerRuleWatch = getRuleWatchRack()
				.getRuleWatchForRule(aRuleInsKey);
		// With the map listing requestor "R1" for the rule: no local watch gives true, a local
		// watch for "R1" gives false, and a local watch for "R2" gives true. If the map lists no
		// requestor, the result is always false.
		return isRuleTracedClusterWide(requestorIdFromDistributedMap)
				&& !isRuleTracedOnCurrentNode(tracerRuleWatch,
						requestorIdFromDistributedMap);
	}

	private boolean isRuleTracedOnCurrentNode(TracerRuleWatch tracerRuleWatch,
			String requestorIdFromDistributedMap)
	{
		return tracerRuleWatch != null
				&& isRuleInRackBeingTracedInCluster(
						tracerRuleWatch.getClientRequestorId(),
						requestorIdFromDistributedMap);
	}

	private boolean isRuleTracedClusterWide(String requestorIdFromDistributedMap)
	{
		return (requestorIdFromDistributedMap != null);
	}

	private boolean isRuleInRackBeingTracedInCluster(
			String requestorIdFromRuleWatchRack,
			String requestorIdFromDistributedMap)
	{
		// StringUtils.equals treats two nulls as equal and one null as unequal.
		return StringUtils.equals(requestorIdFromRuleWatchRack,
				requestorIdFromDistributedMap);
	}

	private DistributedRuleWatchImpl getDistributedRuleWatchMap()
	{
		return DistributedRuleWatchImpl.getInstance();
	}

	private TracerRuleWatchRackImpl getRuleWatchRack()
	{
		return TracerRuleWatchRackImpl.getInstance();
	}

	@Override
	public void endRuleWatchSession(String aRuleInsKey, String aCurrentNodeId)
	{
		DistributedRuleWatchImpl distributedRuleWatchMap = getDistributedRuleWatchMap();
		// Only the node recorded as holding the claim on the rule reports completion.
		// aCurrentNodeId must not be null, since equals is called on it.
		if (distributedRuleWatchMap != null && aCurrentNodeId.equals(distributedRuleWatchMap.getDibdNodeID(aRuleInsKey)))
		{
			distributedRuleWatchMap.ruleInvocationCompleted(aRuleInsKey);
			
			oLog.debug(" End Rule Watch session for current Node ID " + aCurrentNodeId
					+ " InsKey " + aRuleInsKey);
		}
	}
}
