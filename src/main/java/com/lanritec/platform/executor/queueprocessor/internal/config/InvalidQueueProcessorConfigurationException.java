package com.lanritec.platform.executor.queueprocessor.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when queue processor instance fails to pass the validation while parsing it from its
 * clipboard page
 *
 */
public class InvalidQueueProcessorConfigurationException extends RuntimeException {
    /**
     * The constructors wrap parsing and validation failures. Being unchecked, the exception
     * propagates out of the QueueProcessorConfigImpl constructor without a throws clause.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = -9216848566637139064L;

    public InvalidQueueProcessorConfigurationException(String msg) {
        super(msg);
    }

    public InvalidQueueProcessorConfigurationException(String msg, Exception cause) {
        super(msg, cause);
    }
}
