package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.Event;
import com.lanritec.platform.datastore.GetConnectionEvent;
import com.lanritec.platform.logicaldatastore.LogicalDataStoreRequest;

import java.text.NumberFormat;

/**
 * Listens to alerts, from a central 'message' bus. Filtering and processing of
 * messages is delegated to an {@link AlertHelper} instance.
 */
public class AlertListener implements DataStoreListener {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final AlertHelper alertHelper;

	/**
	 * Constructor.
	 *
	 * @param pAlertHelper helper for processing any received alert messages.
	 */
	AlertListener(AlertHelper pAlertHelper) {
		this.alertHelper = pAlertHelper;
	}

	/**
	 * Called when any messages are passed over the 'global' message bus. This
	 * class is interested in events of type GetConnectionEvent.
	 */
	@Override
	public void processMessage(Event aEvent) {
		// we now check the event (message) type and process as appropriate
		if (aEvent instanceof GetConnectionEvent) {
			// Every other event type is ignored.
			processGetConnectionEvent((GetConnectionEvent) aEvent);
		}
	}

	/**
	 * Send an alert if needed, following a getConnection operation.
	 */
	private void processGetConnectionEvent(GetConnectionEvent aEvent) {
		// How long did getting the connection take?
		long aGetConnectionTime = aEvent.getEndTime().getTime() - aEvent.getStartTime().getTime();
		// The duration is in milliseconds, from the difference of the two Date values; the helper
		// decides whether it is over the threshold.
		if (alertHelper.shouldThrowGetConnectionAlert(aGetConnectionTime, true)) {
			// The cast assumes every GetConnectionEvent reaching this listener came from a
			// LogicalDataStoreRequest; another request type would throw ClassCastException.
			LogicalDataStoreRequest request =
					(LogicalDataStoreRequest) aEvent.getRequest();
			// How long passed before the activation of the connection?
			long activationTime = System.currentTimeMillis() - request.getRequestStartTime().getTime();

			String alertMessage = getMessageForConnectionAlert(request.getDbName(), aGetConnectionTime,
					activationTime, aEvent);

			// Throw an alert for this slow connection.
			alertHelper.throwGetConnectionAlert(alertMessage, aGetConnectionTime, true,
					null);
		}
	}

	/**
	 * This method assembles the message for the alert while taking
	 * the configured threshold value into account.
	 */
	private String getMessageForConnectionAlert(String dbName, long aGetConnectionTime,
												long activateTime, GetConnectionEvent connectionEvent) {
		// get number format
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Whole milliseconds without grouping, so 1234 prints as "1234" rather than "1,234".
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(false);

		// The builder comes from a factory pool and is handed back by exchangeForString, so it
		// must not be used after that call.
		StringBuilder sb = StringBuilderFactory.acquire(512);
		sb.append("Time to acquire a connection has exceeded the alert threshold of ").
				append(String.valueOf(alertHelper.getConnectionAlertThreshold(true))).
				append(" ms: ").append(nf.format(aGetConnectionTime)).append(" ms.");
		sb.append(" DBName [").append(dbName);
		sb.append("] Connection [").append(connectionEvent.getConnectionId()).append("]");
		//this is a new connection, so it should be new.
		sb.append(" Status [New]");
		// No separator is added before or after the data source identity text.
		sb.append(connectionEvent.getDataSourceIdentity().toString());
		sb.append("[Common]");
		sb.append(" Conn Mgr [Pega]");
		sb.append(" Activate Time [").append(nf.format(activateTime)).append("]");
		// DBInfoMap time and connection count are always reported as 0
		sb.append(" DBInfoMap Time [").append(0).append("]");
		sb.append(" Connection Count [").append(0).append("]");
		return StringBuilderFactory.exchangeForString(sb);
	}


}
