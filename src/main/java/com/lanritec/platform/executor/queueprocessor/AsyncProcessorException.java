/*
 * Unchecked exception for asynchronous processing failures, with constructors taking a message, a
 * cause, or both.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AsyncProcessorException extends RuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final long serialVersionUID = 8534940058071509885L;

    public AsyncProcessorException(String msg)
    {
        super(msg);
    }

    /**
     * The cause's message is read before delegating, so the cause must be non-null, and that
     * message becomes this exception's message.
     */
    public AsyncProcessorException(Throwable cause)
    {
        this(cause.getMessage(), cause);
    }

    public AsyncProcessorException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Returns the same value as getCause().
     */
    public Throwable getUnderlyingException()
    {
        return super.getCause();
    }
}
