/*
 * Checked exception raised while reading or validating an async processor configuration. It can
 * carry a message, a cause, or both.
 */
package com.lanritec.platform.executor.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when there is an issue with the details of an async processor configuration
 */
public class AsyncProcessorConfigException extends Exception {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final long serialVersionUID = 8534940058071509885L;

    public AsyncProcessorConfigException(String msg) {
        super(msg);
    }

    public AsyncProcessorConfigException(Throwable cause) {
        // The cause's message becomes this exception's message. A null cause throws
        // NullPointerException here.
        this(cause.getMessage(), cause);
    }

    public AsyncProcessorConfigException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Returns the same value as getCause().
     */
    public Throwable getUnderlyingException() {
        return super.getCause();
    }

}
