/*
 * Checked configuration error for the job scheduler. Because it extends
 * AsyncProcessorConfigException, any handler for that type also catches it.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;

public class JobSchedulerConfigException extends AsyncProcessorConfigException {

    private static final long serialVersionUID = -7611746976343342565L;

    private static final String VERSION = "$Id$";

    public JobSchedulerConfigException(String msg) {
        super(msg);
    }

    public JobSchedulerConfigException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
