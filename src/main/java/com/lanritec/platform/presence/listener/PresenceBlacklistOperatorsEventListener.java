/*
 * Watches system setting changes. When the blacklisted-operators presence setting of the expected
 * owning ruleset changes, it publishes a requestor lifecycle event asking for blacklisted
 * operators to be cleaned up.
 */
package com.lanritec.platform.presence.listener;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEvent;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEventListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;

public class PresenceBlacklistOperatorsEventListener implements SystemSettingsChangeEventListener {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	static final LogHelper oLog = new LogHelper(PresenceBlacklistOperatorsEventListener.class);

	@Override
	public void onEvent(SystemSettingsChangeEvent noteChangeEvent) {
		// Purpose and ruleset are both compared ignoring case. With the literal first, a null from
		// the event yields false rather than an exception, and changes to any other setting do
		// nothing.
		if ("operatorpresence/blacklisted/operators"
				.equalsIgnoreCase(noteChangeEvent.getPurpose())
				&& "Pega-Engine".equalsIgnoreCase(noteChangeEvent.getOwningRuleset())) {
			oLog.debug("Triggering Requestor lifecucle event to remove the operator from Presence");
			EventBus.publish(new RequestorLifeCycleEvent(RequestorLifeCycleEvent.EventType.CLEANUP_BLACKLIST_OPERATORS));
		}
	}
}
