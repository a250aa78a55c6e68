/*
 * Runs on the member that receives it and returns that member's current clock; it reports its own
 * class name and carries no job data.
 */
package com.lanritec.platform.clocksync.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.Task;

import java.util.Date;

public class TimeTask implements Task<String, Date> {

    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Date call() throws Exception {
        return new Date(System.currentTimeMillis());
    }

    @Override
    public String getClassName() {

        return TimeTask.class.getName();
    }

    @Override
    public String getJobData() {

        return "";
    }

}
