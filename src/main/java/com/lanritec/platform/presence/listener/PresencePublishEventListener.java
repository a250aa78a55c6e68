/*
 * Turns presence change events into push messages. Events other than PUBLISH are dropped, and so
 * is every event while publishing is switched off in the presence settings. The rest become a
 * four-field JSON message, sent to the push service under the event's tenant hash. Failures while
 * pushing are logged and swallowed.
 */
package com.lanritec.platform.presence.listener;

import com.google.inject.Inject;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.presence.PresenceSettings;

import org.json.JSONObject;

/**
 * Hands the presence changes that the presence data processor publishes on the event bus to the
 * push service, as a presence message of the operator's tenant, while publishing is enabled
 * (operatorpresence/publish/enable).
 */
public class PresencePublishEventListener implements EventSubscriber {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	private static final LogHelper oLog = new LogHelper(PresencePublishEventListener.class);

	public enum PublishPresenceEvent {
		PUBLISH
	}

	private PresenceSettings mPresenceSettings;

	@Inject
	public PresencePublishEventListener(PresenceSettings aPresenceSettings) {
		this.mPresenceSettings = aPresenceSettings;
	}

	@Override
	public void onEvent(Object event) {
		PresencePublishEvent publishEvent = (PresencePublishEvent) event;
		// The setting is read on every event, so switching publishing on or off takes effect with
		// the next event.
		if (!PublishPresenceEvent.PUBLISH.equals(publishEvent.getEventType()) || !mPresenceSettings.isPublishEnabled()) {
			return;
		}
		// The message is of the operator class (Data-Admin-Operator-ID): subscribers select it by
		// the operator's key, pyUserIdentifier; the rest tells what changed.
		JSONObject message = new JSONObject();
		// org.json removes a key whose value is null, so a missing category or status leaves that
		// field out of the message.
		message.put("pyUserIdentifier", publishEvent.getOperatorId());
		message.put("category", publishEvent.getCategory());
		message.put("standardStatus", publishEvent.getStandardStatus());
		message.put("customStatus", publishEvent.getCustomStatus());
		try {
			PREngineProvider.getSession().getPushService().publishPresenceMessage(message.toString(), publishEvent.getTenantHash());
		} catch (Exception e) {
			// A presence message that cannot be pushed must not fail the presence update itself.
			oLog.error(e, "Failed to publish presence change of operator %s", publishEvent.getOperatorId());
		}
	}
}
