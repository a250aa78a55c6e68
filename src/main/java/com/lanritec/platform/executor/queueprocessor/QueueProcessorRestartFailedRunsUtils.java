/*
 * Single-operation contract for restarting failed queue processor runs, given a thread context.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public interface QueueProcessorRestartFailedRunsUtils
{
    static final String VERSION = ModuleVersion.register("$Id: $");

    public void restartFailedQPRunsifStreamNodeAvailable(PRThread aThread);

}
