/*
 * Immutable event wrapping one captured exception; toString embeds the exception's own string
 * form, which by default shows its type and message.
 */
package com.lanritec.platform.indexer.infrastructure.error;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Posted on the indexer's event bus for every exception its exception handler took, after the
 * handling.
 */
public class ExceptionCapturedEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Exception exception;

    public ExceptionCapturedEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "ExceptionCapturedEvent{" + exception + '}';
    }
}
