/*
 * Keeps one stopwatch per task name in a concurrent map, so background process runs can be timed
 * and their durations read later in milliseconds.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.base.Stopwatch;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class TaskTimeTracker {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Map<String, Stopwatch> timers;

    public TaskTimeTracker() {
        this.timers = new ConcurrentHashMap<>();
    }

    public void start(String name) {
        // Starting a name again replaces its stopwatch, which restarts its timing.
        timers.put(name, Stopwatch.createStarted());
    }

    public void stop(String name) {
        timers.get(name).stop();
    }

    public long getElapsed(String name) {
        if (timers.get(name) != null) {
            return timers.get(name).elapsed(TimeUnit.MILLISECONDS);
        }
        // -1 marks a name that was never started; a stopwatch that is still running reports the
        // time elapsed so far.
        return -1;
    }

    <T extends BackgroundProcessEventListener> Consumer<T> timeTracked(Consumer<T> consumer) {
        return t -> {
            start(t.getBackGroundProcessName());
            try {
                consumer.accept(t);
            } finally {
                stop(t.getBackGroundProcessName());
            }
        };
    }
}
