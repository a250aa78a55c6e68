/*
 * Maps each requestor life cycle event type onto one call of the presence life cycle manager,
 * passing on the event itself, its node id or its list of requestor ids as that call needs. The
 * listener keeps no state of its own. Blacklist cleanup is the one case that first refreshes the
 * blacklist through the presence utilities and then builds the list of operator ids to delete.
 */
package com.lanritec.platform.presence.listener;

import com.google.inject.Inject;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.platform.presence.OperatorPresenceUtils;
import com.lanritec.platform.presence.PresenceLifeCycleEventManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps presence in step with the requestors' life cycle: PresenceServiceImpl subscribes it to the
 * RequestorLifeCycleEvents that logon, logoff, passivation and activation of a requestor, the
 * node's departure and the cleanups publish, and it hands each to the presence life cycle
 * manager.
 */
public class PresenceStandardLifeCycleListener implements EventSubscriber {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	private static final LogHelper oLog = new LogHelper(PresenceStandardLifeCycleListener.class);

	private PresenceLifeCycleEventManager mPresenceLifeCycleEventManager;

	private OperatorPresenceUtils mPresenceUtils;

	@Inject
	public PresenceStandardLifeCycleListener(PresenceLifeCycleEventManager aPresenceLifeCycleEventManager, OperatorPresenceUtils aPresenceUtils) {
		this.mPresenceLifeCycleEventManager = aPresenceLifeCycleEventManager;
		this.mPresenceUtils = aPresenceUtils;
	}

	@Override
	public void onEvent(Object event) {
		// Every event handed to this subscriber is treated as a RequestorLifeCycleEvent.
		RequestorLifeCycleEvent lifeCycleEvent = (RequestorLifeCycleEvent) event;
		oLog.debug("Presence requestor life cycle event %s", lifeCycleEvent.getEventType());
		switch (lifeCycleEvent.getEventType()) {
		case LOGIN:
		// A re-login is handled like a first login: both add a session.
		case RELOGIN:
			mPresenceLifeCycleEventManager.addSession(lifeCycleEvent);
			break;
		case ACTIVATED:
			mPresenceLifeCycleEventManager.activateSession(lifeCycleEvent);
			break;
		case PASSIVATED:
			// A passivated session is away but kept, so its activation finds it again.
			mPresenceLifeCycleEventManager.updateSession(lifeCycleEvent, PresenceRecord.State.AWAY, true);
			break;
		case DISCONNECTED:
			// Unlike passivation, a disconnected session is marked DISCONNECTED with the
			// passivated flag false.
			mPresenceLifeCycleEventManager.updateSession(lifeCycleEvent, PresenceRecord.State.DISCONNECTED, false);
			break;
		case LOGOFF:
		// A log-off and a timeout both remove the session.
		case TIMED_OUT:
			mPresenceLifeCycleEventManager.removeSession(lifeCycleEvent);
			break;
		case NODE_LEFT:
			// Only the node id matters here; the sessions recorded for that node are cleared.
			mPresenceLifeCycleEventManager.clearPresenceSessionsFromNode(lifeCycleEvent.getNodeId());
			break;
		case PASSIVATED_REQUESTORS_CLEANUP:
			mPresenceLifeCycleEventManager.cleanupExpiredPassivatedSessions(lifeCycleEvent.getRequestorIds());
			break;
		case CLEANUP_BLACKLIST_OPERATORS:
			// The blacklist setting changed: read it again and drop the records of the operators on it.
			mPresenceUtils.updateBlacklistedOperators();
			List<String> operators = new ArrayList<>();
			for (String operator : mPresenceUtils.getmBlackListedOperators()) {
				// Ids are lowercased before deletion, e.g. "Op1" becomes "op1"; the utilities' own
				// list is left as read.
				operators.add(operator.toLowerCase());
			}
			mPresenceLifeCycleEventManager.deletePresenceRecords(operators);
			break;
		default:
			// Other event types leave presence unchanged.
			break;
		}
	}
}
