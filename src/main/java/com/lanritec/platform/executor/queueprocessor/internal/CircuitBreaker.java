/*
 * Runs a BatchTask on a small daemon thread pool and waits up to a caller-given time for it,
 * polling the task's state. Returns true only when the task ends FINISHED. A FAILED task or an
 * expired wait gives false, and on timeout the future is cancelled with interruption.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PollForUpdate;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class CircuitBreaker {

    private static final String VERSION = ModuleVersion.register("$Id:  $");

    private static final String THREAD_NAME_FORMAT = "qplag-calculation-delegator-pool-%d";

    protected static final LogHelper oLog = new LogHelper(CircuitBreaker.class);

    private ThreadPoolExecutor mThreadPool;

    private long pollInterval = 100L;


    @Inject
    CircuitBreaker(final Configuration envConfiguration) {
        final int poolSize = envConfiguration.get(EnvironmentSettings.env("qplagcalculation/threadpool/size", 5, EnvironmentSettings.describe(""))).intValue();
        // Core and maximum size are the same setting, default 5, and at most 10 tasks can wait in
        // the queue. A rejected task is only logged, so it never runs; polling then times out and
        // the call returns false.
        mThreadPool = new ThreadPoolExecutor(poolSize, poolSize, 120L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10),
                new ThreadFactoryBuilder()
                        .setNameFormat(THREAD_NAME_FORMAT)
                        .setDaemon(true)
                        .build(),
                (aRunnable, aExecutor) -> oLog.error("Lag calculation queue is full. The message " +
                        "is rejected : %s ", aRunnable));

        // Lets even core threads end after 120 idle seconds.
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    public boolean tryAndExecute(final BatchTask task, final long wait) {
        //submit task to delegator executor
        if(oLog.isDebugEnabled()) {
          oLog.debug("submitting task with initial state as %s to executor....", task.getState() == null ? "NA" : task.getState().toString());
        }
        Future<?> ftr = mThreadPool.submit(task);

        //poll until the task reaches a terminal state or the wait expires
        BatchTask.STATE state = new PollForUpdate<BatchTask.STATE>(() -> {
          // Non-terminal states yield null, and a null still present when the wait ends is treated
          // below as a timeout.
          if(task.getState() == BatchTask.STATE.FAILED||task.getState() == BatchTask.STATE.FINISHED) {
            return task.getState();
          } else {
            return null;
          }
        }, new TimeCounter(wait), pollInterval).execute();

        //finish early or cancel
        if(oLog.isDebugEnabled()) {
          oLog.debug("state of task is = %s", state == null ? "NA" :state.toString());
        }
        if(state != null) {
          return state == BatchTask.STATE.FINISHED;
        } else {
          // Interrupts the task if it is running; the caller gets false either way.
          ftr.cancel(true);
          return false;
        }
    }
}
