package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRRequestor;

import java.util.HashMap;
import java.util.Map;

/**
 * Static registry of rule watches, keyed both by rule insKey and by client requestor id; all
 * access goes through the class monitor.
 */
public class TracerRuleWatchRack {

	// version info
	public final static String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
	public final static String VERSION = ModuleVersion
			.register("$Id: TracerRuleWatchRack.java,v 1.4 2006/05/17 12:49:01 jdoe Exp $");

	// logger
	private static LogHelper oLog = new LogHelper(TracerRuleWatchRack.class);

	/**
	 * rack which maps pzInsKey -> tracerRuleWatch
	 */
	private static HashMap ruleRack = null;

	/**
	 * rack which maps requestorId -> tracerRuleWatch
	 */
	private static HashMap clientRack = null;

	/**
	 * Add the rule to the ruleWatchRack.
	 * 
	 * @param clientRequestorId
	 *            - client requestor
	 * @param pzInsKey
	 *            - insKey of the rule to watch
	 */
	public synchronized static TracerRuleWatch watchRule(String clientRequestorId, String pzInsKey) {
		// create rule rack if necessary.
		if (ruleRack == null) {
			// Both maps are created together, so the later methods only check ruleRack for null
			// before using clientRack.
			ruleRack = new HashMap();
		}

		if (clientRack == null) {
			clientRack = new HashMap();
		}

		// Any existing watch for the same insKey or the same client is replaced, and the watch it
		// replaced may stay in the other map.
		TracerRuleWatch ruleWatch = new TracerRuleWatch(clientRequestorId, pzInsKey);

		// map the insKey to the rule watch obj.
		ruleRack.put(pzInsKey, ruleWatch);

		// map the client requestor to the rule watch obj.
		clientRack.put(clientRequestorId, ruleWatch);

		return ruleWatch;
	}

	public synchronized static void resetRuleWatch(TracerRuleWatch tracerRuleWatch) {
		// Only a deactivated watch may be reset; resetting an active one would lose its session
		// while it is still tracing.
		if (!tracerRuleWatch.isDeactived()) {
			throw new PRRuntimeException("Expected this rule watch to be deactivated.");
		}

		// clears target requestorId, state, and tracer session.
		tracerRuleWatch.reset();

	}

	/**
	 * Is the rule in the ruleWatchRack?
	 * 
	 * @param targetRequestor
	 * @param pzInsKey
	 * @return tracerSession - generally not useful.
	 */
	protected synchronized static TracerSession checkRuleWatch(PRRequestor targetRequestor, String pzInsKey) {

		if (ruleRack == null) {
			return null;
		}

		// check rule rack
		TracerRuleWatch ruleWatch = (TracerRuleWatch) ruleRack.get(pzInsKey);

		// return null if no match.
		if (ruleWatch == null) {
			return null;
		}

		// only the first match activates the watch.
		if (!ruleWatch.isWaiting()) {
			return null;
		}

		// set state
		ruleWatch.activate();

		String targetRequestorId = targetRequestor.getId();

		// save id
		ruleWatch.setTargetRequestorId(targetRequestorId);

		// The session is set up while the class monitor is held, so two requestors reaching the
		// rule at once cannot both activate the watch.
		TracerSession tracerSession = TracerSessionRack.establishSession(ruleWatch.getClientRequestorId(), targetRequestor
				.getId(), ruleWatch.getSettings());

		// save ref to session.
		ruleWatch.setTracerSession(tracerSession);

		return tracerSession;
	}

	/**
	 * End the rule trace
	 * 
	 * @param tracerSession
	 *            - the tracerSession associated with rule.
	 * @param pzInsKey
	 *            - the rule insKey, to lookup the tracer rule watch.
	 */
	public synchronized static void endRuleWatch(TracerSession tracerSession, String pzInsKey) {

		if (tracerSession == null) {
			return;
		}

		if (ruleRack == null) {
			return;
		}

		// retrieve the ruleWatch obejct.
		TracerRuleWatch ruleWatch = (TracerRuleWatch) ruleRack.get(pzInsKey);

		if (ruleWatch == null) {
			return;
		}

		// change the state
		ruleWatch.deactivate();

		// The watch is deactivated but stays in both maps; resetRuleWatch or removeWatchByClient
		// must follow for it to trace again or be dropped.
		tracerSession.disableEngineEvents();

	}

	/**
	 * Removes a rule watch based on the clientRequestor
	 * 
	 * @param clientRequestor
	 * @return boolean - false if no rule watches are found, true if one is
	 *         found.
	 */
	public synchronized static boolean removeWatchByClient(String clientRequestor) {

		if (ruleRack == null) {
			return false;
		}

		// find rule watch by client requestor
		TracerRuleWatch ruleWatch = (TracerRuleWatch) clientRack.remove(clientRequestor);

		if (ruleWatch != null) {

			// get insKey
			String pzInsKey = ruleWatch.getInsKey();

			// remove from rule rack.
			if (ruleRack.get(pzInsKey) == ruleWatch) {
				ruleRack.remove(pzInsKey);
			}

			// for gc
			ruleWatch.setTracerSession(null);

			return true;
		}

		return false;

	}

	/**
	 * Removes all rule watches
	 */
	public synchronized static void removeAllWatches() {
		if (ruleRack == null) {
			return;
		}
		ruleRack.clear();
		clientRack.clear();
	}

	/**
	 * Checks whether the requestor in question is watching a rule.
	 * 
	 * @param clientRequestor
	 * @return tracer rule watch if clientrequestor is watching a rule -
	 *         otherwise if no rule was found for this requestor then null is
	 *         returned.
	 */
	public synchronized static TracerRuleWatch requestorIsWatching(String clientRequestor) {
		if (ruleRack == null) {
			return null;
		}

		return (TracerRuleWatch) clientRack.get(clientRequestor);
	}

	public synchronized static Map getRuleWatchRack() {
		// A shallow copy is returned so callers can iterate it without holding the lock; the watch
		// objects in it are still shared.
		return ruleRack == null ? null : (Map) ruleRack.clone();
	}

}
