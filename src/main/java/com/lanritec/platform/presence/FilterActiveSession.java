/*
 * Commons Collections predicate that accepts a presence session only when it is ACTIVE and was
 * recorded on the node id given at construction.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;

import org.apache.commons.collections4.Predicate;

/**
 * Keeps the active sessions of one node, for PresenceServiceImpl.getActiveSessionCount.
 */
final class FilterActiveSession implements Predicate<PresenceRecord.Session> {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	private final PresenceServiceImpl mService;
	private final String mNodeId;

	FilterActiveSession(PresenceServiceImpl aService, String aNodeId) {
		mService = aService;
		mNodeId = aNodeId;
	}

	@Override
	public boolean evaluate(PresenceRecord.Session aSession) {
		// A null session, or a filter built with a null node id, matches nothing instead of
		// throwing; a session with a null state or a null node id also fails the equals checks.
		return aSession != null && PresenceRecord.State.ACTIVE.equals(aSession.getState()) && mNodeId != null
				&& mNodeId.equals(aSession.getNodeId());
	}
}
