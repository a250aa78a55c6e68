/*
 * QueueProcessorException subtype for locking failures; it takes only a message, so any cause has
 * to be given in the text.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;

public class QueueProcessorLockingException extends QueueProcessorException
{
    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final long serialVersionUID = 1L;

    public QueueProcessorLockingException(String exceptionMsg)
    {
        super(exceptionMsg);
    }
}
