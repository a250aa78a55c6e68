/*
 * A listener status extended with the elapsed time the tracker recorded under the process name. It
 * is built as the map value in the controller's status output.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.function.Function;

public class BackgroundProcessStatusWithTime extends BackgroundProcessStatus {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private long elapsed_time;

    public BackgroundProcessStatusWithTime(STATUS status, String details, long elapsed_time) {
        super(status, details);
        this.elapsed_time = elapsed_time;
    }

    /**
     * Returns a function that calls the listener's status() on each use and copies its state and
     * details. It adds the tracker's elapsed time looked up by the process name, so every call
     * takes a fresh snapshot.
     */
    public static Function<BackgroundProcessEventListener, BackgroundProcessStatusWithTime> getTimedStatus(final TaskTimeTracker taskTimeTracker) {
        return eventListener -> {
            final String name = eventListener.getBackGroundProcessName();
            final BackgroundProcessStatus status = eventListener.status();
            final long elapsed = taskTimeTracker.getElapsed(name);
            BackgroundProcessStatusWithTime backgroundProcessStatusWithTime = new BackgroundProcessStatusWithTime(status.getStatus(), status.getDetails(), elapsed);
            return backgroundProcessStatusWithTime;
        };
    }

    public long getElapsed_time() {
        return elapsed_time;
    }
}
