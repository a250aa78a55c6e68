/*
 * Base queue processor exception built on PRException, with constructors for a message, a cause,
 * or both; the locking and duplicate processing exceptions extend it.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public class QueueProcessorException extends PRException
{
    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final long serialVersionUID = 8534940058071509885L;

    public QueueProcessorException(String msg)
    {
        super(msg);
    }

    /**
     * The cause must be non-null because its message is read before delegating, and that message
     * becomes this exception's message.
     */
    public QueueProcessorException(Throwable cause)
    {
        this(cause.getMessage(), cause);
    }

    public QueueProcessorException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public Throwable getUnderlyingException()
    {
        return super.getCause();
    }
}
