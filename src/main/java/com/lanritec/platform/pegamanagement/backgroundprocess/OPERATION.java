/*
 * Maps each operation to the matching listener method, wrapped so that one listener's failure is
 * logged instead of thrown. The controller uses eventHandler for Start and Stop, and the constant
 * name is also the lock value and the status prefix.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import java.util.function.Consumer;
import java.util.function.Function;

public enum OPERATION {
    Start(BackgroundProcessEventListener::start),
    Stop(BackgroundProcessEventListener::stop),
    Status(BackgroundProcessEventListener::status);

    public final Consumer<BackgroundProcessEventListener> eventHandler;

    OPERATION(Function<BackgroundProcessEventListener, BackgroundProcessStatus> eventHandler) {
        this.eventHandler = handleExceptions(eventHandler, name());
    }

    /**
     * The handler's result is only logged and then discarded. Catching Throwable means even Errors
     * are logged and swallowed, so the future running the handler completes normally.
     */
    static <T extends BackgroundProcessEventListener, R extends BackgroundProcessStatus> Consumer<T> handleExceptions(Function<T, R> consumer, String name) {
        return t -> {
            try {
                final R result = consumer.apply(t);
                BackgroundProcessControllerForUpgradeImpl.oLog.debug(() -> String.join("", t.getBackGroundProcessName(), " is done with event ",
                                             name, " with status: " + result));
            } catch (final Throwable e) {
                BackgroundProcessControllerForUpgradeImpl.oLog.error(String.join("", name, " event failed on ", t.getBackGroundProcessName(),
                                       " with exception: ", e.getMessage()), e);
            }
        };
    }
}
