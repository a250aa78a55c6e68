/*
 * Turns a UsageEvent into one JSON line and writes it to the USAGEMETRICS appender at the USAGE
 * level. The metadata getters go into a JSONObject, and the event's properties JSON is then
 * spliced in raw as a nested object under eventProperties. A reused instance buffer holds the
 * text, and it is cleared at the start of each call. Any failure raises an alert and returns false
 * instead of throwing.
 */
package com.lanritec.belvarex.session.internal.usagemetrics;

import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONObject;

/**
 * Event collector implementation using Logger
 *
 */
public class UsageEventCollectorToLogger implements UsageEventCollector{

	/**
	 * Import CVS Version and register module
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Log for this class
	 */
	protected static final LogHelper oLog = new LogHelper(String.class);

	/**
	 * PRUsageEvent Log for this class
	 */
	protected static final LogHelper oLogUsage = new LogHelper(UsageEvent.class);

	private static final String PDC_MSG_ID = "USGMTR001";

	private static final String USAGELEVEL = "USAGE";

	private static final String APPENDER = "USAGEMETRICS";

	/**
	 * Kept across calls and emptied at the start of each one; the catch includes its partial
	 * contents in the alert.
	 */
	StringBuilder buffer = new StringBuilder();

	@Override
	public boolean collectUsageEvent(UsageEvent event) {
		try {
            // Start each event with an empty buffer
            buffer.setLength(0);
            JSONObject json = new JSONObject();
            json.put("messageTimeStamp",event.getMessageTimeStamp());
            json.put("userID",event.getUserID());
			json.put("accessGroup", event.getAccessGroup());
            json.put("sessionID",event.getSessionID());
            json.put("userAgent",event.getUserAgent());
            json.put("applicationStack",event.getApplicationStack());
            json.put("URL",event.getUrl());
            json.put("requestorType",event.getRequestorType());
            json.put("productionLevel",event.getProductionLevel());
            json.put("environmentType",event.getEnvironmentType());
            json.put("deploymentName",event.getDeploymentName());
            json.put("deploymentTopology",event.getDeploymentTopology());
            json.put("customerID",event.getCustomerID());
            json.put("platformVersion",event.getPlatformVersion());
            json.put("usageIdentifier",event.getUsageIdentifier());
            json.put("harnessName",event.getHarnessName());
            json.put("harnessClass",event.getHarnessClass());
            json.put("portal",event.getPortal());
            json.put("requestorRemoteAddress",event.getRequestorRemoteAddress());
	      json.put("eventType",event.getEventType());
	      json.put("interactionID", event.getInteractionID());

            buffer.append(json.toString());
            // Drops the closing brace of the serialized object so the raw properties JSON can be
            // appended as a nested object. For example, {"a":1} becomes
            // {"a":1,"eventProperties":{...}}.
            buffer.setLength(buffer.length() - 1);
            buffer.append(",\"eventProperties\":" + event.getEventPropertiesJSON() +"}");
			oLogUsage.logToSpecifiedAppender(USAGELEVEL, APPENDER, buffer.toString(), null); // Stream the message to the logger

			return true;
		} catch(Exception ex) {
			oLog.alert(AlertEvent.newExceptionAlert(PDC_MSG_ID, "Unable to log the message using logger " + ex.getMessage() + " \t event data: " + buffer.toString()));
			return false;
		}
	}
}
