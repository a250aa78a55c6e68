/*
 * Runtime exception for failures while a job runs. One constructor takes only a message. The other
 * also takes a cause, and both hand their arguments unchanged to PRRuntimeException.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * An exception to indicate problems with Job execution.
 */
public class JobExecutionException extends PRRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Fixed serial version, so serialized instances stay readable while this class keeps
     * compatible fields.
     */
    private static final long serialVersionUID = 1L;

    public JobExecutionException(String message, Throwable e)
    {
        super(message, e);
    }

    public JobExecutionException(String aMessage)
    {
        super(aMessage);
    }
}
