/*
 * A single call hands the tracer everything about one alert: its id and label, its type, the
 * indicator value and the threshold it crossed, its sequence number and timestamp, and the raw
 * alert log line. The values arrive as plain strings and numbers, so implementations depend only
 * on the tracer session.
 */
package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory of the tracer's alert events: an alert the engine writes to its alert log (a key
 * performance indicator over its threshold) shown in the tracer session of the requestor that
 * raised it.
 */
public interface AlertEvent
{
    /**
     * An implicit public static final constant, registered when the interface is initialized.
     */
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Logs an alert to the session.
     *
     * @param aSession the tracer session
     * @param aID the id of the alert
     * @param aIDLabel its label
     * @param aType its type
     * @param aKPIValue the value of the indicator
     * @param aKPIThreshold the threshold the value passed
     * @param aUniqueInteger the sequence number of the alert
     * @param aTimestamp when it was raised
     * @param aLine the line the alert log got
     */
    void logEvent(TracerSession aSession, String aID, String aIDLabel, String aType, long aKPIValue, long aKPIThreshold,
        int aUniqueInteger, String aTimestamp, String aLine);
}
