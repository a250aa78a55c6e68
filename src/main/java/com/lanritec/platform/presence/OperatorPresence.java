/*
 * Acts as a single access point for the presence subsystem's collaborators: the presence service,
 * concurrent browser and session services, lifecycle event manager, state-tracker daemon and data
 * grid. A caller needs only this one object to reach each of them.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.presence.daemon.IPresenceSessionStateTrackerDaemon;

public interface OperatorPresence {

	public PresenceServiceInternal getPresenceService();

	public ConcurrentBrowserRequestorsService getConcurrentBrowserRequestorsService();

	public IPresenceLifeCycleEventManager getPresenceLifeCycleEventManager();

	public IPresenceSessionStateTrackerDaemon getPresenceSessionStateTrackerDaemon();

	/**
	 * Named create rather than get because the implementation builds a new listener on every call.
	 */
	ClusterMembershipListener createClusterMemberShipListenerForPresence();
	
	PresenceDataGrid getPresenceDataGrid();

	public ConcurrentSessionService getConcurrentSessionService();

}
