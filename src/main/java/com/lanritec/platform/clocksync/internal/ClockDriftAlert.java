/*
 * Builds the clock drift alert by converting both durations to one time unit, then formatting a
 * readable message from them. The alert carries the same converted values as numbers.
 */
package com.lanritec.platform.clocksync.internal;

import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.Duration;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ClockDriftAlert {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String CLOCK_DRIFT = "This node's [%s] clock has drifted beyond configured threshold of %s, and has the %s time in the cluster; the actual delta is %s.";

    /**
     * Delta and threshold are converted to unit before they go into both the message and the
     * numeric alert fields, so the text and the numbers agree; TimeChecker passes seconds.
     */
    public AlertEvent PEGA0055(UUID uid, TimeUnit unit, Duration delta, Duration threshold, boolean weAreOldestMember) {
        Duration cDelta = delta.convert(unit);
        Duration cThreshold = threshold.convert(unit);
        String alertMessage = generateAlertMessage(uid.toString(), cThreshold, cDelta, weAreOldestMember);

        return AlertEvent.newPerformanceAlert("PEGA0055", alertMessage, cDelta.getTime(unit), cThreshold.getTime(unit));
    }

    /**
     * Fills CLOCK_DRIFT in this order: node id, threshold, "older" when weAreOldestMember is true
     * or "newer" otherwise, then delta.
     */
    String generateAlertMessage(String nodeID, Duration threshold, Duration delta, boolean weAreOldestMember) {
        // e.g. "This node's [%s] clock has drifted beyond configured threshold of %s, and has the %s time in the cluster; the actual delta is %s."
        String clockdetlaMessage;
        clockdetlaMessage = String.format(CLOCK_DRIFT,
                nodeID,
                threshold,
                weAreOldestMember ? "older" : "newer",
                delta);
        return clockdetlaMessage;
    }


}
