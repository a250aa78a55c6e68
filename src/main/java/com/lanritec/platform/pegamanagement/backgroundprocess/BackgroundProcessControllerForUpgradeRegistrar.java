package com.lanritec.platform.pegamanagement.backgroundprocess;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Represents the registration interface providing mechanisms defining a registration API for the platform's
 * background processes.
 * <p>
 * Some background processes are regarded as critical and need to be either started or stopped atomically.
 * This interface provides API for managing the registration process.
 *
 */
public interface BackgroundProcessControllerForUpgradeRegistrar {
    /**
     * Register with the background process controller as implementing a background process and providing definitions for when the process should be started or stopped.
     * @param backgroundProcessEventListener A class implementing the background process event listeners.
     */
    void registerBackgroundProcess(@Nonnull BackgroundProcessEventListener backgroundProcessEventListener);

    /**
     * Checks whether a background process, with the default configuration, should be started at server startup.
     * @return a {@code boolean} indicating whether the event listener should start/stop processing.
     * @deprecated use {@link #shouldStartBackgroundProcessing()} instead
     */
    @Deprecated
    default boolean shouldStartProcessOnServerStartup() {
        // Kept for existing callers and delegates without change.
        return shouldStartBackgroundProcessing();
    }

    /**
     * Checks the BackgroundProcessing Startup Strategy to determine if background tasks should be started.
     *
     * @return a {@code boolean} indicating:
     *      <ul>
     *          <li>whether service startup is disabled by system setting. If so, that disables all tasks</li>
     *          <li>or, if the flag "start background processing if node tier is consistent" is checked</li>
     *      </ul>
     */
    boolean shouldStartBackgroundProcessing();

    /**
     * Reads the initial tier state, listens for topology changes on the given executor, and starts
     * background processing when the tier becomes consistent.
     */
    void initializeTierObservable(ExecutorService executorService);
}
