/*
 * Unchecked queue processor exception that can be built from a message, a cause, or both. Each
 * constructor only hands its arguments to the matching PRRuntimeException constructor and adds no
 * state of its own.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.pub.PRRuntimeException;

public class QueueProcessorDelayedMessageProcessingException extends PRRuntimeException
{

    /**
     * Fixed serial version, so a change to the class does not change the serialized form's
     * identity.
     */
    private static final long serialVersionUID = 1L;

    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id $");

    public QueueProcessorDelayedMessageProcessingException(String msg, Throwable th) {
        super(msg, th);
    }

    public QueueProcessorDelayedMessageProcessingException(Throwable e) {
        super(e);
    }

    public QueueProcessorDelayedMessageProcessingException(String msg) {
        super(msg);
    }

}
