/*
 * Specialises QueueProcessorException for duplicate processing and accepts only a message, no
 * cause.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;

public class QueueProcessorDuplicateProcessingException extends QueueProcessorException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    public QueueProcessorDuplicateProcessingException(final String msg)
    {
        super(msg);
    }
}
