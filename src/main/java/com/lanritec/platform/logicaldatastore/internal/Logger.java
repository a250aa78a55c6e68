/*
 * Wraps the engine's LogHelper so that each data store class logs through its own instance. get
 * builds a new one on every call, without caching, and only failures can be logged.
 */
package com.lanritec.platform.logicaldatastore.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The data store classes' logger: one per class, writing through the engine's log of that class.
 */
public final class Logger {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final LogHelper log;

    private Logger(Class<?> component) {
        this.log = new LogHelper(component);
    }

    public static Logger get(Class<?> component) {
        return new Logger(component);
    }

    /**
     * Logs a failure with its stack.
     */
    public void error(Throwable throwable) {
        // The message is an argument of a fixed "%s" pattern rather than the pattern itself, and
        // String.valueOf turns a null message into "null".
        log.error(throwable, "%s", String.valueOf(throwable.getMessage()));
    }
}
