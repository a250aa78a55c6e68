/*
 * Guava predicate that accepts exactly the presence sessions whose requestor id equals the one
 * given at construction.
 */
package com.lanritec.platform.presence;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;

/**
 * Finds the session of one requestor among an operator's presence sessions, for
 * PresenceLifeCycleEventManager.filterSessionByRequestorId.
 */
final class FilterRequestorId implements Predicate<PresenceRecord.Session> {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	private final PresenceLifeCycleEventManager mManager;
	private final String mRequestorId;

	FilterRequestorId(PresenceLifeCycleEventManager aManager, String aRequestorId) {
		mManager = aManager;
		mRequestorId = aRequestorId;
	}

	@Override
	public boolean apply(PresenceRecord.Session aSession) {
		// Matching is case-sensitive; a null session, or a filter built with a null requestor id,
		// rejects every session instead of throwing.
		return aSession != null && mRequestorId != null && mRequestorId.equals(aSession.getRequestorId());
	}
}
