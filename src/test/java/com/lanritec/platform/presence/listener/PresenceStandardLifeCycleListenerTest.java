package com.lanritec.platform.presence.listener;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.platform.presence.OperatorPresenceUtils;
import com.lanritec.platform.presence.PresenceLifeCycleEventManager;

import java.util.Arrays;

import org.junit.Test;

public class PresenceStandardLifeCycleListenerTest {

	private final PresenceLifeCycleEventManager manager = mock(PresenceLifeCycleEventManager.class);
	private final OperatorPresenceUtils utils = mock(OperatorPresenceUtils.class);
	private final PresenceStandardLifeCycleListener listener = new PresenceStandardLifeCycleListener(manager, utils);

	@Test
	public void passivationKeepsTheSessionAwayAndLogoffRemovesIt() {
		IPRRequestor requestor = mock(IPRRequestor.class);
		RequestorLifeCycleEvent passivated = new RequestorLifeCycleEvent(RequestorLifeCycleEvent.EventType.PASSIVATED, requestor);
		RequestorLifeCycleEvent logoff = new RequestorLifeCycleEvent(RequestorLifeCycleEvent.EventType.LOGOFF, requestor);
		listener.onEvent(passivated);
		listener.onEvent(logoff);
		verify(manager).updateSession(passivated, PresenceRecord.State.AWAY, true);
		verify(manager).removeSession(logoff);
	}

	@Test
	public void blacklistCleanupRereadsTheSettingAndDeletesThoseOperators() {
		when(utils.getmBlackListedOperators()).thenReturn(Arrays.asList("ANN", "BOB"));
		listener.onEvent(new RequestorLifeCycleEvent(RequestorLifeCycleEvent.EventType.CLEANUP_BLACKLIST_OPERATORS));
		verify(utils).updateBlacklistedOperators();
		verify(manager).deletePresenceRecords(Arrays.asList("ann", "bob"));
	}
}
