/*
 * Gives polled tasks a time gate: callers invoke touch repeatedly, and the work runs only once the
 * interval has passed since construction or the last completed execution.
 */
package com.lanritec.belvarex.session.internal.async.backgroundprocessing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;

/**
 * Class implementing functional behavior of simple, non-blocking, recurrent tasks.
 *
 * @param <T> type that task will require during execution
 */
public abstract class RecurrentTask<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Stopwatch timer;

    protected RecurrentTask() {
        // The stopwatch is started at construction, so the first execution waits a full interval.
        this.timer = Stopwatch.createStarted();
    }

    @VisibleForTesting
    RecurrentTask(Ticker ticker) {
        this.timer = Stopwatch.createStarted(ticker);
    }

    @VisibleForTesting
    boolean isTimerRunning() {
        return timer.isRunning();
    }

    public final void touch(T t) {
        if (shouldExecute(t)) {
            execute(t);
            // The timer is reset only after execute returns; if execute throws, the timer keeps
            // running and the next touch tries again at once.
            timer.reset().start();
        }
    }

    protected boolean shouldExecute(T t) {
        return timer.elapsed(TimeUnit.MILLISECONDS) >= getInterval();
    }

    protected abstract long getInterval();

    protected abstract void execute(T t);
}
