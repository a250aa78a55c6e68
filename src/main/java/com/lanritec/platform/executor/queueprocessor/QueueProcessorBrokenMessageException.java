/*
 * Checked queue processor exception that carries only a message, with no cause, for an item that
 * cannot be processed as it stands.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A checked exception, since QueueProcessorException extends PRException, used for a queue
 * message that cannot be processed as it stands (broken message).
 */
public class QueueProcessorBrokenMessageException extends QueueProcessorException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    public QueueProcessorBrokenMessageException(final String msg)
    {
        super(msg);
    }
}
